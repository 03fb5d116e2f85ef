package otz;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet as the host does, in MicroEmulator's Headless, on a 240x320 screen. */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SL = -6, SR = -7;

    /** A memory card of this test class's own: target/NAME/.microemulator/filesystem/. */
    static File card(String name) {
        File home = new File("target", name).getAbsoluteFile();
        System.setProperty("user.home", home.getPath());
        File c = new File(home, ".microemulator/filesystem");
        new File(c, "e").mkdirs();
        return c;
    }

    static Ui start() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320",
            "--appclassloader", "system", "otz.Otz" });
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100; i++) {
            if (Display.getDisplay(m).getCurrent() instanceof Ui)
                return (Ui) Display.getDisplay(m).getCurrent();
            Thread.sleep(50);
        }
        throw new AssertionError("no Ui");
    }

    /** Runs r on the host's event thread, as it runs keys and paints, and waits for it. */
    static void on(Ui ui, Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(ui.app).callSerially(() -> {
            try { r.run(); } catch (Throwable t) { thrown[0] = t; } finally { done.countDown(); }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("host busy");
        } catch (InterruptedException e) { throw new AssertionError(e); }
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    static void keys(Ui ui, int... codes) {
        for (int k : codes) on(ui, () -> ui.keyPressed(k));
    }

    /** Back keys up to home from wherever the Ui is. */
    static void home(Ui ui) {
        for (int i = 0; i < 20 && (ui.mode != Ui.HOME || ui.err != null); i++) keys(ui, SR);
    }

    /** The home row with this code, opened. */
    static void open(Ui ui, int row) {
        home(ui);
        for (int i = 0; i < ui.rowN; i++) if (ui.rows[i] == row) ui.homeSel = i;
        keys(ui, FIRE);
    }

    /** The reader's menu row with this id, chosen. */
    static void menu(Ui ui, int id) {
        keys(ui, SL);
        int[] ids = ui.menuIds();
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) ui.menuSel = i;
        keys(ui, FIRE);
    }

    /** The screen as pixels. */
    static int[] shot(Ui ui) {
        Image im = Image.createImage(ui.W, ui.H);
        on(ui, () -> ui.paint(im.getGraphics()));
        int[] p = new int[ui.W * ui.H];
        im.getRGB(p, 0, ui.W, 0, 0, ui.W, ui.H);
        return p;
    }

    static void copy(String res, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.write(to.toPath(), Io.read(res));
    }
}
