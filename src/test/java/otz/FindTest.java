/*
 * Tests search inside an open book against the app running headless, with the Ui shared by both
 * tests. The setup opens the first book found for its title, then opens two contents levels with
 * FIRE. search() fills the form field, fires the find command on the host's event thread, then
 * polls while mode is BSRCH. The first test follows hits into the reader and back, then tries
 * blank, hitless and cancelled searches. The second runs Find directly on the test thread and
 * checks each hit's paragraph text.
 */
package otz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search in the open book, from the reader's menu. */
public class FindTest {

    static Ui ui;

    @BeforeClass
    public static void start() throws Exception {
        Phone.card("find");
        ui = Phone.start();
        Phone.keys(ui, Phone.FIRE);
        Phone.on(ui, () -> ui.openBook(ui.dat.find("בראשית")[0]));
        Phone.keys(ui, Phone.FIRE, Phone.FIRE); //פרשת בראשית, פרק א
    }

    static void search(String text) throws Exception {
        Phone.menu(ui, Ui.M_SEARCH);
        ui.sField.setString(text);
        Phone.on(ui, () -> ui.commandAction(ui.cmdFind, ui.sForm));
        // Polls at most 100 times 20 ms, about 2 s; a search still running after that fails on the
        // mode assertions that follow.
        for (int i = 0; i < 100 && ui.mode == Ui.BSRCH; i++) Thread.sleep(20);
    }

    @Test
    public void hitsAcrossChunksOpenTheReaderAtTheirPlace() throws Exception {
        search("אלהים");
        assertEquals(Ui.BRES, ui.mode);
        Phone.shot(ui);
        Set<Integer> chunks = new HashSet<>();
        int h = -1;
        for (int i = 0; i < ui.fnd.n; i++) {
            int c = ui.rb.chunkOf(ui.fnd.para[i]);
            // h keeps the first hit whose chunk is 1, so opening it must load that chunk.
            if (c == 1 && h < 0) h = i;
            chunks.add(c);
        }
        assertTrue(chunks.size() > 2);
        ui.bsSel = h;
        Phone.keys(ui, Phone.FIRE);
        assertEquals(Ui.READ, ui.mode);
        assertEquals(ui.fnd.para[h], ui.curPara());
        // at is the hit's position in sec.buf: its paragraph's start plus its offset; start 100
        // and offset 7 give 107, which must fall in the top line's span.
        int at = ui.sec.ps[ui.lnP[ui.topLine]] + ui.fnd.off[h];
        assertTrue(ui.lnS[ui.topLine] <= at && at < ui.lnE[ui.topLine]);
        assertTrue(new String(ui.sec.buf, at, 5).equals("אלהים"));
        Phone.menu(ui, Ui.M_RES); //back to the hits
        assertEquals(Ui.BRES, ui.mode);
        Phone.keys(ui, Phone.SR);
        // Two spaces count as an empty search, so the reader stays open.
        search("  ");
        assertEquals(Ui.READ, ui.mode); //an empty search does nothing
        search("נבוכדנצר");
        assertEquals(Ui.BRES, ui.mode);
        assertEquals(0, ui.fnd.n);
        Phone.keys(ui, Phone.SR);
        Phone.menu(ui, Ui.M_SEARCH);
        ui.sField.setString("ה");
        Phone.on(ui, () -> ui.commandAction(ui.cmdFind, ui.sForm));
        // SR right after firing returns to the reader; the sleep checks that the search left
        // running never switches to results later.
        Phone.keys(ui, Phone.SR); //cancels
        assertEquals(Ui.READ, ui.mode);
        Thread.sleep(300);
        assertEquals(Ui.READ, ui.mode);
    }

    static Find run(String words) {
        // Runs the search on the test thread, not the host's, with no polling.
        Find f = new Find(ui, ui.rb, Dat.words(words));
        f.run();
        assertFalse(f.failed);
        return f;
    }

    @Test
    public void aHitHoldsEveryWordFinalLettersFolded() throws Exception {
        // The second word ends in a non-final letter, yet each hit must contain its final-letter
        // form.
        Find f = run("אור חשכ");
        assertTrue(f.n > 0);
        for (int i = 0; i < f.n; i++) {
            int c = ui.rb.chunkOf(f.para[i]);
            Sec s = ui.dat.chunk(ui.rb, c);
            // The chunk's own paragraph index: the global one minus the chunk's first.
            int p = f.para[i] - ui.rb.first[c];
            String t = new String(s.buf, s.ps[p], s.pe[p] - s.ps[p]);
            assertTrue(t, t.contains("אור") && t.contains("חשך"));
        }
        // One word alone must hit more paragraphs than both together, and word order must not
        // change the count.
        assertTrue(run("אור").n > f.n);
        assertEquals(f.n, run("חשך אור").n);
    }
}
