/*
 * Makes the Ui on the first start and shows it on every start; destroy saves the preferences and
 * closes the data, and quit does the same before ending.
 */
package otz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: holds the one Ui. */
public class Otz extends MIDlet {

    Ui ui;

    protected void startApp() {
        if (ui == null) ui = new Ui(this);
        Display.getDisplay(this).setCurrent(ui);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        if (ui == null) return;
        ui.savePrefs();
        ui.closeData();
    }

    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
