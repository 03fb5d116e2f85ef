/*
 * Tests the library list, title search, contents tree, reader, go-to and resume through one Ui
 * started headless before all tests. Each test leaves the Ui in whatever mode it ends in, so the
 * helpers reach their start point themselves: book() goes home through Phone.open, then picks each
 * title on the path. pick() and entry() select a row by its visible text and press FIRE, so a
 * title that is not shown leaves the old selection to be opened. The resume test replaces the
 * shared Ui with a new one on the same app.
 */
package otz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs on the built-in data, through Ui as Otz starts it. */
public class LibraryTest {

    static Ui ui;

    @BeforeClass
    public static void start() throws Exception {
        Phone.card("library");
        ui = Phone.start();
        // The home rows are read only after this first FIRE, as after the restart below.
        Phone.keys(ui, Phone.FIRE);
    }

    /* the list row whose title is t, opened */
    static void pick(String t) {
        for (int i = 0; i < ui.itemN; i++) {
            int it = ui.items[i];
            // Items from BOOK_BASE up are books, numbered from BOOK_BASE; lower items are
            // categories. The last matching row wins.
            if (t.equals(it >= Ui.BOOK_BASE ? ui.dat.bookTitle(it - Ui.BOOK_BASE)
                    : ui.dat.catTitle(it))) ui.listSel = i;
        }
        Phone.keys(ui, Phone.FIRE);
    }

    /* the book opened from the library */
    static void book(String... path) {
        Phone.open(ui, Ui.R_CATS);
        for (String t : path) pick(t);
    }

    /* the tree row whose text is t, opened */
    static void entry(String t) {
        // Only rows now in vis are searched, so a row's parent level must already be open.
        for (int i = 0; i < ui.visN; i++) if (ui.bk.toc.text(ui.vis[i]).equals(t)) ui.treeSel = i;
        Phone.keys(ui, Phone.FIRE);
    }

    static String place() {
        // The text of the contents entry that holds the current paragraph.
        return ui.rb.toc.text(ui.rb.toc.entryAt(ui.curPara()));
    }

    @Test
    public void libraryGoesDownByCategoryAndBackUpToHome() {
        Phone.open(ui, Ui.R_CATS);
        assertEquals(4, ui.itemN);
        pick("תנך");
        assertEquals("תנך", ui.listTitle);
        pick("תורה");
        assertEquals(1, ui.itemN);
        assertTrue(ui.items[0] >= Ui.BOOK_BASE);
        Phone.keys(ui, Phone.SR);
        assertEquals("תנך", ui.listTitle);
        // The first SR goes up to the root list, the second goes home.
        Phone.keys(ui, Phone.SR, Phone.SR);
        assertEquals(Ui.HOME, ui.mode);
    }

    /* the title search for q, from home */
    static void search(String q) {
        Phone.open(ui, Ui.R_SEARCH);
        ui.sField.setString(q);
        Phone.on(ui, () -> ui.commandAction(ui.cmdFind, ui.sForm));
    }

    @Test
    public void titleSearchFindsByNameAndAcronym() {
        // The empty query still opens the list, with no items, unlike an empty search in the
        // reader.
        String[] q = { "ברכות", "שו\"ע", "מב", "אין כזה", "" };
        int[] hits = { 1, 1, 1, 0, 0 };
        for (int i = 0; i < q.length; i++) {
            search(q[i]);
            assertEquals(Ui.LIST, ui.mode);
            assertEquals(q[i], hits[i], ui.itemN);
        }
        search("מב");
        // The hit's book number is its item minus BOOK_BASE, and its category path is checked.
        assertEquals("הלכה", ui.dat.catPath(ui.dat.bookCat(ui.items[0] - Ui.BOOK_BASE)));
        Phone.shot(ui);
    }

    @Test
    public void treeOpensAndClosesLevelsAndOpensTheReader() {
        book("הלכה", "שולחן ערוך אורח חיים");
        assertEquals(Ui.TREE, ui.mode);
        entry("הלכות השכמת הבוקר");
        entry("סימן ב");
        assertEquals(2, ui.visN);
        // SR closes the open level and leaves the selection on the row that was opened.
        Phone.keys(ui, Phone.SR);
        assertEquals("סימן ב", ui.bk.toc.text(ui.vis[ui.treeSel]));
        entry("סימן א");
        entry("סעיף ג");
        assertEquals(Ui.READ, ui.mode);
        assertEquals("סעיף ג", place());
        book("משנה", "פרקי אבות"); //no headings: straight to the reader
        assertEquals(Ui.READ, ui.mode);
        assertEquals(0, ui.curPara());
    }

