/*
 * Checks that, with no data file found on the card, the app starts on the splash, the home screen
 * then uses the built-in jar data, and Help and About each return home.
 */
package otz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, then home with the built-in data's rows; Help and About go back. */
public class AppTest {

    @Test
    public void startsAtHomeWithTheBuiltInData() throws Exception {
        Phone.card("app");
        Ui ui = Phone.start();
        assertEquals(Ui.SPLASH, ui.mode);
        assertEquals(240, ui.W);
        Phone.keys(ui, Phone.DOWN); //any key leaves the splash
        assertEquals(Ui.HOME, ui.mode);
        assertEquals("jar", ui.dataWhere);
        // The card search's record ends at e/Otzaria/otzaria.dat, the last place it tried before
        // the jar copy was used.
        assertTrue(FileSrc.diag, FileSrc.diag.endsWith("e/Otzaria/otzaria.dat"));
        int[] rows = { Ui.R_CATS, Ui.R_SEARCH, Ui.R_SET, Ui.R_HELP, Ui.R_ABOUT };
        assertEquals(rows.length, ui.rowN);
        for (int i = 0; i < rows.length; i++) assertEquals(rows[i], ui.rows[i]);
        // The first row shows the built-in data's book count.
        assertEquals("5 ספרים", ui.rowS[0]);
        Phone.open(ui, Ui.R_HELP);
        assertEquals(Ui.HELPM, ui.mode);
        Phone.shot(ui);
        Phone.keys(ui, Phone.SR);
        assertEquals(Ui.HOME, ui.mode);
        Phone.open(ui, Ui.R_ABOUT);
        assertTrue(ui.helpLines[3].endsWith(": 5"));
        Phone.keys(ui, Phone.FIRE);
        assertEquals(Ui.HOME, ui.mode);
    }
}
