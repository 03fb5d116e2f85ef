/*
 * Tests Dat, Toc and Dat.words on the built-in data and on contents built in memory: title search
 * by substring and acronym, the folding of search words into the data's byte code, entryAt and
 * stepLeaf at their edges, and refusal of a file without the header.
 */
package otz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules the data jobs rest on. */
public class DatTest {

    static Dat dat() throws IOException {
        return new Dat(new JarSrc("/otzaria.dat"), "/otzaria", true);
    }

    /**
     * Each title found ends in ';', so no result gives the empty string.
     */
    static String titles(Dat d, String q) {
        StringBuilder s = new StringBuilder();
        for (int i : d.find(q)) s.append(d.bookTitle(i)).append(';');
        return s.toString();
    }

    @Test
    public void titleSearchTakesAcronymsFromTheFirstWord() throws IOException {
        Dat d = dat();
        // Acronym parts are leading letters of consecutive words, here שו, then ע, then או; quote
        // marks of either kind are dropped first.
        assertEquals("שולחן ערוך אורח חיים;", titles(d, "שו\"ע"));
        assertEquals("שולחן ערוך אורח חיים;", titles(d, "שו״עאו"));
        assertEquals("משנה ברורה;", titles(d, "מב"));
        assertEquals("", titles(d, "עא")); //not from the first word
        // Only quote marks and a space: no letters, so nothing is found.
        assertEquals("", titles(d, "\" '"));
        assertEquals("פרקי אבות;", titles(d, "י אבו")); //held in the title
        assertEquals("פרקי אבות;", titles(d, "פרקי אבות"));
        assertEquals("בראשית;", titles(d, "בראשית"));
    }

    @Test
    public void searchWordsAreFoldedIntoTheDataCode() {
        byte[][] w = Dat.words("  אבך Ab ");
        assertEquals(2, w.length);
        // א and ב map to their char less 0x500, 0xD0 and 0xD1; final ך folds to כ, giving 0xDB.
        assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0xD1, (byte) 0xDB }, w[0]);
        assertArrayEquals(new byte[] { 'a', 'b' }, w[1]);
        assertEquals(0, Dat.words("   ").length);
    }

    /**
     * Writes pairs of level and paragraph in the layout Toc reads: a count, then per entry a byte,
     * an int and the text e0, e1 and so on.
     */
    static Toc toc(int... lvlPara) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(lvlPara.length / 2);
        for (int i = 0; i < lvlPara.length; i += 2) {
            d.writeByte(lvlPara[i]);
            d.writeInt(lvlPara[i + 1]);
            d.writeUTF("e" + i / 2);
        }
        return new Toc(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    }

    @Test
    public void entryAtAndStepLeafAtTheEdges() throws IOException {
        Toc t = toc(1, 2, 2, 3, 2, 8, 1, 12, 2, 13); //e0 (e1 e2) e3 (e4)
        assertEquals(-1, t.entryAt(1));
        assertEquals(0, t.entryAt(2));
        assertEquals(2, t.entryAt(11));
        assertEquals(4, t.entryAt(99));
        // entryAt(0) is -1, so the scan starts at e0, a node, and stops at e1.
        assertEquals(1, t.stepLeaf(0, 1)); //before the first: the first leaf
        assertEquals(-1, t.stepLeaf(0, -1));
        assertEquals(-1, t.stepLeaf(3, -1)); //no leaf before the first
        assertEquals(4, t.stepLeaf(9, 1)); //over the parent e3
        assertEquals(2, t.stepLeaf(12, -1));
        assertEquals(-1, t.stepLeaf(20, 1));
    }

    @Test
    public void aFileThatIsNotADataFileIsRefused() throws IOException {
        try {
            new Dat(new JarSrc("/f/ur"), "/f/ur", true);
            fail();
        } catch (IOException e) {}
    }
}
