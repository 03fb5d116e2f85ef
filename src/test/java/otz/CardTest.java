/*
 * Puts a real data file in e/Otzaria/ and a non-data file on the card twice, then checks that
 * start-up finds the card copy and that the settings' picker lists roots, leaves out names it does
 * not offer, refuses a bad file, works with no data open, and goes up with "..".
 */
package otz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A data file on the memory card: found at the start, and chosen in the settings' picker. */
public class CardTest {

    @Test
    public void findsTheCardCopyAndPicksFiles() throws Exception {
        File card = Phone.card("card");
        Phone.copy("/otzaria.dat", new File(card, "e/Otzaria/otzaria.dat"));
        Phone.copy("/f/ur", new File(card, "e/bad.dat"));
        Phone.copy("/f/ur", new File(card, "e/notes.txt"));
        Ui ui = Phone.start();
        assertEquals("file:///e/Otzaria/otzaria.dat", ui.dataWhere);
        Phone.keys(ui, Phone.FIRE);
        Phone.open(ui, Ui.R_SET);
        ui.setSel = Ui.S_FILE;
        Phone.keys(ui, Phone.FIRE);
        assertEquals(Ui.PICK, ui.mode);
        assertEquals("[e/]", ui.pickNames.toString());
        Phone.keys(ui, Phone.FIRE);
        assertEquals(3, ui.pickNames.size()); //no notes.txt
        Dat before = ui.dat;
        ui.pickSel = ui.pickNames.indexOf("bad.dat");
        // bad.dat fails Dat's header check, so an error is shown and, once it is dismissed, the
        // same Dat stays open.
        Phone.keys(ui, Phone.FIRE); //not a data file
        assertNotNull(ui.err);
        Phone.shot(ui);
        Phone.keys(ui, Phone.SR);
        assertSame(before, ui.dat);
        // With the data dropped, two presses open the picker in e/, and a bad pick leads back to
        // the picker.
        Phone.on(ui, () -> { ui.dat = null; ui.mode = Ui.NODATA; }); //a phone with no data
        Phone.keys(ui, Phone.FIRE, Phone.FIRE); //the picker, in e/
        ui.pickSel = ui.pickNames.indexOf("bad.dat");
        Phone.keys(ui, Phone.FIRE, Phone.SR);
        assertEquals(Ui.PICK, ui.mode);
        ui.pickSel = ui.pickNames.indexOf("Otzaria/");
        Phone.keys(ui, Phone.FIRE);
        assertEquals("e/Otzaria/", ui.pickDir);
        assertEquals("[.., otzaria.dat]", ui.pickNames.toString());
        // The selection starts on the data file, not on "..".
        assertEquals(1, ui.pickSel);
        Phone.keys(ui, Phone.FIRE);
        assertEquals(Ui.HOME, ui.mode);
        assertTrue(ui.dat != before && ui.dat.nBooks == 5);
        Phone.open(ui, Ui.R_SET);
        // One UP reaches S_FILE.
        Phone.keys(ui, Phone.UP, Phone.FIRE); //S_FILE, the last row
        ui.pickDir = "e/Otzaria/";
        Phone.on(ui, ui::loadPick);
        ui.pickSel = 0;
        Phone.keys(ui, Phone.FIRE); //".."
        assertEquals("e/", ui.pickDir);
    }
}
