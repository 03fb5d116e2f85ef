/*
 * Opens one book once for every test, then checks the reading screen: ink in the text area, bold
 * kept across wrapped lines, right-to-left drawing with Latin and number runs in order and
 * brackets mirrored, and size and night keys that keep the place.
 */
package otz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The faces, as Ui lays out and draws the reading text. */
public class FacesTest {

    static Ui ui;

    @BeforeClass
    public static void start() throws Exception {
        Phone.card("faces");
        ui = Phone.start();
        Phone.keys(ui, Phone.FIRE);
        Phone.on(ui, () -> ui.openBook(ui.dat.find("משנה ברורה")[0]));
        Phone.keys(ui, Phone.FIRE);
    }

    @Test
    public void theReadingScreenDrawsInkInItsTextArea() {
        int[] p = Phone.shot(ui);
        int ink = 0;
        for (int i = ui.barH() * ui.W; i < (ui.H - ui.barH()) * ui.W; i++)
            if ((p[i] & 0xFFFFFF) == ui.C[Ui.P_INK]) ink++;
        assertTrue(ink > 200);
    }

    @Test
    public void aBoldRunKeepsItsFaceAcrossALineBreak() {
        Phone.on(ui, ui::layout);
        int bold = 0;
        // A line that continues the previous line's paragraph in state 2 shows that bold carried
        // over the break.
        for (int i = 1; i < ui.lineN; i++)
            if (ui.lnP[i] == ui.lnP[i - 1] && ui.lnSt[i] == 2) bold++;
        assertTrue(bold > 0);
    }

    /**
     * Draws s into a 120 by 30 image, right to left from x 110 or left to right ending there, and
     * returns the pixels for comparison.
     */
    static int[] pixels(Fnt f, String s, boolean rtl) {
        Image im = Image.createImage(120, 30);
        char[] b = s.toCharArray();
        if (rtl) f.draw(im.getGraphics(), b, 0, b.length, 110, 5, 0);
        else f.drawLtr(im.getGraphics(), s, 110 - f.width(b, 0, b.length), 5, 0);
        int[] p = new int[120 * 30];
        im.getRGB(p, 0, 120, 0, 0, 120, 30);
        return p;
    }

    @Test
    public void leftToRightRunsKeepTheirOrderAndBracketsMirror() {
        String[] logical = { "3/25", "גרסה 1.1.0", "(א) בית", "גודל: 123 KB", "64%" };
        // Each seen string is the logical one reversed, its left-to-right runs kept and its
        // brackets swapped; drawn left to right, it must match.
        String[] seen = { "3/25", "1.1.0 הסרג", "תיב (א)", "123 KB :לדוג", "64%" };
        for (int i = 0; i < logical.length; i++)
            assertArrayEquals(logical[i], pixels(ui.uR, seen[i], false),
                pixels(ui.uR, logical[i], true));
    }

    @Test
    public void sizeKeysAndNightKeepThePlace() {
        Phone.keys(ui, Phone.DOWN);
        int p = ui.curPara(), size = ui.size;
        Phone.keys(ui, size < 2 ? '3' : '1');
        assertTrue(ui.size != size);
        assertEquals(p, ui.curPara());
        Phone.shot(ui);
        Phone.keys(ui, '0');
        // After '0', the reading face's strip cache is empty.
        assertNull(((BFnt) ui.uR).f.img[0]);
        assertEquals(Ui.TH[ui.night ? 0 : 1], ui.C);
        assertEquals(p, ui.curPara());
    }
}