    @Test
    public void readerScrollsPagesCrossesChunksAndSteps() {
        book("תנך", "תורה", "בראשית");
        entry("פרשת בראשית");
        entry("פרק א");
        Phone.shot(ui);
        assertTrue(ui.barTitle.endsWith("בראשית - פרק א"));
        int top = ui.topLine;
        Phone.keys(ui, Phone.DOWN);
        // A single DOWN moves three lines; a second DOWN at once moves more than six.
        assertEquals(top + 3, ui.topLine);
        Phone.keys(ui, Phone.DOWN); //at once: a page
        int page = ui.topLine;
        assertTrue(page > top + 6);
        Phone.keys(ui, Phone.RIGHT);
        assertTrue(ui.topLine < page);
        assertTrue(ui.rb.nch > 2);
        // LEFT goes forward: up to 50 presses must cross into chunk 1 at its top line, and RIGHT
        // then returns to chunk 0's last top.
        for (int i = 0; i < 50 && ui.ck == 0; i++) Phone.keys(ui, Phone.LEFT);
        assertEquals(1, ui.ck);
        assertEquals(0, ui.topLine);
        Phone.keys(ui, Phone.RIGHT); //back to the end of chunk 0
        assertEquals(0, ui.ck);
        assertEquals(ui.maxTop(), ui.topLine);
        Phone.keys(ui, '#');
        assertTrue(ui.full && ui.fullPref);
        Phone.keys(ui, '#');
        // '9' and M_NEXT each step one entry forward, '7' and M_PREV one back, so two steps back
        // from פרק ג reach פרק א.
        Phone.keys(ui, '9');
        assertEquals("פרק ב", place());
        Phone.menu(ui, Ui.M_NEXT);
        assertEquals("פרק ג", place());
        Phone.keys(ui, '7');
        Phone.menu(ui, Ui.M_PREV);
        assertEquals("פרק א", place());
        Phone.shot(ui);
        assertTrue(ui.barTitle.length() > 0);
        Phone.keys(ui, Phone.SR); //the contents, at the current entry
        assertEquals(Ui.TREE, ui.mode);
        assertEquals("פרק א", ui.bk.toc.text(ui.vis[ui.treeSel]));
        entry("פרק א");
        Phone.menu(ui, Ui.M_HOME);
        assertEquals(Ui.HOME, ui.mode);
    }

    @Test
    public void goToFindsADafAnEntryAndAParagraph() {
        book("תלמוד בבלי", "ברכות");
        entry("דף ב.");
        Phone.keys(ui, '*');
        assertEquals(0, ui.gKind);
        Phone.keys(ui, '9');
        // A daf that does not exist gives target -1, so FIRE keeps the go-to box open.
        assertEquals(-1, ui.gTarget()); //no such daf
        Phone.shot(ui);
        Phone.keys(ui, Phone.FIRE);
        assertTrue(ui.gotoOpen);
        // SR clears the typed digit; 3 and '#' then go to the daf shown as דף ג:.
        Phone.keys(ui, Phone.SR, '3', '#', Phone.FIRE);
        assertFalse(ui.gotoOpen);
        assertEquals("דף ג:", place());
        book("הלכה", "משנה ברורה");
        entry("סימן א");
        Phone.menu(ui, Ui.M_GOTO);
        assertEquals(1, ui.gKind);
        Phone.keys(ui, '1', Phone.FIRE);
        assertEquals("סימן א", place());
        book("משנה", "פרקי אבות");
        // Paragraph numbers typed here count from 1, so 12 opens index 11.
        Phone.keys(ui, '*', '1', '2', Phone.FIRE);
        assertEquals(11, ui.curPara());
        JarSrc js = (JarSrc) ui.dat.src;
        byte[] b = js.b;
        js.b = new byte[0]; //the target fails to read
        // With the bytes emptied the jump cannot read its target, and SR then leaves the Ui at
        // home; the bytes are put back for the tests after.
        Phone.keys(ui, '*', '1', Phone.FIRE, Phone.SR);
        js.b = b;
        Phone.shot(ui);
        assertEquals(Ui.HOME, ui.mode);
    }

    @Test
    public void resumeReopensTheLastPlaceAlsoAfterARestart() throws Exception {
        book("תנך", "תורה", "בראשית");
        entry("פרשת בראשית");
        entry("פרק ב");
        Phone.keys(ui, Phone.DOWN);
        Phone.shot(ui);
        int p = ui.curPara();
        Phone.menu(ui, Ui.M_HOME);
        assertEquals(Ui.HOME, ui.mode);
        Phone.open(ui, Ui.R_RESUME);
        assertEquals(p, ui.curPara());
        ui.app.destroyApp(true);
        // A new Ui on the same app after destroyApp must still show the last place as home row 0
        // and reopen the same paragraph.
        ui = new Ui(ui.app);
        Phone.keys(ui, Phone.FIRE);
        assertEquals("בראשית - פרק ב", ui.rowS[0]);
        Phone.open(ui, Ui.R_RESUME);
        assertEquals(p, ui.curPara());
        Phone.home(ui);
        Phone.open(ui, Ui.R_ABOUT);
        // Lines are joined with '|' so the check covers three lines in a row: the book count, the
        // built-in copy and its size; the last line ends with a time in ms.
        String about = String.join("|", ui.helpLines);
        assertTrue(about, about.contains("ספרים בקובץ: 5|קובץ הנתונים: העתק מובנה בתוך היישום|גודל: 8 KB|"));
        assertTrue(about, about.endsWith(" ms"));
    }
}
