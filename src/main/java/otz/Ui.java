/*
 * Runs the whole reader on one full-screen canvas. The int field mode chooses which paint method
 * draws and which key method handles input, and keyPressed first turns every raw key into one of
 * the UP/DOWN/LEFT/RIGHT/FIRE/soft-key codes through action(). The constructor loads preferences,
 * fonts and images and opens the data file; a background thread then switches SPLASH to HOME or
 * NODATA after three seconds. The user moves from home rows to the category list, into a book's
 * toc tree, and on to reading. There openPara loads one chunk, and layout fills the line arrays
 * that paintRead and the scroll methods share. Position, theme, size, justification and data path
 * persist in a three-record RecordStore, and a non-null err overrides every screen until it is
 * dismissed.
 */
package otz;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** Single Canvas UI. */
public class Ui extends Canvas implements CommandListener, Runnable {

    /* ---- modes ---- */
    static final int HOME = 0, LIST = 1, TREE = 2, READ = 3, SET = 4,
            HELPM = 5, SPLASH = 6, PICK = 7, NODATA = 8, BSRCH = 9, BRES = 10;

    /* keys after mapping */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5,
            SOFT_L = 6, SOFT_R = 7;

    /**
     * Also fixes the right edge of reading lines at W - MARGIN, and the wrap width used by layout
     * and paintHelp is W - 2 * MARGIN - 6.
     */
    static final int MARGIN = 7; //px side margin for text

    static final String VER = "1.1.0"; //version shown in splash and about
    static final String[] MODEN = { "יום", "לילה" };
    static final String[] SIZES = { "קטן", "בינוני", "גדול" };

    /* ---- theme palettes: night / day ---- */
    static final int P_PAPER = 0, P_ROW = 1, P_SEL = 2, P_INK = 3,
        P_MUTED = 4, P_BAR = 5, P_BARTX = 6, P_TITLE = 7, P_SUB = 8,
        P_ACC = 9, P_BORDER = 10, P_HEAD = 11, P_RESUME = 12,
        P_CARD = 13, P_TABOFF = 14, P_RAIL = 15;
    /**
     * Indexed as TH[theme][P_*]: row 0 is used when night is true and row 1 otherwise, so each row
     * must keep exactly one color per P_ index from 0 to 15.
     */
    static final int[][] TH = {
        { 0x17130C, 0x17130C, 0x4A3820, 0xEDE1D1, 0xA89880, 0x2A2218,
          0xEDE1D1, 0xFFD9A0, 0xA89880, 0xF2BD72, 0x8A6A3A, 0xF2BD72,
          0x2A2218, 0x221C13, 0x3A3228, 0x2E2820 },              // night
        { 0xFFF8F4, 0xFFF8F4, 0xFDDFC0, 0x201B13, 0x7B6B58, 0xF3E6DA,
          0x201B13, 0x633F00, 0x7B6B58, 0x805610, 0xDAC0A3, 0x633F00,
          0xF3E6DA, 0xF6EDE5, 0xD3C7BD, 0x675E54 }                // day
    };
    /**
     * Chosen with the same theme index as TH, so the row order must match TH's night-then-day
     * order.
     */
    static final int[][] TABS = { // tab colors per theme
        { 0xF2BD72, 0xF2BD72, 0xF2BD72, 0xF2BD72 },   // night
        { 0x805610, 0x805610, 0x805610, 0x805610 }    // day
    };
    /**
     * C is the active palette row, swapped by applyTheme whenever night changes; every paint
     * method reads its colors from it, so it must be set before the first paint.
     */
    int[] C, tabs;
    int theme;
    /**
     * Font size index 0..2. It indexes SIZES and the font resource names, and loadPrefs forces any
     * stored value outside that range back to 1.
     */
    int size = 1;
    boolean justify = true;
    boolean fullPref;
    boolean night;
    int color; //stored in prefs
    /**
     * Resume position: the book id as returned by dat.bookId, the absolute paragraph number and
     * the character offset inside that paragraph. A lastBookId of -1 means there is nothing to
     * resume, and it is stored as 0xFFFF.
     */
    int lastBookId = -1, lastPara, lastOff;
    String lastTitle = "";
    String dataUrl = "";

    /* ---- layout ---- */
    Otz app;
    /**
     * mode starts at SPLASH, so the first paint shows the splash until run() or a key press
     * replaces it.
     */
    int W, H, mode = SPLASH;
    Fnt uR, uB, uS; //UI faces
    Rf rf, rfb, rfs; //reading faces
    Mx mx; //mixed reading face
    Image logo, splash;
    boolean full; //reading without the bars
    String err;
    Dat dat;
    String dataWhere = "";
    int dataSize;

    /* ---- home rows ---- */
    int[] rows = new int[8];
    /**
     * Parallel home-row arrays filled by addRow. buildHome adds at most six rows, which fits the
     * eight slots.
     */
    String[] rowT = new String[8], rowS = new String[8];
    /**
     * rowN counts the used home rows, homeSel is the selected row and homeTop is the first row
     * drawn, kept by paintHome so that homeSel stays on screen.
     */
    int rowN, homeSel, homeTop;
    static final int R_RESUME = 100, R_CATS = 101, R_SEARCH = 102,
            R_SET = 103, R_HELP = 104, R_ABOUT = 105;

    /* ---- list ---- */
    int[] items = new int[0];
    /**
     * listTop is the first visible list row; paintList moves it so that listSel stays within the
     * visible rows.
     */
    int itemN, listSel, listTop;
    int listCat = -1; //-1 root, else category id
    boolean results; //showing search hits (paths under rows)
    /**
     * Stack of parent category ids: keyList pushes one when entering a subcategory and listBack
     * pops it. ldepth is the number of entries in use.
     */
    int[] lstk = new int[16];
    int ldepth;
    String listTitle = "";
    boolean fromHome; //back from a resumed book returns home

    /* ---- TOC / entries tree ---- */
    Book bk;
    /**
     * stk holds the parent toc index of each level entered, and depth is its size. keyTree pushes,
     * treeBack pops, and gotoEntry replays the stack for a deep entry.
     */
    int[] stk = new int[16];
    int depth;
    /**
     * Toc index whose children are listed in the tree, or -1 for the book's top level.
     */
    int parent = -1;
    /**
     * Toc indices shown on the current tree level. listLevelToc grows this array to bk.toc.n when
     * it is too short, and visN counts the valid entries.
     */
    int[] vis = new int[8];
    int visN;
    int treeSel, treeTop;

    /* ---- reading ---- */
    Book rb; //book being read (bk and rb may differ)
    Sec sec;
    int ck; //loaded chunk
    /**
     * One slot per laid-out line of the loaded chunk: start and end character index into sec.buf,
     * paragraph index within the chunk, and y offset from the chunk top in pixels. addLine doubles
     * all of these arrays together when they fill.
     */
    int[] lnS = new int[256], lnE = new int[256],
          lnP = new int[256], lnY = new int[256];
    /**
     * Bit 0 of lnF marks the last line of a paragraph, which paintRead never stretches. lnSt keeps
     * the value mx.st had when the line began, and it is restored before the line is drawn.
     */
    byte[] lnF = new byte[256], lnSt = new byte[256];
    /**
     * Only the first lineN slots are valid. topLine is the first line drawn, and paintRead clamps
     * it to 0..maxTop().
     */
    int lineN, topLine;
    /**
     * Laid-out height of the whole chunk in pixels, including a 4px pad at the bottom. It drives
     * maxTop and the scroll rail.
     */
    int totalH;
    /**
     * Width, size and justify setting that the current lines were laid out for. layout returns at
     * once while all three match, and setting laidW to -1 forces it to do the work again.
     */
    int laidW = -1, laidSize = -1;
    boolean laidJ;
    boolean menuOpen;
    int menuSel;
    /**
     * Time and topLine of the last single DOWN press. A second DOWN within 450 ms pages down
     * instead of moving three lines.
     */
    int lastDownTime, lastDownTop = -1; //double-tap detector
    /**
     * helpMax bounds how far helpTop can scroll, and paintHelp recomputes it on every paint.
     */
    int setSel, helpTop, helpMax;
    String[] helpLines;
    String barTitle = "";
    /**
     * Paragraph that barTitle was built for. -2 never equals curPara(), so assigning it forces the
     * title to be rebuilt on the next paint.
     */
    int barPara = -2;
    String dataErr = ""; //diagnosis when data is missing

    /* ---- icons: alpha masks tinted at draw time ---- */
    static final int I_BOOKS = 0, I_SEARCH = 1, I_BOOK = 2,
            I_GEAR = 3, I_HELP = 4, I_INFO = 5, I_RESUME = 6;
    int[][] icA = new int[6][]; //alpha 0..255 per pixel, 20x20
    int[] icBuf;

    /**
     * Only arrow actions repeat, so holding fire or a soft key acts once. Repeats go through
     * keyPressed and so get the same error handling as ordinary presses.
     */
    public void keyRepeated(int key) {
        int a = action(key);
        if (a == UP || a == DOWN || a == LEFT || a == RIGHT) keyPressed(key);
    }

    /* list items at or above this are books, below are categories */
    static final int BOOK_BASE = 0x00010000;
    /**
     * Set by loadChunk and shown on the about screen. It stays -1 until a chunk has been read, and
     * that leaves the about line empty.
     */
    int chunkMs = -1; //load time of the last chunk in ms

    /* reading style codes */
    static final int K_TEXT = 0, K_H1 = 1, K_H2 = 2, K_H3 = 3;

    /* menu item ids */
    static final int M_NEXT = 0, M_PREV = 1, M_TOC = 2, M_SIZE = 3,
        M_MODE = 4, M_JUST = 5, M_HOME = 6, M_SEARCH = 7, M_GOTO = 8, M_RES = 9;
    /**
     * Setting row indices; S_N is the row count used by paintSet and by the wrap-around in keySet.
     */
    static final int S_MODE = 0, S_SIZE = 1, S_JUST = 2, S_FILE = 3, S_N = 4;

    /* file picker state */
    Vector pickNames = new Vector();
    String pickDir = ""; //current folder path relative to file://
    String pickMsg = "";
    /**
     * Mode to return to when backing out of the picker's root list: SET when it was opened from
     * settings, otherwise NODATA or HOME depending on whether data is open.
     */
    int pickSel, pickTop, pickBack = NODATA;

    /* search form */
    Form sForm;
    TextField sField;
    Command cmdFind, cmdCancel;
    String sText = "";
    int sMode; //0 = book title search, 1 = search in the open book
    String bsText = "";
    Find fnd;
    int bsSel, bsTop;

    /* in-book go-to dialog */
    boolean gotoOpen;
    int gNum; //typed number
    int gSide; //0 = alef, 1 = bet (daf side)
    int gKind; //0 = daf (gemara), 1 = top-level toc entries, 2 = paragraph number
    int[] gKey; //kind 0: daf*2+side per toc entry (-1 if none)
    int[] gEnt; //kind 1: entry number -> toc index
    int gMin, gMax; //lowest daf, and the highest daf / entry count

    /* Hebrew letters and their numeric values, for daf numbers */
    static final String HL = "אבגדהוזחטיכלמנסעפצקרשת";
    /**
     * Values line up with HL by position, so HL.charAt(i) is worth HV[i]. hebNum relies on HV
     * being ascending to pick the largest letter first.
     */
    static final int[] HV = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400 };

    /* ---- creation ---- */
    Ui(Otz app) {
        // Order matters here. loadPrefs sets night and size before applyTheme picks C and setFaces
        // loads the reading faces, and openData must run before buildHome, which needs dat to
        // decide the resume and library rows.
        this.app = app;
        setFullScreenMode(true); //own the whole screen
        W = getWidth(); H = getHeight();
        loadPrefs();
        applyTheme();
        uR = new BFnt(new BFont(Io.read("/f/ur"), 5), null);
        uB = new BFnt(new BFont(Io.read("/f/ub"), 5), null);
        uS = new BFnt(new BFont(Io.read("/f/us"), 5), null);
        // A missing image leaves logo or splash null, and the paint methods skip drawing it.
        try {
            logo = Image.createImage("/logo.png");
            splash = Image.createImage("/splash.png");
        } catch (Exception e) {}
        setFaces();
        full = fullPref;
        openData();
        buildHome();
        new Thread(this).start(); //splash holds 3 s
    }

    /**
     * After the delay it moves on only if the screen is still SPLASH; a key press during the wait
     * has already chosen the mode and must not be overridden.
     */
    public void run() {
        try { Thread.sleep(3000); } catch (InterruptedException e) {}
        if (mode == SPLASH) { mode = dat == null ? NODATA : HOME; repaint(); }
    }

    /* ---- data ---- */
    /** Looks for otzaria.dat on the file system (saved path first),
        else falls back to the copy in the jar. */
    void openData() {
        // The jar URL and the saved dataUrl (or null when none is saved) are both passed to
        // FileSrc.find. Any throwable from either call leaves the value null and falls through to
        // the next step.
        String jar = null;
        try { jar = app.getAppProperty("MIDlet-Jar-URL"); } catch (Throwable x) {}
        String found = null;
        try { found = FileSrc.find(dataUrl.length() > 0 ? dataUrl : null,
                "otzaria.dat", jar); } catch (Throwable x) {}
        // The base path given to Dat is the found path minus its last four characters, which for
        // the searched name otzaria.dat drops ".dat". dataUrl is updated so that savePrefs
        // remembers where the file was found.
        if (found != null) try {
            FileSrc fs = new FileSrc(found);
            dat = new Dat(fs, found.substring(0, found.length() - 4), false);
            dataUrl = found;
            dataWhere = found;
            dataSize = fs.size();
            return;
        } catch (Throwable e) { dat = null; dataErr = String.valueOf(e); }
        // If the jar copy fails as well, dat stays null and the splash gives way to NODATA.
        try { //jar fallback
            JarSrc js = new JarSrc("/otzaria.dat");
            dat = new Dat(js, "/otzaria", true);
            dataWhere = "jar";
            dataSize = js.size();
        } catch (Throwable e) { dat = null; }
    }

    void closeData() { if (dat != null) dat.close(); }

    /* ---- prefs ---- */
    void loadPrefs() {
        // Record 1 is the 12-byte block written by savePrefs: night, size, flag bits (1 justify, 2
        // full screen), color, then big-endian book id (2 bytes), paragraph (4 bytes) and offset
        // (2 bytes). For example, bytes 0x01 and 0x2C in slots 4 and 5 decode to lastBookId 300.
        try {
            RecordStore rs = RecordStore.openRecordStore("otzprefs", true);
            if (rs.getNumRecords() > 0) {
                byte[] p = rs.getRecord(1);
                night = p[0] != 0;
                size = p[1];
                justify = (p[2] & 1) != 0;
                fullPref = (p[2] & 2) != 0;
                color = p[3];
                lastBookId = ((p[4] & 255) << 8) | (p[5] & 255);
                lastPara = ((p[6] & 255) << 24) | ((p[7] & 255) << 16)
                    | ((p[8] & 255) << 8) | (p[9] & 255);
                lastOff = ((p[10] & 255) << 8) | (p[11] & 255);
                // Only 16 bits of the book id are stored, so a saved -1 comes back as 0xFFFF and
                // is mapped back to -1 here.
                if (lastBookId == 0xFFFF) lastBookId = -1;
            }
            // Record 2 holds the resume title and record 3 the data path, both as UTF-8. A
            // decoding failure blanks just that field.
            if (rs.getNumRecords() > 1) try {
                lastTitle = new String(rs.getRecord(2), "UTF-8");
            } catch (Exception e) { lastTitle = ""; }
            if (rs.getNumRecords() > 2) try {
                dataUrl = new String(rs.getRecord(3), "UTF-8");
            } catch (Exception e) { dataUrl = ""; }
            rs.closeRecordStore();
        } catch (Exception e) {}
        // theme is derived from night even when the store cannot be opened, so with no prefs the
        // day palette is used and size stays 1.
        theme = night ? 0 : 1;
        if (size < 0 || size > 2) size = 1;
    }

    void savePrefs() {
        // While reading, the position is taken from the top visible line. Its chunk-local
        // paragraph plus rb.first[ck] gives the absolute paragraph, and the line's start minus
        // that paragraph's start in sec.buf gives the offset.
        if (mode == READ && sec != null && lineN > 0 && rb != null) {
            lastBookId = dat.bookId(rb.idx);
            int p = lnP[topLine < lineN ? topLine : 0];
            lastPara = rb.first[ck] + p;
            lastOff = lnS[topLine < lineN ? topLine : 0] - sec.ps[p];
            lastTitle = headTitle();
        }
        // Byte layout mirrors loadPrefs exactly; changing one side requires changing the other.
        byte[] buf = new byte[12];
        buf[0] = (byte) (night ? 1 : 0);
        buf[1] = (byte) size;
        buf[2] = (byte) ((justify ? 1 : 0) | (fullPref ? 2 : 0));
        buf[3] = (byte) color;
        // Only the low 16 bits of lastBookId and lastOff are written, so -1 becomes 0xFF 0xFF and
        // loadPrefs turns it back into -1.
        buf[4] = (byte) (lastBookId >> 8);
        buf[5] = (byte) lastBookId;
        buf[6] = (byte) (lastPara >> 24);
        buf[7] = (byte) (lastPara >> 16);
        buf[8] = (byte) (lastPara >> 8);
        buf[9] = (byte) lastPara;
        buf[10] = (byte) (lastOff >> 8);
        buf[11] = (byte) lastOff;
        try {
            // Records 1 to 3 must exist before setRecord can address them, so the store is first
            // padded with one-byte placeholders. Any store error is swallowed and the prefs are
            // simply not saved.
            RecordStore rs = RecordStore.openRecordStore("otzprefs", true);
            while (rs.getNumRecords() < 3) rs.addRecord(buf, 0, 1);
            rs.setRecord(1, buf, 0, buf.length);
            byte[] t = new byte[0], u = new byte[0];
            try { t = lastTitle.getBytes("UTF-8"); } catch (Exception e) {}
            try { u = dataUrl.getBytes("UTF-8"); } catch (Exception e) {}
            // Records 2 and 3 are rewritten on every save, and they are written empty when the
            // string could not be encoded.
            rs.setRecord(2, t, 0, t.length);
            rs.setRecord(3, u, 0, u.length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Also called from the constructor before any face exists, which is why the flush calls are
     * guarded by uR and rf being non-null.
     */
    void applyTheme() {
        theme = night ? 0 : 1;
        C = TH[theme];
        tabs = TABS[theme];
        if (uR != null) {
            ((BFnt) uR).f.flush();
            ((BFnt) uB).f.flush();
            ((BFnt) uS).f.flush();
            if (rf != null) {
                rf.f.flush();
                rfb.f.flush();
                rfs.f.flush();
            }
        }
    }

    /**
     * Regular and bold reading fonts come from resource names built from size. The small face
     * always comes from size 0, so at size 0 the regular objects are reused instead of reading the
     * same resource again.
     */
    void setFaces() {
        CFont bo = new CFont(
            Io.read(cat("/f/t", num(size))), 2);
        CFont fb = new CFont(
            Io.read(cat("/f/b", num(size))), 2);
        CFont fs = size == 0 ? bo : new CFont(Io.read("/f/t0"), 1);
        rf = new Rf(bo);
        rfb = new Rf(fb);
        rfs = size == 0 ? rf : new Rf(fs);
        mx = new Mx(bo, fb, fs);
        // Clearing laidW makes the next layout call re-measure every line with the new faces.
        laidW = -1;
    }

    static String cat(String a, String b) {
        StringBuffer s = new StringBuffer(a);
        s.append(b);
        return s.toString();
    }
    static String num(int n) { return String.valueOf(n); }

    /* ---- text helpers (logical string + explicit alignment) ---- */
    int textW(Fnt f, String s) {
        char[] b = s.toCharArray();
        return f.width(b, 0, b.length);
    }

    void text(Graphics g, Fnt f, int col, String s, int x, int y,
            int anchor) {
        char[] b = s.toCharArray();
        // Width is measured from the logical string so the anchor can be converted to the
        // right-edge x that f.draw expects.
        int w = f.width(b, 0, b.length);
        // f.draw takes the right edge of the run. Graphics.RIGHT makes x that edge, HCENTER
        // puts it w/2 to the right of x, and any other anchor treats x as the left edge.
        int x0 = (anchor & Graphics.RIGHT) != 0 ? x :
                 (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : x + w;
        f.draw(g, b, 0, b.length, x0, y, col);
    }

    /**
     * Drops characters from the end one at a time until the string plus an ellipsis fits maxW, but
     * stops at two characters, so a very narrow maxW can still yield a string wider than maxW.
     */
    String fit(Fnt f, String s, int maxW) {
        if (textW(f, s) <= maxW) return s;
        while (s.length() > 2 && textW(f, cat(s, "…")) > maxW)
            s = s.substring(0, s.length() - 1);
        return cat(s, "…");
    }

    /**
     * Top y that centers a line of face f in a band of height h; for example, with h = 30 and f.h
     * = 16 this returns top + 7.
     */
    int mid(Fnt f, int top, int h) { return top + (h - f.h) / 2; }

    /* ---- layout blocks ---- */
    int barH() { return uR.h + 9; }
    /**
     * Height of single-line list, tree, picker and menu rows: the regular UI face plus 10px.
     */
    int rowH() { return uR.h + 10; } //title only
    /**
     * Masked to 30 bits so the value stays non-negative as an int. Differences between two
     * readings time chunk loads and detect double presses.
     */
    static int now() { return (int) (System.currentTimeMillis() & 0x3fffffff); }

    /**
     * There is no bounds check, so callers must keep rowN within the eight slots.
     */
    void addRow(int code, String t, String s) {
        rows[rowN] = code; rowT[rowN] = t; rowS[rowN++] = s;
    }

    /**
     * The resume row appears only when the saved book id still exists in the open data file.
     * Library and search rows need data, while settings, help and about always appear, and homeSel
     * resets to 0 if the list shrank below it.
     */
    void buildHome() {
        rowN = 0;
        if (lastBookId >= 0 && dat != null && dat.bookIdx(lastBookId) >= 0)
            addRow(R_RESUME, "המשך קריאה", lastTitle);
        if (dat != null) {
            addRow(R_CATS, "ספרייה לפי קטגוריות",
                cat(num(dat.nBooks), " ספרים"));
            addRow(R_SEARCH, "חיפוש ספר לפי שם", "שם או ראשי תיבות");
        }
        addRow(R_SET, "הגדרות", MODEN[night ? 1 : 0]);
        addRow(R_HELP, "עזרה", "");
        addRow(R_ABOUT, "אודות", "");
        if (homeSel >= rowN) homeSel = 0;
    }
    /* header doubles as the logo card - fixed height, used by paint */
    int headerH() { return 54; }

    /* row kinds rule out uniform height, and scroll math needs a running
       sum - single source so home math cannot drift from rendering */
    boolean special(int r) { return rows[r] == R_RESUME; }
    /**
     * The resume row is 4px taller than other rows with a subtitle, and rows with an empty
     * subtitle are fixed at 36px. paintHome and rowsH both read heights only through here.
     */
    int rowHt(int r) {
        return special(r) ? uB.h + uS.h + 18 :
            rowS[r].length() > 0 ? uB.h + uS.h + 14 : 36;
    }

    /**
     * A border of -1 skips the outline. The outline is drawn at w - 1 by h - 1 so that it stays
     * inside the filled area.
     */
    void rrect(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, 10, 10);
        if (border >= 0) {
            g.setColor(border);
            g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
        }
    }

    /**
     * Draws two 62px rules on either side of a 7px dot centered at W/2, with the dot centered on
     * y.
     */
    void ornament(Graphics g, int y) {
        g.setColor(C[P_BORDER]);
        g.fillRect(W / 2 - 70, y, 62, 1);
        g.fillRect(W / 2 + 9, y, 62, 1);
        g.setColor(C[P_ACC]);
        g.fillArc(W / 2 - 3, y - 3, 7, 7, 0, 360);
    }

    /* icon masks: alpha of 20px PNGs, cached and tinted with ink */
    void icon(Graphics g, int id, int cx, int cy, int ink) {
        // Resume and single-book share mask 2; the other ids map one to one onto resources 0 to 5,
        // matching the six slots of icA.
        int ix = (id == I_RESUME || id == I_BOOK) ? 2 :
            id == I_BOOKS ? 0 : id == I_SEARCH ? 1 :
            id == I_GEAR ? 3 : id == I_HELP ? 4 : 5;
        // Any failure while loading or drawing silently leaves the icon out.
        try {
            // Each mask is read once. getRGB yields ARGB, and the unsigned shift by 24 keeps only
            // the alpha value, 0..255.
            if (icA[ix] == null) {
                Image im = Image.createImage("/i/" + ix + ".png");
                int[] p = new int[400];
                im.getRGB(p, 0, 20, 0, 0, 20, 20);
                for (int i = 0; i < 400; i++) p[i] >>>= 24; //alpha only
                icA[ix] = p;
            }
            int[] p = icA[ix];
            if (icBuf == null) icBuf = new int[400];
            // Every draw rebuilds icBuf by putting the cached alpha back into the top byte over
            // the ink's RGB, so drawRGB with alpha processing tints the shape in the requested
            // color.
            for (int i = 0; i < 400; i++)
                icBuf[i] = (p[i] << 24) | (ink & 0xFFFFFF);
            g.drawRGB(icBuf, 0, 20, cx - 10, cy - 10, 20, 20, true);
        } catch (Exception e) {}
    }

    /**
     * dir = 1 draws an arrow pointing right and -1 one pointing left. The loop draws each stroke
     * twice, one pixel apart, giving a 2px line.
     */
    void chevron(Graphics g, int cx, int cy, int dir, int col) {
        g.setColor(col);
        for (int i = 0; i < 2; i++) {
            g.drawLine(cx - dir * 3 + i, cy - 6, cx + dir * 3 + i, cy);
            g.drawLine(cx + dir * 3 + i, cy, cx - dir * 3 + i, cy + 6);
        }
    }

    void paintSplash(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        g.setColor(C[P_BAR]);
        g.fillRect(0, 0, W, 8);
        g.fillRect(0, H - 8, W, 8);
        // Everything hangs off cy: the image starts there, the title sits 94px lower, then come
        // the ornament and subtitle, and the version is placed 14px above the bottom.
        int cy = H / 2 - 74;
        if (splash != null) g.drawImage(splash, W / 2, cy, Graphics.TOP | Graphics.HCENTER);
        int ty = cy + 94;
        text(g, rfb, C[P_HEAD], "אוצריא", W / 2, ty, Graphics.TOP | Graphics.HCENTER);
        ty += rfb.h + 8;
        ornament(g, ty);
        ty += 12;
        text(g, uR, C[P_MUTED], "ספרי קודש לטלפון",
            W / 2, ty, Graphics.TOP | Graphics.HCENTER);
        text(g, uS, C[P_MUTED], cat("גרסה ", VER),
            W / 2, H - uS.h - 14, Graphics.TOP | Graphics.HCENTER);
    }

    /* ---- home: no tab bar; mark + title in one logo header ---- */
    void paintHome(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        int hh = headerH();
        g.setColor(C[P_BAR]);
        g.fillRect(0, 0, W, hh);
        g.setColor(C[P_BORDER]);
        g.fillRect(0, hh - 1, W, 1);
        if (logo != null) g.drawImage(logo, W - 8, 5,
            Graphics.TOP | Graphics.RIGHT);
        text(g, rfb, C[P_HEAD], "אוצריא", W - 58, 3,
            Graphics.TOP | Graphics.RIGHT);
        text(g, uS, C[P_MUTED], "ספרי קודש לטלפון", W - 58, 6 + rfb.h,
            Graphics.TOP | Graphics.RIGHT);
        ornament(g, hh + 7);
        int top = hh + 14;
        int bot = H - barH();
        int y = top;
        // Keeps homeSel visible. The top moves up to the selection, then advances until the summed
        // heights of rows homeTop..homeSel fit between the header and the soft bar; heights vary,
        // so rowsH is used instead of a fixed row count.
        if (homeSel < homeTop) homeTop = homeSel;
        while (rowsH(homeTop, homeSel + 1) > bot - top && homeTop < homeSel)
            homeTop++;
        // The clip keeps a partly shown last row from drawing over the soft bar.
        g.setClip(0, top, W, bot - top);
        for (int i = homeTop; i < rowN && y < bot; i++) {
            int rh = rowHt(i);
            drawRow(g, i, y, rh);
            y += rh;
        }
        g.setClip(0, 0, W, H);
        softBar(g, "פתח", "יציאה", null);
    }

    /**
     * Sum of rowHt over rows a inclusive to b exclusive.
     */
    int rowsH(int a, int b) {
        int s = 0;
        for (int i = a; i < b; i++) s += rowHt(i);
        return s;
    }

    int iconOf(int code) {
        switch (code) {
        case R_RESUME: return I_RESUME;
        case R_CATS: return I_BOOKS;
        case R_SEARCH: return I_SEARCH;
        case R_SET: return I_GEAR;
        case R_HELP: return I_HELP;
        default: return I_INFO;
        }
    }

    /* home row card: icon box on the right, title and subtitle beside it */
    void drawRow(Graphics g, int i, int y, int rh) {
        boolean sel = i == homeSel;
        boolean res = special(i);
        // The card is inset one pixel less than MARGIN on each side and leaves a 2px gap above and
        // below within rh.
        int x = MARGIN - 1, w = W - 2 * (MARGIN - 1), h = rh - 4, y2 = y + 2;
        // The resume row always gets a double border and a bar-colored fill; other rows get the
        // inner border only when selected.
        if (res) {
            rrect(g, x, y2, w, h, sel ? C[P_SEL] : C[P_BAR],
                sel ? C[P_ACC] : C[P_BORDER]);
            g.drawRoundRect(x + 1, y2 + 1, w - 3, h - 3, 9, 9);
        } else {
            rrect(g, x, y2, w, h, sel ? C[P_SEL] : C[P_CARD],
                sel ? C[P_ACC] : C[P_BORDER]);
            if (sel) g.drawRoundRect(x + 1, y2 + 1, w - 3, h - 3, 9, 9);
        }
        final int BL = 26;
        // The icon box is 26px square, 12px from the right edge and vertically centered in the
        // row.
        int bx = W - 12 - BL, by = y + (rh - BL) / 2;
        rrect(g, bx, by, BL, BL, res ? C[P_PAPER] : C[P_SEL], -1);
        icon(g, iconOf(rows[i]), bx + BL / 2, by + BL / 2, C[P_HEAD]);
        // Text is right-aligned to end 6px left of the icon box, and fit leaves tx - 14 pixels for
        // it.
        int tx = bx - 6;
        Fnt f = uB;
        if (rowS[i].length() > 0) {
            int ty = y + (rh - f.h - uS.h - 2) / 2;
            /* RTL line, right-aligned: clip to the text band before the icon */
            text(g, f, C[P_INK], fit(f, rowT[i], tx - 14),
                tx, ty, Graphics.TOP | Graphics.RIGHT);
            text(g, uS, C[P_MUTED], fit(uS, rowS[i], tx - 14),
                tx, ty + f.h + 2, Graphics.TOP | Graphics.RIGHT);
        } else {
            text(g, f, C[P_INK], fit(f, rowT[i], tx - 14),
                tx, mid(f, y, rh), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /* ---- soft bar ---- */
    void softBar(Graphics g, String l, String r, String mid) {
        // The left pill starts at the left margin, the right pill is aligned to end at the right
        // margin, and the middle text is centered in the bar.
        int bh = barH();
        int y = H - bh;
        g.setColor(C[P_BAR]);
        g.fillRect(0, y, W, bh);
        g.setColor(C[P_BORDER]);
        g.fillRect(0, y, W, 1);
        if (l != null) pill(g, l, MARGIN - 1, y + 3, bh - 6, false);
        if (r != null) pill(g, r, W - (MARGIN - 1), y + 3, bh - 6, true);
        if (mid != null)
            text(g, uS, C[P_MUTED], mid, W / 2,
                mid(uS, y, bh), Graphics.TOP | Graphics.HCENTER);
    }

    void pill(Graphics g, String s, int x, int y, int h, boolean right) {
        // Width is the label width plus 18px of padding. For a right pill, x arrives as the right
        // edge, so the width is subtracted first.
        int w = textW(uB, s) + 18;
        if (right) x -= w;
        rrect(g, x, y, w, h, C[P_SEL], C[P_ACC]);
        text(g, uB, C[P_HEAD], s, x + w / 2, y + (h - uB.h) / 2,
            Graphics.TOP | Graphics.HCENTER);
    }

    void topBar(Graphics g, String title, String sub) {
        topBar(g, title, sub, false);
    }

    /* reading bar: chevrons at both edges, title centered between them */
    void topBar(Graphics g, String title, String sub, boolean arrows) {
        // With arrows, each side reserves 26px; otherwise 8px, or 42px when a sub text is shown.
        // For example, W = 240 with neither leaves 218px for the title.
        int bh = barH();
        g.setColor(C[P_BAR]);
        g.fillRect(0, 0, W, bh);
        g.setColor(C[P_BORDER]);
        g.fillRect(0, bh - 1, W, 1);
        //title stays centered; both sides reserve the same space
        int side = arrows ? 26 : 8 + (sub == null ? 0 : 34);
        text(g, uB, C[P_INK], fit(uB, title, W - 2 * side - 6),
            W / 2, mid(uB, 0, bh), Graphics.TOP | Graphics.HCENTER);
        if (arrows) {
            chevron(g, 12, bh / 2, -1, C[P_HEAD]);
            chevron(g, W - 12, bh / 2, 1, C[P_HEAD]);
        }
        // sub is drawn with drawLtr starting at x = 8, inside the space reserved on that side.
        if (sub != null) uS.drawLtr(g, sub, 8, mid(uS, 0, bh), C[P_MUTED]);
    }

    /* ---- primitives ---- */
    void selRow(Graphics g, int x, int y, int w, int h) {
        rrect(g, x, y, w, h, C[P_SEL], C[P_ACC]);
        g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 9, 9);
    }

    /* ---- paint dispatch ---- */
    public void paint(Graphics g) {
        // A pending err replaces every screen. mode is kept, so the underlying screen returns once
        // keyPressed0 clears err.
        if (err != null) {
            g.setColor(C[P_PAPER]);
            g.fillRect(0, 0, W, H);
            msg(g, err);
            softBar(g, null, "חזרה", null);
            return;
        }
        // HOME and any mode not listed fall through to paintHome.
        switch (mode) {
        case LIST: paintList(g); return;
        case TREE: paintTree(g); return;
        case READ: paintRead(g); return;
        case SET: paintSet(g); return;
        case HELPM: paintHelp(g); return;
        case SPLASH: paintSplash(g); return;
        case PICK: paintPick(g); return;
        case NODATA: paintNoData(g); return;
        case BSRCH: paintBSrch(g); return;
        case BRES: paintBRes(g); return;
        default: paintHome(g); return;
        }
    }

    /** Centered, word-wrapped message starting at y. */
    void msg(Graphics g, String s) { msg(g, s, H / 2 - 30); }
    /**
     * Greedy word wrap at W - 30 with uB. Words are added while the line fits, a word wider than
     * the line gets a line of its own, and each line's right edge is (W + lw) / 2, which centers
     * it. Runs of spaces between words are skipped.
     */
    void msg(Graphics g, String s, int y) {
        char[] b = s.toCharArray();
        int w = W - 30, i = 0;
        while (i < b.length) {
            int s0 = i, e = i, lw = 0;
            while (i < b.length) {
                int ws = i, we = ws;
                while (we < b.length && b[we] != ' ') we++;
                int ww = uB.width(b, ws, we);
                // The first word on a line takes no space before it.
                int nw = ws == s0 ? ww : lw + uB.space + ww;
                if (nw > w && ws != s0) break;
                lw = nw; e = we; i = we;
                while (i < b.length && b[i] == ' ') i++;
            }
            uB.draw(g, b, s0, e, (W + lw) / 2, y, C[P_HEAD]);
            y += uB.h + 4;
        }
    }

    /* ---- library ---- */
    void openLibrary() {
        // Resets to the root level with an empty category stack, and clears results so that back
        // returns home rather than to a search.
        results = false;
        ldepth = 0;
        listCat = -1;
        listLevel();
        mode = LIST;
    }

    /** Items are the subcategories of listCat followed by its books,
        marked as BOOK_BASE + book index. */
    void listLevel() {
        int[] subs = dat.subCats(listCat);
        // The root level (listCat -1) lists only subcategories. A category's books come from the
        // contiguous index range starting at catFirst.
        int books = listCat >= 0 ? dat.catCount(listCat) : 0;
        items = new int[subs.length + books];
        for (int i = 0; i < subs.length; i++) items[i] = subs[i];
        // Books are BOOK_BASE plus the book index. paintList and keyList read any item at
        // or above that as a book.
        for (int i = 0; i < books; i++)
            items[subs.length + i] = BOOK_BASE + dat.catFirst(listCat) + i;
        itemN = items.length;
        listSel = 0;
        listTop = 0;
        listTitle = listCat < 0 ? "ספרייה" : dat.catTitle(listCat);
    }

    /**
     * Search results show two lines per row (title and category path), so every row takes that
     * height while results is set.
     */
    int listRowH(int i) {
        return results ? uR.h + uS.h + 10 : rowH();
    }

    void paintList(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        topBar(g, listTitle, null);
        int rh = listRowH(0);
        int top = barH(), bot = H - barH();
        // vis counts the rows that fit fully; the loop allows one more but breaks as soon as a row
        // would cross into the soft bar.
        int vis = (bot - top) / rh;
        if (itemN == 0) {
            text(g, uB, C[P_MUTED], "לא נמצאו ספרים",
                W / 2, top + 30, Graphics.TOP | Graphics.HCENTER);
            softBar(g, null, "חזרה", null);
            return;
        }
        // Scrolls just enough to keep listSel between listTop and listTop + vis - 1.
        if (listSel < listTop) listTop = listSel;
        if (listSel >= listTop + vis) listTop = listSel - vis + 1;
        for (int i = listTop; i < itemN && i < listTop + vis + 1; i++) {
            int it = items[i];
            int y = top + (i - listTop) * rh;
            if (y + rh > bot) break;
            boolean sel = i == listSel;
            boolean book = it >= BOOK_BASE;
            if (sel) selRow(g, 3, y + 1, W - 6, rh - 2);
            else {
                g.setColor(C[P_BAR]);
                g.fillRect(12, y + rh - 1, W - 24, 1);
            }
            // Text is right-aligned at W - 12. Category rows get a left-pointing triangle at x =
            // 10 and lose 12px more on the left for it.
            int right = W - 12, anchor = 10;
            Fnt f = book ? uR : uB;
            if (!book) {
                int ay = y + rh / 2;
                g.setColor(C[P_HEAD]);
                g.fillTriangle(anchor + 6, ay - 5, anchor + 6, ay + 5,
                    anchor, ay); //points left ("enters")
                anchor += 12;
            }
            String name = book ? dat.bookTitle(it - BOOK_BASE) :
                dat.catTitle(it);
            // In search results, a book's second line shows its category path so that same-named
            // books can be told apart.
            if (results && book) {
                int ava = right - anchor - 4;
                text(g, f, C[P_INK], fit(f, name, ava), right, y + 4,
                    Graphics.TOP | Graphics.RIGHT);
                text(g, uS, C[P_MUTED], fit(uS, dat.catPath(
                    dat.bookCat(it - BOOK_BASE)), ava),
                    right, y + 7 + f.h, Graphics.TOP | Graphics.RIGHT);
            } else {
                text(g, f, book ? C[P_INK] : C[P_HEAD],
                    fit(f, name, right - anchor - 4), right, mid(f, y, rh),
                    Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The left label depends on whether the selected item is a book, and the middle shows a
        // 1-based counter such as "3/40".
        softBar(g, items[listSel] >= BOOK_BASE ? "קרא" : "פתח", "חזרה",
            cat(num(listSel + 1), cat("/", num(itemN))));
    }

    /**
     * Search results and the root level both return home. Otherwise the parent category is popped,
     * rebuilt, and the category just left is selected again.
     */
    void listBack() {
        if (results || ldepth == 0) { mode = HOME; buildHome(); return; }
        int from = listCat;
        listCat = lstk[--ldepth];
        listLevel();
        for (int i = 0; i < itemN; i++) if (items[i] == from) listSel = i;
    }

    void keyList(int k) {
        // With an empty list, only fire and the soft keys do anything, and all of them go back.
        if (itemN == 0) {
            if (k == SOFT_R || k == FIRE || k == SOFT_L) listBack();
            return;
        }
        // UP and DOWN wrap around. LEFT moves forward by jump(itemN) and RIGHT moves back by the
        // same step, both clamped to the list ends.
        if (k == UP) listSel = (listSel + itemN - 1) % itemN;
        else if (k == DOWN) listSel = (listSel + 1) % itemN;
        else if (k == LEFT) listSel = listSel + jump(itemN) < itemN
            ? listSel + jump(itemN) : itemN - 1;
        else if (k == RIGHT) listSel = listSel > jump(itemN) ?
            listSel - jump(itemN) : 0;
        else if (k == SOFT_R) listBack();
        else if (k == FIRE || k == SOFT_L) {
            // Fire opens a book, or pushes the current category onto lstk (16 slots) and descends
            // into the chosen one.
            int it = items[listSel];
            if (it >= BOOK_BASE) {
                // fromHome false makes back from the tree return to this list.
                fromHome = false;
                openBook(it - BOOK_BASE);
            } else {
                lstk[ldepth++] = listCat;
                listCat = it;
                listLevel();
            }
        }
    }

    /* books with no entries open straight into the reader */
    void openBook(int idx) {
        // On failure err is set and mode is unchanged, so dismissing the error returns to the
        // list.
        try { bk = dat.open(idx); }
        catch (Throwable e) {
            err = e instanceof OutOfMemoryError ? "אין מספיק זיכרון"
                : "הספר לא נקרא";
            return;
        }
        // A book without toc entries skips the tree and reads from paragraph 0.
        if (bk.toc.n == 0) { openPara(bk, 0, 0); return; }
        parent = -1;
        depth = 0;
        treeSel = 0;
        treeTop = 0;
        listLevelToc();
        //the last-read book opens at the entry it was left in
        if (dat.bookId(idx) == lastBookId) gotoEntry(bk.toc.entryAt(lastPara));
        mode = TREE;
    }

    /* ---- toc tree ---- */
    void listLevelToc() {
        // The children of parent are the entries after it at exactly one level deeper; the scan
        // stops at the first entry at parent's level or shallower. At the root, every level-1
        // entry is taken. For example, levels 1,2,3,2,1 with parent 0 give vis = {1, 3}.
        Toc t = bk.toc;
        if (vis.length < t.n) vis = new int[t.n];
        visN = 0;
        int cl = parent < 0 ? 1 : t.lvl[parent] + 1;
        for (int i = parent + 1; i < t.n && (parent < 0 ||
                t.lvl[i] > t.lvl[parent]); i++)
            if (t.lvl[i] == cl) vis[visN++] = i;
        // The fallback guarantees visN ≥ 1, which the modulo steps in keyTree and paintTree's soft
        // bar depend on.
        if (visN == 0) { vis[0] = 0; visN = 1; } //no entries on this level: show the first
    }

    /* expand the ancestors so the resume entry is visible and selected */
    void gotoEntry(int e) {
        Toc t = bk.toc;
        if (e < 0) return; //default view is fine
        int[] anc = new int[16];
        int na = 0, s = e;
        // Walks back from e, recording each earlier entry shallower than the last one found, so
        // anc ends up as the ancestor chain, nearest first, stopping at level 1 or after 16. For
        // example, levels 1,2,2,3 with e = 3 give anc = {2, 0}.
        for (int lv = t.lvl[s]; s-- > 0 && lv > 1 && na < 16;) {
            if (t.lvl[s] < lv) { anc[na++] = s; lv = t.lvl[s]; }
        }
        parent = -1;
        depth = 0;
        // Replays the descent root first, pushing each parent onto stk the way keyTree does, so
        // treeBack climbs back up the same path.
        for (int i = na - 1; i >= 0; i--) {
            stk[depth++] = parent;
            parent = anc[i];
        }
        listLevelToc();
        // If e is not on the final level, treeSel keeps the value the caller reset it to.
        for (int i = 0; i < visN; i++) if (vis[i] == e) treeSel = i;
        treeTop = 0;
    }

    void paintTree(Graphics g) {
        Toc t = bk.toc;
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        /* top bar names the current level: the book at the root, else the parent entry */
        topBar(g, parent < 0 ? bk.title() : t.text(parent), null);
        int rh = rowH();
        int top = barH(), bot = H - barH();
        int vis = (bot - top) / rh;
        if (treeSel < treeTop) treeTop = treeSel;
        if (treeSel >= treeTop + vis) treeTop = treeSel - vis + 1;
        for (int i = treeTop; i < visN && i < treeTop + vis + 1; i++) {
            int node = this.vis[i];
            int y = top + (i - treeTop) * rh;
            if (y + rh > bot) break;
            boolean sel = i == treeSel;
            if (sel) selRow(g, 3, y + 1, W - 6, rh - 2);
            else {
                g.setColor(C[P_BAR]);
                g.fillRect(12, y + rh - 1, W - 24, 1);
            }
            int right = W - 12, anchor = 10;
            // Entries with children (t.node) use the bold face, get a triangle and the open label;
            // leaves open straight into reading.
            Fnt f = t.node[node] ? uB : uR;
            if (t.node[node]) {
                int ay = y + rh / 2;
                g.setColor(C[P_HEAD]);
                g.fillTriangle(anchor + 6, ay - 5, anchor + 6, ay + 5,
                    anchor, ay); //points left ("enters")
                anchor += 12;
            }
            text(g, f, t.node[node] ? C[P_HEAD] : C[P_INK],
                fit(f, t.text(node), right - anchor - 4),
                right, mid(f, y, rh), Graphics.TOP | Graphics.RIGHT);
        }
        softBar(g, t.node[this.vis[treeSel]] ? "פתח" : "קרא", "חזרה",
            cat(num(treeSel + 1), cat("/", num(visN))));
    }

    void treeBack() {
        // Leaving the root saves the position and drops bk. fromHome decides whether back lands on
        // home or on the category list.
        if (parent < 0) { savePrefs(); bk = null;
            if (fromHome) { mode = HOME; buildHome(); } else mode = LIST;
            return; }
        int came = parent;
        parent = stk[--depth];
        listLevelToc();
        // treeSel is reset first in case the entry just left is not on this level, then the entry
        // is selected if it is found.
        treeSel = 0;
        for (int i = 0; i < visN; i++) if (vis[i] == came) treeSel = i;
        treeTop = 0;
    }

    /**
     * For example, a 300-entry list moves 25 rows per side key, while a 40-entry list moves 6.
     */
    static int jump(int n) { return n > 100 ? 25 : 6; } //left/right step

    void keyTree(int k) {
        Toc t = bk.toc;
        if (k == UP) treeSel = (treeSel + visN - 1) % visN;
        else if (k == DOWN) treeSel = (treeSel + 1) % visN;
        else if (k == LEFT) treeSel = treeSel + jump(visN) < visN
            ? treeSel + jump(visN) : visN - 1;
        else if (k == RIGHT) treeSel = treeSel > jump(visN) ?
            treeSel - jump(visN) : 0;
        else if (k == SOFT_R) treeBack();
        else if (k == FIRE || k == SOFT_L) {
            // A node pushes the current parent and lists its children; a leaf opens its paragraph
            // at offset 0.
            int node = vis[treeSel];
            if (t.node[node]) {
                stk[depth++] = parent;
                parent = node;
                listLevelToc();
                treeSel = 0;
                treeTop = 0;
            } else openPara(bk, t.para[node], 0);
        }
    }

    /* ---- reading ---- */
    void loadChunk(int c) throws IOException {
        // laidW = -1 and lineN = 0 invalidate the old lines, so layout must run before the line
        // arrays are read again.
        int t = now();
        sec = dat.chunk(rb, c);
        chunkMs = now() - t;
        ck = c;
        laidW = -1;
        lineN = 0;
    }

    void openPara(Book b, int p, int off) {
        try {
            rb = b;
            // chunkOf maps the absolute paragraph to its chunk. local is then clamped to 0..sec.n
            // - 1, so a paragraph past the chunk's end lands on its last paragraph.
            int c = b.chunkOf(p);
            sec = null; //free the old chunk before unpacking the next
            loadChunk(c);
            int local = p - b.first[c];
            if (local < 0) local = 0;
            if (local >= sec.n) local = sec.n - 1;
            menuOpen = false;
            mode = READ;
            // Full-screen state is reset from the saved preference on each open.
            full = fullPref;
            layout();
            // layout has to run before lineFor, which searches the fresh line arrays.
            topLine = lineFor(local, off);
            // Forces paintRead to rebuild the bar title for the new place.
            barPara = -2;
            // The resume fields are updated right away; savePrefs later refines them from topLine.
            lastBookId = dat.bookId(b.idx);
            lastPara = p;
            lastOff = off;
            lastTitle = headTitle();
        } catch (Throwable e) {
            /* OutOfMemory on a big chunk must degrade, not kill the app */
            err = e instanceof OutOfMemoryError ? "אין מספיק זיכרון"
                : "הקטע לא נקרא";
            sec = null;
            lineN = 0;
            // READ could not paint without the chunk; the screen falls back to home.
            if (mode == READ) mode = HOME;
            System.gc();
        }
    }

    /**
     * Absolute paragraph of the top visible line, or 0 when nothing is laid out.
     */
    int curPara() {
        if (sec == null || lineN == 0) return 0;
        return rb.first[ck] + lnP[topLine < lineN ? topLine : 0];
    }

    /**
     * Book title, plus " - " and the toc entry holding the current paragraph when entryAt finds
     * one.
     */
    String headTitle() {
        String t = rb.title();
        int e = rb.toc.entryAt(curPara());
        if (e >= 0) t = cat(t, cat(" - ", rb.toc.text(e)));
        return t;
    }

    /* ---- search in the open book (runs on a Find thread) ---- */
    void openBookSearch() {
        // The commands are created once and shared with openSearch. sMode 1 tells commandAction
        // that the form belongs to in-book search.
        if (rb == null) return;
        sMode = 1;
        sForm = new Form("חיפוש בספר");
        sField = new TextField(cat("חיפוש ב", rb.title()), bsText, 40, 0);
        sForm.append(sField);
        if (cmdFind == null) {
            cmdFind = new Command("חפש", Command.OK, 1);
            cmdCancel = new Command("ביטול", Command.CANCEL, 2);
        }
        sForm.addCommand(cmdFind);
        sForm.addCommand(cmdCancel);
        sForm.setCommandListener(this);
        Display.getDisplay(app).setCurrent(sForm);
    }

    /**
     * An empty word list does nothing. An older search is flagged to cancel before the new Find
     * replaces it in fnd, and searchDone ignores the old one.
     */
    void startBookSearch() {
        byte[][] ws = Dat.words(bsText);
        if (ws.length == 0) return;
        if (fnd != null) fnd.cancel = true;
        fnd = new Find(this, rb, ws);
        bsSel = 0;
        bsTop = 0;
        mode = BSRCH;
        new Thread(fnd).start();
    }

    /**
     * Runs from the Find thread. Results from a superseded or cancelled search are dropped, and
     * mode only moves to BRES if the user is still on the waiting screen.
     */
    void searchDone(Find f) {
        if (f != fnd || f.cancel) return;
        if (mode == BSRCH) mode = BRES;
        repaint();
    }

    void paintBSrch(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        topBar(g, "חיפוש בספר", null);
        int y = H / 2 - 40;
        text(g, uB, C[P_HEAD], "מחפש...", W / 2, y,
            Graphics.TOP | Graphics.HCENTER);
        y += uB.h + 6;
        text(g, uR, C[P_INK], fit(uR, bsText, W - 30), W / 2, y,
            Graphics.TOP | Graphics.HCENTER);
        y += uR.h + 12;
        //progress bar (chunks): nch<1 must not divide by 0
        int done = fnd == null ? 0 : fnd.chunk;
        int tot = rb.nch < 1 ? 1 : rb.nch;
        int x = 25, bw = W - 50;
        rrect(g, x, y, bw, 10, C[P_CARD], C[P_BORDER]);
        g.setColor(C[P_ACC]);
        // The chunk in progress counts as done; for example, with 4 chunks and fnd.chunk 1, the
        // bar is half full.
        g.fillRect(x + 2, y + 2, (bw - 4) * (done + 1) / tot, 6);
        y += 20;
        text(g, uS, C[P_MUTED], cat("נמצאו: ", num(fnd == null ? 0 : fnd.n)),
            W / 2, y, Graphics.TOP | Graphics.HCENTER);
        softBar(g, null, "בטל", null);
    }

    void paintBRes(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        topBar(g, cat("חיפוש: ", bsText), null);
        // With no hits the screen says whether the search failed or found nothing, and any back
        // key returns to reading.
        if (fnd == null || fnd.n == 0) {
            text(g, uB, C[P_MUTED],
                fnd != null && fnd.failed ? "החיפוש נכשל" : "לא נמצאו תוצאות",
                W / 2, barH() + 30, Graphics.TOP | Graphics.HCENTER);
            softBar(g, null, "חזרה", null);
            return;
        }
        int rh = uR.h + uS.h + 10;
        int top = barH(), bot = H - barH();
        int vis = (bot - top) / rh;
        if (bsSel < bsTop) bsTop = bsSel;
        if (bsSel >= bsTop + vis) bsTop = bsSel - vis + 1;
        for (int i = bsTop; i < fnd.n && i < bsTop + vis + 1; i++) {
            int y = top + (i - bsTop) * rh;
            if (y + rh > bot) break;
            if (i == bsSel) selRow(g, 3, y + 1, W - 6, rh - 2);
            else {
                g.setColor(C[P_BAR]);
                g.fillRect(12, y + rh - 1, W - 24, 1);
            }
            // Each hit is headed by its toc entry, or by a 1-based paragraph number when entryAt
            // finds no entry.
            int e = rb.toc.entryAt(fnd.para[i]);
            String head = e >= 0 ? rb.toc.text(e) :
                cat("קטע ", num(fnd.para[i] + 1));
            text(g, uS, C[P_MUTED], fit(uS, head, W - 22),
                W - 12, y + 3, Graphics.TOP | Graphics.RIGHT);
            text(g, uR, C[P_INK], fit(uR, fnd.txt[i], W - 22),
                W - 12, y + 5 + uS.h, Graphics.TOP | Graphics.RIGHT);
        }
        // The counter shows "/+" while fnd.more is set.
        softBar(g, "פתח", "חזרה",
            cat(num(bsSel + 1), cat(fnd.more ? "/+" : "/", num(fnd.n))));
    }

    /**
     * With no hits, fire or either soft key goes back to reading. Otherwise UP/DOWN wrap,
     * LEFT/RIGHT move by 5, and fire opens the hit at its paragraph and offset.
     */
    void keyBRes(int k) {
        if (fnd == null || fnd.n == 0) {
            if (k == SOFT_R || k == FIRE || k == SOFT_L) mode = READ;
            return;
        }
        int n = fnd.n;
        if (k == UP) bsSel = (bsSel + n - 1) % n;
        else if (k == DOWN) bsSel = (bsSel + 1) % n;
        else if (k == LEFT) bsSel = bsSel + 5 < n ? bsSel + 5 : n - 1;
        else if (k == RIGHT) bsSel = bsSel > 5 ? bsSel - 5 : 0;
        else if (k == SOFT_R) mode = READ;
        else if (k == FIRE || k == SOFT_L) openPara(rb, fnd.para[bsSel],
            fnd.off[bsSel]);
    }

    /* Hebrew numeral (gematria) for the daf display */
    static String hebNum(int n) {
        // Greedy from the largest value down: each step appends the biggest letter not exceeding
        // n, except that 15 and 16 are written as 9+6 and 9+7. For example, 123 gives the letters
        // for 100, 20 and 3, and 115 gives 100 followed by the 15 form.
        StringBuffer s = new StringBuffer();
        for (int i = HV.length - 1; i >= 0 && n > 0;)
            if (n == 15) { //15/16 are spelled around the divine name
                s.append("טו"); n = 0;
            } else if (n == 16) {
                s.append("טז"); n = 0;
            } else if (n >= HV[i]) {
                s.append(HL.charAt(i)); n -= HV[i];
            } else i--;
        return s.toString();
    }

    /**
     * Sums the letter values over characters a inclusive to b exclusive, each first passed through
     * Dat.fold. Characters not in HL, such as quote marks, add nothing.
     */
    static int hebVal(String s, int a, int b) {
        int v = 0;
        for (int i = a; i < b; i++) {
            int x = HL.indexOf(Dat.fold(s.charAt(i)));
            if (x >= 0) v += HV[x];
        }
        return v;
    }

    /** Opens the go-to dialog. The book is classed by its toc: daf titles
        (gemara), top-level toc entries, or plain paragraph numbers. */
    void openGoto() {
        // Defaults to kind 2, paragraph numbers from 1 to rb.nParas; the toc can upgrade this to
        // kind 0 or kind 1.
        if (rb == null) return;
        Toc t = rb.toc;
        gNum = 0;
        gSide = 0;
        gKey = null;
        gEnt = null;
        gKind = 2;
        gMax = rb.nParas;
        // A toc whose first entry starts with "דף " is handled as daf-numbered.
        if (t.n > 0 && t.text(0).startsWith("דף ")) {
            gKind = 0;
            gKey = new int[t.n];
            int min = 99999, max = 0;
            for (int i = 0; i < t.n; i++) {
                String s = t.text(i);
                gKey[i] = -1;
                if (s.startsWith("דף ")) {
                    // The daf letters run from index 3 up to the first '.', ':' or space. A ':'
                    // right after them marks side bet, so the key is v*2+1, otherwise v*2; for
                    // example, daf value 5 with ':' gives 11.
                    int j = 3;
                    while (j < s.length() && s.charAt(j) != '.' &&
                            s.charAt(j) != ':' && s.charAt(j) != ' ') j++;
                    int v = hebVal(s, 3, j);
                    if (v > 0) {
                        gKey[i] = v * 2 + (j < s.length() &&
                            s.charAt(j) == ':' ? 1 : 0);
                        if (v < min) min = v;
                        if (v > max) max = v;
                    }
                }
            }
            // gMin holds the lowest daf, shown as the start of the range line.
            gMin = min;
            gMax = max;
        } else if (t.n > 0) {
            // gEnt lists, in order, the toc indices at the shallowest level present, and gMax is
            // their count, so a typed k maps to gEnt[k - 1].
            gKind = 1;
            int lo = 99;
            for (int i = 0; i < t.n; i++) if (t.lvl[i] < lo) lo = t.lvl[i];
            int c = 0;
            for (int i = 0; i < t.n; i++) if (t.lvl[i] == lo) c++;
            gEnt = new int[c];
            int j = 0;
            for (int i = 0; i < t.n; i++) if (t.lvl[i] == lo) gEnt[j++] = i;
            gMax = j;
        }
        // Opening the dialog closes the menu, so only one overlay handles keys at a time.
        gotoOpen = true;
        menuOpen = false;
    }

    /* current go-to target: toc entry (kinds 0, 1) or paragraph (kind 2), -1 if none */
    int gTarget() {
        // With nothing typed there is no target. For kind 0 the first entry with a matching key
        // wins; gNum 5 with gSide 1 looks for key 11.
        if (gNum < 1) return -1;
        if (gKind == 0) {
            for (int i = 0; i < gKey.length; i++)
                if (gKey[i] == gNum * 2 + gSide) return i;
            return -1;
        }
        if (gKind == 1) return gNum <= gMax ? gEnt[gNum - 1] : -1;
        return gNum <= gMax ? gNum - 1 : -1; //paragraph index
    }

    void paintGoto(Graphics g) {
        // Height stacks the title band, the typed number, the description line and two small help
        // lines, plus padding.
        int bw = W - 40, bh = uB.h + 14 + uB.h + uR.h + 2 * uS.h + 34;
        int x = 20, y = (H - barH() - bh) / 2;
        int ty = dialog(g, gKind == 0 ? "מעבר לדף" : "מעבר לעמוד",
            x, y, bw, bh) + 4;
        int tgt = gTarget();
        StringBuffer sb = new StringBuffer();
        if (gNum > 0) sb.append(gNum);
        else sb.append('_');
        text(g, uB, gNum == 0 ? C[P_MUTED] : C[P_HEAD], sb.toString(),
            x + bw / 2, ty, Graphics.TOP | Graphics.HCENTER);
        ty += uB.h + 6;
        String w;
        if (gKind == 0)
            w = gNum > 0 ? cat(cat("דף ", hebNum(gNum)),
                gSide == 0 ? " ע\"א" : " ע\"ב") : "";
        else if (gKind == 1)
            w = tgt >= 0 ? rb.toc.text(tgt) : "";
        else
            w = gNum > 0 ? cat("קטע ", num(gNum)) : "";
        // Any typed number without a target replaces the description with a red "no such page"
        // line.
        if (gNum > 0 && tgt < 0) w = "אין עמוד כזה";
        text(g, uR, gNum > 0 && tgt < 0 ? 0xC03030 : C[P_INK],
            fit(uR, w, bw - 16), x + bw / 2, ty,
            Graphics.TOP | Graphics.HCENTER);
        ty += uR.h + 6;
        // The range line uses daf letters for kind 0 and plain numbers from 1 otherwise.
        String r = gKind == 0 ? cat(cat("דפים ", hebNum(gMin)),
            cat(" עד ", hebNum(gMax))) : cat("1 עד ", num(gMax));
        text(g, uS, C[P_MUTED], r, x + bw / 2, ty,
            Graphics.TOP | Graphics.HCENTER);
        ty += uS.h + 2;
        text(g, uS, C[P_MUTED], gKind == 0 ?
            "# ע\"א / ע\"ב   * יציאה" : "* יציאה", x + bw / 2, ty,
            Graphics.TOP | Graphics.HCENTER);
    }

    void keyGoto(int k, int keyCode) {
        // Daf books cap typing at 999 because gMax there is the highest daf, not a count.
        int max = gKind == 0 ? 999 : gMax; //upper bound of the typed number
        if (keyCode >= '0' && keyCode <= '9') {
            // A digit is appended only if the result stays within max. For example, gNum 12 and
            // key 3 give 123 in a daf book, but the key is ignored in a paragraph book with gMax
            // 100.
            int id = gNum * 10 + keyCode - '0';
            if (id <= max) gNum = id;
        } else if (keyCode == '#') {
            if (gKind == 0) gSide = 1 - gSide;
        } else if (keyCode == '*') {
            gotoOpen = false;
        } else if (k == SOFT_R) {
            // The right soft key first erases one digit; it closes the dialog only when nothing is
            // left.
            if (gNum > 0) gNum /= 10; //undo one digit
            else gotoOpen = false;
        } else if (k == UP || k == DOWN) {
            if (gKind == 0) gSide = 1 - gSide;
        } else if (k == FIRE || k == SOFT_L) {
            int tgt = gTarget();
            if (tgt < 0) return;
            gotoOpen = false;
            if (gKind == 2) openPara(rb, tgt, 0); //tgt is the paragraph
            else openPara(rb, rb.toc.para[tgt], 0); //tgt is the toc entry
        }
    }

    /* step to the next/previous toc leaf, crossing chunks */
    void step(int dir) {
        // stepLeaf returns a negative value when no leaf lies in that direction. Going forward
        // then moves on to the next chunk if there is one; going back stays put.
        Toc t = rb.toc;
        int n = t.stepLeaf(curPara(), dir);
        if (n < 0) {
            if (dir > 0 && ck + 1 < rb.nch) nextChunk();
            return;
        }
        openPara(rb, t.para[n], 0);
    }

    /**
     * Opens the next chunk at its first line. On failure err is set and the reading state is left
     * as loadChunk left it.
     */
    void nextChunk() {
        try {
            loadChunk(ck + 1);
            topLine = 0;
            layout();
        } catch (Throwable ex) { err = "הקטע לא נקרא"; }
    }

    /**
     * layout must run before maxTop, which reads the new totalH and lnY, so the previous chunk
     * opens scrolled to its end.
     */
    void prevChunk() {
        try {
            loadChunk(ck - 1);
            layout();
            topLine = maxTop();
        } catch (Throwable ex) { err = "הקטע לא נקרא"; }
    }

    /* ---- layout engine: word wrap + justification ---- */
    Fnt fontOf(int st) {
        // Body text uses mx; every heading style, H3 included, uses rfb.
        return st == K_TEXT ? mx : rfb;
    }

    int colorOf(int st) {
        return st == K_TEXT ? C[P_INK] : C[P_HEAD];
    }

    /**
     * In full-screen reading the text starts at y = 0. Otherwise it starts below the top bar, and
     * areaH also excludes the soft bar and 4px.
     */
    int areaTop() { return full ? 0 : barH(); }
    int areaH() { return (full ? H : H - barH()) - areaTop() - 4; }

    void addLine(int s, int e, int p, int y, int last, int st) {
        if (lineN == lnS.length) {
            int[] ns = new int[lineN * 2], ne = new int[lineN * 2],
                np, ny;
            byte[] nf = new byte[lineN * 2], nst = new byte[lineN * 2];
            System.arraycopy(lnS, 0, ns, 0, lineN);
            System.arraycopy(lnE, 0, ne, 0, lineN);
            np = new int[lineN * 2];
            System.arraycopy(lnP, 0, np, 0, lineN);
            ny = new int[lineN * 2];
            System.arraycopy(lnY, 0, ny, 0, lineN);
            System.arraycopy(lnF, 0, nf, 0, lineN);
            System.arraycopy(lnSt, 0, nst, 0, lineN);
            lnS = ns;
            lnE = ne;
            lnP = np;
            lnY = ny;
            lnF = nf;
            lnSt = nst;
        }
        lnS[lineN] = s; lnE[lineN] = e; lnP[lineN] = p; lnY[lineN] = y;
        lnF[lineN] = (byte) last; lnSt[lineN] = (byte) st;
        lineN++;
    }

    void layout() {
        // Wrap width matches the justification width paintRead uses, so lines never exceed the
        // space a stretched line fills.
        int w = W - 2 * MARGIN - 6;
        if (laidW == w && laidSize == size && laidJ == justify) return;
        char[] b = sec.buf;
        lineN = 0;
        int y = 4;
        for (int p = 0; p < sec.n; p++) {
            int st = sec.st[p], ps = sec.ps[p], pe = sec.pe[p];
            Fnt f = fontOf(st);
            boolean mixed = f == mx;
            // The line step is the face height plus 5px for H1/H2 or 3px otherwise; H1 and H2 also
            // get 6px and 3px of extra space above.
            int step = f.h + (st == K_H1 || st == K_H2 ? 5 : 3);
            if (st == K_H1) y += 6;
            else if (st == K_H2) y += 3;
            int i = ps;
            while (i < pe && b[i] == ' ') i++;
            mx.st = 1; //mixed-face state restarts with each paragraph
            while (i < pe) {
                // Greedy wrap like msg, but body-text spacing comes from mx.spOf. mx.st is saved
                // before each word, so a word that does not fit can roll the state back before the
                // line breaks.
                int ls = i, e = i, lw = 0, cs = mx.st;
                while (i < pe) {
                    int s = i, we = s;
                    while (we < pe && b[we] != ' ') we++;
                    int st0 = mx.st;
                    int wdw = f.width(b, s, we);
                    int sp = mixed ? mx.spOf(st0) : f.space;
                    int nw = s == ls ? wdw : lw + sp + wdw;
                    if (nw > w && s != ls) { mx.st = st0; break; }
                    lw = nw; e = we; i = we;
                    while (i < pe && b[i] == ' ') i++;
                }
                // The last flag is set once i reaches the paragraph end, so paintRead leaves that
                // line unjustified.
                addLine(ls, e, p, y, i >= pe ? 1 : 0, cs);
                y += step;
            }
            // Space after the paragraph: 7px for H1, 5px for body text, 4px for other headings.
            y += st == K_H1 ? 7 : st == K_TEXT ? 5 : 4;
        }
        totalH = y + 4;
        laidW = w;
        laidSize = size;
        laidJ = justify;
    }

    /**
     * Returns the first line from which the rest of the chunk fits in the visible height, so the
     * last screen is full, or 0 when the whole chunk fits. For example, totalH 1000 with a 300px
     * view picks the first line whose lnY is at least 700.
     */
    int maxTop() {
        int vis = areaH();
        if (totalH <= vis) return 0;
        for (int i = 0; i < lineN; i++)
            if (totalH - lnY[i] <= vis) return i;
        return lineN - 1;
    }

    void paintRead(Graphics g) {
        layout();
        int maxT = maxTop();
        // topLine is clamped here because a size or full-screen change can make the old value too
        // large.
        if (topLine > maxT) topLine = maxT;
        if (topLine < 0) topLine = 0;
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        int top = areaTop(), vis = areaH();
        char[] b = sec.buf;
        // Lines are drawn relative to the top line's y, so scrolling just changes base.
        int base = lnY[topLine];
        g.setClip(0, top, W, vis + 4);
        for (int i = topLine; i < lineN; i++) {
            int y = top + lnY[i] - base + 2;
            // Drawing stops at the first line below the visible band.
            if (y > top + vis + 2) break;
            int p = lnP[i], st = sec.st[p];
            Fnt f = fontOf(st);
            if (lnE[i] > lnS[i]) {
                int cr = W - MARGIN;
                int col = colorOf(st);
                if (st != K_H1 && st != K_H2) {
                    if (st == K_H3) {
                        f.draw(g, b, lnS[i], lnE[i], cr, y, col); // H3 RTL
                    } else {
                        mx.st = lnSt[i]; //face state at the line start
                        // Only non-last lines are stretched: the spare width is spread over the
                        // spaces. When the line has no spaces, is already too wide, or would need
                        // more than a third of the line width, drawJ gets zero extra. For example,
                        // lineW 220, w0 190 and 6 spaces give extra 30.
                        if (justify && (lnF[i] & 1) == 0) {
                            int lineW = W - 2 * MARGIN - 6;
                            int w0 = mx.width(b, lnS[i], lnE[i]);
                            int sp = 0;
                            for (int k = lnS[i]; k < lnE[i]; k++)
                                if (b[k] == ' ') sp++;
                            int extra = lineW - w0;
                            if (sp == 0 || extra < 0 || extra > lineW / 3)
                                sp = extra = 0;
                            // mx.st is set again so drawing starts from the line-start state after
                            // the mx.width measurement.
                            mx.st = lnSt[i];
                            mx.drawJ(g, b, lnS[i], lnE[i], cr, y, col,
                                extra, sp);
                        } else {
                            mx.draw(g, b, lnS[i], lnE[i], cr, y, col);
                        }
                    }
                } else {
                    // Headings H1 and H2 are centered by placing their right edge at (W + w) / 2.
                    int w = f.width(b, lnS[i], lnE[i]); //centered
                    f.draw(g, b, lnS[i], lnE[i], (W + w) / 2, y, col);
                    // The ornament follows only the last line of an H1 paragraph.
                    if (st == K_H1 && (i + 1 >= lineN || lnP[i + 1] != p))
                        ornament(g, y + f.h + 5);
                }
            }
        }
        g.setClip(0, 0, W, H);
        if (totalH > vis) { //slim scroll rail
            // Thumb height is proportional to the visible share of the chunk, at least 10px, and
            // its position follows lnY[topLine] as a share of lnY[maxT]. For example, h 298, vis
            // 300 and totalH 1200 give a 74px thumb.
            int h = vis - 2;
            int th = h * vis / totalH;
            if (th < 10) th = 10;
            g.setColor(C[P_SEL]);
            g.fillRect(1, top + 3, 3, h);
            g.setColor(C[P_ACC]);
            g.fillRect(1, top + 3 + (h - th) * lnY[topLine] /
                (lnY[maxT] == 0 ? 1 : lnY[maxT]), 3, th);
        }
        // In full screen the bars still show while the menu or go-to dialog is open, because their
        // soft key labels drive those overlays.
        if (!full || menuOpen || gotoOpen) { //bars hidden in full-screen reading
            int para = curPara();
            if (para != barPara) { //title (and its width test) only on change
                barPara = para;
                barTitle = headTitle();
                // If the book title plus entry is wider than W - 66, only the entry text is kept.
                if (textW(uR, barTitle) > W - 66) {
                    int e = rb.toc.entryAt(para);
                    if (e >= 0) barTitle = rb.toc.text(e);
                }
            }
            // Percent through the book by paragraph; for example, paragraph 49 of 100 shows 49%.
            int pct = rb.nParas <= 1 ? 100 :
                para * 100 / (rb.nParas - 1);
            topBar(g, barTitle, null, true);
            // Soft key labels follow the overlay on top: go-to first, then menu, then plain
            // reading.
            softBar(g, gotoOpen ? "עבור" : menuOpen ? "בחר" : "תפריט",
                gotoOpen ? (gNum > 0 ? "מחק" : "ביטול") : menuOpen ? "חזרה" : "תוכן",
                cat(num(pct), "%"));
        }
        if (menuOpen) paintMenu(g);
        if (gotoOpen) paintGoto(g);
    }

    /* menu rows; the results row only when search hits exist for THIS book */
    int[] menuIds() {
        // The results row sits third and appears only for hits in this book, so the row count is
        // 10 or 9. keyMenu resets menuSel when it falls outside the shorter list.
        boolean hasSearch = fnd != null && fnd.b == rb && fnd.n > 0;
        int[] out = new int[hasSearch ? 10 : 9];
        int[] all = { M_GOTO, M_SEARCH, M_RES, M_NEXT,
            M_PREV, M_TOC, M_SIZE, M_MODE, M_JUST, M_HOME };
        int j = 0;
        for (int i = 0; i < all.length; i++)
            if (all[i] != M_RES || hasSearch) out[j++] = all[i];
        return out;
    }

    String menuItem(int id) {
        switch (id) {
        case M_SIZE: return cat("גודל כתב: ", SIZES[size]);
        case M_MODE: return cat("מצב: ", MODEN[night ? 1 : 0]);
        case M_JUST: return cat("יישור: ", justify ? "מיושר" : "רגיל");
        case M_SEARCH: return "חיפוש בספר";
        case M_RES: return "תוצאות החיפוש";
        case M_GOTO: return "מעבר לעמוד";
        case M_TOC: return "תוכן עניינים";
        case M_PREV: return "הקטע הקודם";
        case M_NEXT: return "הקטע הבא";
        default: return "לתפריט הראשי";
        }
    }

    void paintMenu(Graphics g) {
        int[] items = menuIds();
        int cr = items.length;
        int rh = rowH();
        // The menu is W - 24 wide, and its height is the title band plus one rowH per item and
        // 8px.
        int mw = W - 24, mh = uB.h + 14 + rh * cr + 8;
        // This local mx is the menu's left x and hides the reading-face field inside this method.
        int mx = 12, my = (H - barH() - mh) / 2;
        int y = dialog(g, "תפריט", mx, my, mw, mh) + 4;
        for (int i = 0; i < cr; i++) {
            int ry = y + i * rh;
            if (i == menuSel) selRow(g, mx + 4, ry, mw - 8, rh);
            text(g, uR, C[P_INK], menuItem(items[i]),
                mx + mw - 12, mid(uR, ry, rh), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /* dialog frame for the menu and go-to; returns the content top */
    int dialog(Graphics g, String title, int x, int y, int w, int h) {
        // Frame is drawn 2px outside the given box; the returned content top is below the title
        // band, the ornament and 4px.
        rrect(g, x - 2, y - 2, w + 4, h + 4, C[P_CARD], C[P_ACC]);
        int hh = uB.h + 10;
        text(g, uB, C[P_INK], title, x + w / 2, y + 5,
            Graphics.TOP | Graphics.HCENTER);
        ornament(g, y + hh);
        return y + hh + 4;
    }

    /* line index (topLine) of paragraph p at entry character offset off */
    int lineFor(int p, int off) {
        // Finds the first line of paragraph p, or the last line when p lies past the end, then
        // moves forward while the next line is still in p and starts at or before offset off. For
        // example, lines of p starting at offsets 0, 40 and 80 with off 55 pick the line starting
        // at 40.
        int i = 0;
        while (i < lineN && lnP[i] < p) i++;
        if (i >= lineN) i = lineN - 1;
        while (i + 1 < lineN && lnP[i + 1] == p &&
                lnS[i + 1] <= sec.ps[p] + off) i++;
        return i < 0 ? 0 : i;
    }

    /* font size changed: re-measure, keep the reading position */
    void relayoutKeep() {
        // The position is captured as paragraph and offset before setFaces invalidates the line
        // arrays, then mapped back onto the new lines.
        int p = lineN > 0 && topLine < lineN ? lnP[topLine] : 0;
        int off = lineN > 0 && topLine < lineN ?
            lnS[topLine] - sec.ps[p] : 0;
        setFaces();
        layout();
        topLine = lineFor(p, off);
    }

    void keyMenu(int k) {
        int[] items = menuIds();
        int cr = items.length;
        // Resets a selection left over from a longer menu before it is used as an index.
        if (menuSel >= cr) menuSel = 0;
        int id = items[menuSel];
        if (k == UP) menuSel = (menuSel + cr - 1) % cr;
        else if (k == DOWN) menuSel = (menuSel + 1) % cr;
        else if (k == SOFT_R) menuOpen = false;
        else if (k == FIRE || k == SOFT_L || k == LEFT || k == RIGHT) {
            if (id == M_SIZE) {
                size = (size + 1) % 3;
                // savePrefs runs before the relayout, so the position comes from the still-valid
                // old lines.
                savePrefs();
                relayoutKeep();
            } else if (id == M_MODE) {
                night = !night;
                applyTheme();
                savePrefs();
            } else if (id == M_JUST) {
                justify = !justify;
                savePrefs();
            } else if (k == FIRE || k == SOFT_L) {
                menuOpen = false;
                if (id == M_NEXT) step(1);
                else if (id == M_PREV) step(-1);
                else if (id == M_TOC) toToc();
                else if (id == M_HOME) leaveRead();
                else if (id == M_GOTO) openGoto();
                else if (id == M_SEARCH) openBookSearch();
                else if (id == M_RES) { bsSel = 0; mode = BRES; }
            }
        }
    }

    /* from reading back to the toc, at the current entry */
    void toToc() {
        // Saves while still in READ so the position is recorded, then drops the chunk. gotoEntry
        // opens the tree at the entry holding the current paragraph.
        savePrefs();
        Book b = rb;
        int para = curPara();
        sec = null;
        lineN = 0;
        menuOpen = false;
        bk = b;
        // With no toc entries there is no tree to show, so this goes home instead.
        if (b.toc.n == 0) { leaveRead(); return; } //nothing to list
        parent = -1;
        depth = 0;
        treeSel = 0;
        treeTop = 0;
        listLevelToc();
        gotoEntry(b.toc.entryAt(para));
        mode = TREE;
    }

    void leaveRead() {
        // Saves while mode is still READ and the lines exist, so the resume position is taken from
        // topLine.
        savePrefs();
        sec = null;
        menuOpen = false;
        lineN = 0;
        mode = HOME;
        buildHome();
    }

    void keyRead(int k, int code) {
        // An open go-to dialog takes keys first, then the menu, before any reading key.
        if (gotoOpen) { keyGoto(k, code); return; }
        if (menuOpen) { keyMenu(k); return; }
        // layout runs first so maxTop and areaH match the current lines.
        layout();
        int maxT = maxTop(), vis = areaH();
        if (k == DOWN) {
            // At the end of a chunk, DOWN continues into the next chunk when there is one.
            if (topLine >= maxT) {
                if (ck + 1 < rb.nch) nextChunk();
            } else {
                int t = now();
                // A second DOWN within 450 ms of a single press pages down; otherwise it moves
                // three lines and records the time.
                if (t - lastDownTime < 450 && lastDownTop >= 0)
                    pageDown(maxT, vis); //quick double press = page
                else {
                    lastDownTop = topLine;
                    lastDownTime = t;
                    lineMove(3, maxT); //single press: three lines
                }
            }
        } else if (k == UP) {
            // UP on the first line of a chunk opens the previous chunk at its end.
            if (topLine == 0 && ck > 0) prevChunk();
            else lineMove(-3, maxT);
        } else if (k == LEFT) {
            // LEFT pages forward and RIGHT pages back, each crossing into the next or previous
            // chunk at the ends.
            if (topLine >= maxT) { if (ck + 1 < rb.nch) nextChunk(); }
            else pageDown(maxT, vis);
        } else if (k == RIGHT) {
            if (topLine == 0) { if (ck > 0) prevChunk(); }
            else pageUp(vis);
        } else if (k == SOFT_L) {
            menuOpen = true;
            menuSel = 0;
        } else if (k == SOFT_R) {
            /* right soft key opens the toc at the current place */
            toToc();
        } else if (code == '#') {
            // Full screen toggles and also becomes the saved preference that openPara restores.
            full = !full;
            fullPref = full;
            savePrefs();
        } else if (code == '1' && size > 0) {
            size--;
            savePrefs();
            relayoutKeep();
        } else if (code == '3' && size < 2) {
            size++;
            savePrefs();
            relayoutKeep();
        } else if (code == '*') {
            openGoto();
        } else if (code == '7') {
            step(-1);
        } else if (code == '9') {
            step(1);
        } else if (code == '0') {
            night = !night;
            applyTheme();
            savePrefs();
        }
    }

    /**
     * Moves by n lines, clamped to 0..maxT.
     */
    void lineMove(int n, int maxT) {
        int t = topLine + n;
        topLine = t < 0 ? 0 : t > maxT ? maxT : t;
    }

    void pageDown(int maxT, int vis) {
        // Advances to the first line at least vis - 20 pixels below the current top, keeping about
        // 20px of the old screen, and stops at maxT.
        int base = lnY[topLine] + vis - 20;
        int i = topLine;
        while (i < maxT && lnY[i] < base) i++;
        topLine = i > maxT ? maxT : i;
    }

    void pageUp(int vis) {
        int base = lnY[topLine] - vis + 20;
        int i = topLine;
        while (i > 0 && lnY[i - 1] >= base) i--;
        topLine = i;
    }

    /* ---- settings ---- */
    String setLabel(int i) {
        switch (i) {
        case S_MODE: return "מצב תצוגה";
        case S_SIZE: return "גודל כתב";
        case S_FILE: return "קובץ הנתונים";
        // S_JUST takes the default branch.
        default: return "יישור הטקסט";
        }
    }

    String setValue(int i) {
        switch (i) {
        case S_MODE: return MODEN[night ? 1 : 0];
        case S_SIZE: return SIZES[size];
        case S_FILE: return dat == null ? "אין" :
            dataWhere.equals("jar") ? "מובנה" : "בכרטיס - החלפה";
        default: return justify ? "מיושר" : "רגיל";
        }
    }

    void paintSet(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        topBar(g, "הגדרות", null);
        // Each setting row shows its label above its current value, so rows are two text lines
        // high.
        int rh = uR.h + uS.h + 14;
        int y0 = barH() + 4;
        for (int i = 0; i < S_N; i++) {
            int y = y0 + i * rh;
            if (i == setSel) selRow(g, 3, y + 1, W - 6, rh - 2);
            else {
                g.setColor(C[P_BAR]);
                g.fillRect(12, y + rh - 1, W - 24, 1);
            }
            text(g, uR, C[P_INK], setLabel(i), W - 14, y + 5,
                Graphics.TOP | Graphics.RIGHT);
            text(g, uB, C[P_HEAD], cat("‹ ", cat(setValue(i), " ›")),
                W - 14, y + 7 + uR.h, Graphics.TOP | Graphics.RIGHT);
        }
        ornament(g, y0 + S_N * rh + 14);
        softBar(g, "שנה", "חזרה", null);
    }

    void keySet(int k) {
        if (k == UP) setSel = (setSel + S_N - 1) % S_N;
        else if (k == DOWN) setSel = (setSel + 1) % S_N;
        else if (k == SOFT_R) { savePrefs(); mode = HOME; buildHome(); }
        else if (k == FIRE || k == SOFT_L || k == LEFT || k == RIGHT) {
            // dir is -1 for RIGHT and +1 otherwise; only the size row uses it.
            int dir = k == RIGHT ? -1 : 1;
            if (setSel == S_FILE) {
                pickBack = SET;
                openPicker();
                return;
            }
            if (setSel == S_MODE) night = !night;
            else if (setSel == S_SIZE) {
                // For example, size 0 with RIGHT gives (0 + 3 - 1) % 3 = 2, and any other key
                // gives 1.
                size = (size + 3 + dir) % 3;
                setFaces();
            } else justify = !justify;
            // applyTheme runs after every change, not just theme changes, and the prefs are saved
            // each time.
            applyTheme();
            savePrefs();
        }
    }

    /* ---- help & about ---- */
    void openHelp(boolean about) {
        String[] lines;
        if (about) {
            String src = dat == null ? "אין" :
                dataWhere.equals("jar") ? "העתק מובנה בתוך היישום" :
                "כרטיס הזיכרון";
            // The about text reports the data source, book count, file size in KB and, once a
            // chunk has been read, its load time.
            lines = new String[] {
                cat("אוצריא לטלפון - ", VER),
                "מבוסס על ספריית אוצריא.",
                "ספרים רבים בקובץ נתונים אחד, ממנו נקרא רק הקטע הדרוש.",
                cat("ספרים בקובץ: ", dat == null ? "0" : num(dat.nBooks)),
                cat("קובץ הנתונים: ", src),
                cat("גודל: ", cat(num(dataSize / 1024), " KB")),
                chunkMs < 0 ? "" :
                    cat("קריאת הקטע האחרון: ", cat(num(chunkMs), " ms"))
            };
        } else {
            lines = new String[] {
                "ספרייה לפי קטגוריות, או חיפוש ספר לפי שם או ראשי תיבות.",
                "בחירת ספר פותחת את תוכן העניינים שלו, רמה אחת בכל מסך.",
                "מעלה ומטה: גלילה. לחיצה כפולה מהירה על מטה: עמוד שלם.",
                "שמאלה וימינה: עמוד קדימה ואחורה.",
                "מקש ימני בקריאה: תוכן העניינים, במקום שבו אתם נמצאים.",
                "7 ו-9: הקטע הקודם והבא. 1 ו-3: הקטנת והגדלת הכתב. 0: יום ולילה. #: מסך מלא, והבחירה נשמרת.",
                "מקש שמאלי בקריאה: התפריט. המשך קריאה: בתפריט הראשי."
            };
        }
        helpLines = lines;
        helpTop = 0;
        mode = HELPM;
    }

    void paintHelp(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        topBar(g, "עזרה ואודות", null);
        // Content scrolls by helpTop pixels inside a clip between the top and soft bars.
        int y = barH() + 6 - helpTop;
        int w = W - 2 * MARGIN - 6;
        Fnt f = rf;
        g.setClip(0, barH(), W, H - 2 * barH());
        for (int k = 0; k < helpLines.length; k++) {
            char[] b = helpLines[k].toCharArray();
            int i = 0;
            // Same greedy wrap as msg, but with the reading face rf and lines right-aligned at W -
            // 7.
            while (i < b.length) {
                int s0 = i, e = i, lw = 0;
                while (i < b.length) {
                    int ws = i, we = ws;
                    while (we < b.length && b[we] != ' ') we++;
                    int ww = f.width(b, ws, we);
                    int nw = ws == s0 ? ww : lw + f.space + ww;
                    if (nw > w && ws != s0) break;
                    lw = nw; e = we; i = we;
                    while (i < b.length && b[i] == ' ') i++;
                }
                f.draw(g, b, s0, e, W - 7, y, C[P_INK]);
                y += f.h + 3;
            }
            y += 8;
        }
        g.setClip(0, 0, W, H);
        // helpMax is the content height minus the visible band; DOWN stops scrolling once helpTop
        // + 20 reaches it.
        helpMax = y + helpTop - (H - 2 * barH());
        softBar(g, null, "חזרה", null);
    }

    /* ---- no data screen ---- */
    void paintNoData(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        g.setColor(C[P_BAR]);
        g.fillRect(0, 0, W, 8);
        if (splash != null) g.drawImage(splash, W / 2, 14, Graphics.TOP | Graphics.HCENTER);
        text(g, rfb, C[P_HEAD], "אוצריא", W / 2, 106, Graphics.TOP | Graphics.HCENTER);
        ornament(g, 106 + rfb.h + 6);
        msg(g, "קובץ הנתונים otzaria.dat לא נמצא. העתיקו אותו לשורש "
            + "כרטיס הזיכרון או לתיקייה Otzaria, ופתחו שוב. אפשר גם "
            + "לבחור את הקובץ ידנית.", 106 + rfb.h + 16);
        // The open error from openData is preferred; otherwise FileSrc.diag, when set, is shown
        // after its label.
        String d = dataErr.length() > 0 ? dataErr :
            FileSrc.diag.length() > 0 ? cat("נבדקו: ", FileSrc.diag) : "";
        if (d.length() > 0)
            text(g, uS, C[P_MUTED], fit(uS, d, W - 12),
                W - 6, H - barH() - uS.h - 4, Graphics.TOP | Graphics.RIGHT);
        softBar(g, "בחר קובץ", "יציאה", null);
    }

    /* ---- file picker ---- */
    void openPicker() {
        //restartable from the guidance and settings screens: state reset
        pickDir = "";
        pickMsg = "";
        loadPick();
        mode = PICK;
    }

    /** Lists the file system roots when pickDir is empty, else the
        subfolders and .dat files of pickDir. */
    void loadPick() {
        // A fresh Vector is built on every load, with selection and scroll reset to the top.
        pickNames = new Vector();
        pickSel = 0;
        pickTop = 0;
        try {
            Vector v = pickDir.length() == 0 ? FileSrc.roots()
                : FileSrc.list(cat("file:///", pickDir));
            // If no roots are reported, one fixed root entry is listed so the picker is never
            // empty at the top.
            if (pickDir.length() == 0 && v.size() == 0) v.addElement("E:/");
            // ".." is added only inside a folder, as the way back up.
            if (pickDir.length() > 0) pickNames.addElement("..");
            for (int i = 0; i < v.size(); i++) {
                String s = (String) v.elementAt(i);
                String lo = s.toLowerCase();
                // Only folders (names ending in '/') and .dat files, matched case-insensitively,
                // are kept.
                if (s.endsWith("/") || lo.endsWith(".dat"))
                    pickNames.addElement(s);
            }
            //highlight the canonical file if it is listed
            for (int i = 0; i < pickNames.size(); i++)
                if (((String) pickNames.elementAt(i)).toLowerCase()
                        .equals("otzaria.dat")) pickSel = i;
        } catch (Throwable e) { pickMsg = "התיקייה לא נקראה"; }
    }

    void paintPick(Graphics g) {
        g.setColor(C[P_PAPER]);
        g.fillRect(0, 0, W, H);
        topBar(g, pickDir.length() == 0 ? "בחירת קובץ הנתונים" : "", null);
        // Inside a folder the path is drawn with drawLtr, centered in the top bar, without its
        // trailing slash.
        if (pickDir.length() > 0) {
            String dir = fit(uB, noSlash(pickDir), W - 20);
            uB.drawLtr(g, dir, (W - textW(uB, dir)) / 2,
                mid(uB, 0, barH()), C[P_INK]);
        }
        int rh = rowH();
        int top = barH(), bot = H - barH();
        int vis = (bot - top) / rh;
        int n = pickNames.size();
        if (n == 0) text(g, uB, C[P_MUTED], pickMsg.length() > 0 ?
            pickMsg : "אין כאן תיקיות או קובצי dat", W / 2, top + 30,
            Graphics.TOP | Graphics.HCENTER);
        if (pickSel < pickTop) pickTop = pickSel;
        if (pickSel >= pickTop + vis) pickTop = pickSel - vis + 1;
        // Unlike the other lists, only full rows are drawn here, so no row can overlap the soft
        // bar.
        for (int i = pickTop; i < n && i < pickTop + vis; i++) {
            int y = top + (i - pickTop) * rh;
            String s = (String) pickNames.elementAt(i);
            boolean dir = s.endsWith("/") || s.equals("..");
            if (i == pickSel) selRow(g, 3, y + 1, W - 6, rh - 2);
            else {
                g.setColor(C[P_BAR]);
                g.fillRect(12, y + rh - 1, W - 24, 1);
            }
            int anchor = 10;
            if (dir) {
                int ay = y + rh / 2;
                g.setColor(C[P_HEAD]);
                g.fillTriangle(anchor + 6, ay - 5, anchor + 6, ay + 5,
                    anchor, ay); //points left ("enters")
                anchor += 12;
            }
            Fnt f = dir ? uB : uR;
            text(g, f, dir ? C[P_HEAD] : C[P_INK],
                fit(f, noSlash(s), W - 24 - anchor), W - 12,
                mid(f, y, rh), Graphics.TOP | Graphics.RIGHT);
        }
        softBar(g, "פתח", "חזרה", null);
    }

    static String noSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    void keyPick(int k) {
        int n = pickNames.size();
        if (k == UP && n > 0) pickSel = (pickSel + n - 1) % n;
        else if (k == DOWN && n > 0) pickSel = (pickSel + 1) % n;
        else if (k == SOFT_R) {
            // Back climbs one folder; at the root it returns to the screen that opened the picker.
            if (pickDir.length() > 0) { pickUp(); loadPick(); }
            else mode = pickBack == SET ? SET : dat == null ? NODATA : HOME;
            // Home rows depend on dat, so they are rebuilt whenever back lands on HOME.
            if (mode == HOME) buildHome();
        } else if ((k == FIRE || k == SOFT_L) && n > 0) {
            String s = (String) pickNames.elementAt(pickSel);
            if (s.equals("..")) { pickUp(); loadPick(); }
            else if (s.endsWith("/")) {
                // From the root, the chosen entry becomes the first path segment; deeper, it is
                // appended to pickDir.
                pickDir = pickDir.length() == 0 ? s : cat(pickDir, s);
                loadPick();
            } else pickFile(cat("file:///", cat(pickDir, s)));
        }
    }

    /* "Games/" -> "" ; "Game/Otzaria/" -> "Game/" ; keeps the device root */
    void pickUp() {
        int e = pickDir.length() - 1;
        // For "Game/Otzaria/", e is 12 and lastIndexOf('/', 11) is 4, giving "Game/". A path whose
        // only '/' is its last character clears to the root list.
        int cut = e > 0 ? pickDir.lastIndexOf('/', e - 1) : -1;
        pickDir = cut < 0 || pickDir.indexOf('/') == e ? "" :
            pickDir.substring(0, cut + 1);
    }

    void pickFile(String url) {
        // The new Dat is built before the old one is closed, so an unreadable file leaves the
        // current data open.
        try {
            FileSrc fs = new FileSrc(url);
            Dat d = new Dat(fs, url.substring(0, url.length() - 4), false);
            closeData();
            dat = d;
            dataUrl = url;
            dataWhere = url;
            dataSize = fs.size();
            // The saved resume position belongs to the previous file, so it is cleared before the
            // prefs are saved.
            lastBookId = -1;
            savePrefs();
            mode = HOME;
            buildHome();
            homeSel = 0;
        } catch (Throwable e) {
            // A failure shows the message as an error screen and keeps the picker mode underneath.
            pickMsg = "הקובץ אינו קובץ נתונים של אוצריא";
            err = pickMsg;
        }
    }

    /* ---- search ---- */
    void openSearch() {
        // sMode 0 marks the shared form as a title search for commandAction.
        sMode = 0;
        sForm = new Form("חיפוש ספר");
        sField = new TextField("שם הספר או ראשי תיבות", sText, 40, 0);
        sForm.append(sField);
        if (cmdFind == null) {
            cmdFind = new Command("חפש", Command.OK, 1);
            cmdCancel = new Command("ביטול", Command.CANCEL, 2);
        }
        sForm.addCommand(cmdFind);
        sForm.addCommand(cmdCancel);
        sForm.setCommandListener(this);
        Display.getDisplay(app).setCurrent(sForm);
    }

    public void commandAction(Command c, Displayable d) {
        // Ignores commands from any other displayable.
        if (d != sForm) return;
        // For in-book search the canvas comes back first, and the search starts only on the find
        // command.
        if (sMode == 1) {
            Display.getDisplay(app).setCurrent(this);
            if (c == cmdFind) { bsText = sField.getString(); startBookSearch(); }
            repaint();
            return;
        }
        if (c == cmdFind) {
            sText = sField.getString();
            try {
                int[] hits = dat.find(sText);
                // Hits are capped at 100 items, and results makes paintList show category paths
                // and listBack go home.
                int cr = hits.length < 100 ? hits.length : 100;
                items = new int[cr];
                // Hits are stored as books (BOOK_BASE + index), as in listLevel.
                for (int i = 0; i < cr; i++) items[i] = BOOK_BASE + hits[i];
                itemN = cr;
                listSel = 0;
                listTop = 0;
                results = true;
                listTitle = cat("תוצאות: ", sText);
                mode = LIST;
            } catch (Throwable e) { err = "החיפוש נכשל"; }
        }
        Display.getDisplay(app).setCurrent(this);
        repaint();
    }

    /* ---- keys ---- */
    /* soft keys and fire by key code first, then game actions, then digits */
    int action(int code) {
        // These fixed codes are checked before getGameAction, so they always become soft keys or
        // fire and never arrows.
        if (code == -6 || code == -21 || code == 21) return SOFT_L;
        if (code == -7 || code == -22 || code == 22) return SOFT_R;
        if (code == -5 || code == -20) return FIRE;
        switch (getGameAction(code)) {
        case Canvas.UP: return UP;
        case Canvas.DOWN: return DOWN;
        case Canvas.LEFT: return LEFT;
        case Canvas.RIGHT: return RIGHT;
        case Canvas.FIRE: return FIRE;
        }
        /* keypad digits as arrows when no game action is mapped */
        if (code == Canvas.KEY_NUM2) return UP;
        if (code == Canvas.KEY_NUM8) return DOWN;
        if (code == Canvas.KEY_NUM4) return LEFT;
        if (code == Canvas.KEY_NUM6) return RIGHT;
        if (code == Canvas.KEY_NUM5) return FIRE;
        return 0;
    }

    /** Any crash in a key handler degrades to an error screen instead
        of ending the process. */
    public void keyPressed(int key) {
        try { keyPressed0(key); }
        catch (Throwable e) {
            // paintRead needs a chunk, so the reading state is dropped and READ falls back to
            // HOME.
            err = e instanceof OutOfMemoryError ? "אין מספיק זיכרון" : "שגיאה";
            sec = null;
            lineN = 0;
            menuOpen = false;
            if (mode == READ) mode = HOME;
            System.gc();
            repaint();
        }
    }

    void keyPressed0(int key) {
        // Any key skips the rest of the splash delay.
        if (mode == SPLASH) { mode = dat == null ? NODATA : HOME; repaint(); return; }
        if (err != null) { //right soft key or fire leaves the error view
            // While an error is shown, all other keys are ignored.
            int a0 = action(key);
            if (a0 == SOFT_R || a0 == FIRE) {
                err = null;
                // Without data there is nothing to return to but the picker, so leaving any other
                // error quits.
                if (dat == null && mode != PICK) app.quit();
            }
            repaint();
            return;
        }
        int k = action(key);
        switch (mode) {
        case LIST: keyList(k); break;
        case TREE: keyTree(k); break;
        case READ: keyRead(k, key); break;
        case SET: keySet(k); break;
        case HELPM:
            // Help scrolls 20px per press, never above 0 and never to helpMax or beyond.
            if (k == UP) helpTop = helpTop > 20 ? helpTop - 20 : 0;
            else if (k == DOWN) helpTop = helpTop + 20 < helpMax
                ? helpTop + 20 : helpTop;
            else if (k == SOFT_R || k == FIRE) { mode = HOME; buildHome(); }
            break;
        case PICK: keyPick(k); break;
        case NODATA:
            if (k == SOFT_R) app.quit();
            else if (k == FIRE || k == SOFT_L) {
                pickBack = NODATA;
                openPicker();
            }
            break;
        case BSRCH: //right soft key cancels back to reading
            // Cancelling marks the search for searchDone to ignore and returns to reading.
            if (k == SOFT_R && fnd != null) { fnd.cancel = true; mode = READ; }
            break;
        case BRES: keyBRes(k); break;
        default: keyHome(k); break;
        }
        repaint();
    }

    void keyHome(int k) {
        // UP and DOWN wrap around the home rows.
        if (k == UP) homeSel = (homeSel + rowN - 1) % rowN;
        else if (k == DOWN) homeSel = (homeSel + 1) % rowN;
        else if (k == SOFT_R) { savePrefs(); app.quit(); } //exit, not "clear"
        else if (k == FIRE || k == SOFT_L) {
            int rc = rows[homeSel];
            if (rc == R_RESUME) resume();
            else if (rc == R_CATS) openLibrary();
            else if (rc == R_SEARCH) openSearch();
            else if (rc == R_SET) { setSel = 0; mode = SET; }
            else if (rc == R_HELP) openHelp(false);
            else if (rc == R_ABOUT) openHelp(true);
        }
    }

    void resume() {
        // If the saved book no longer exists this does nothing, and on an open failure err is set.
        int idx = dat.bookIdx(lastBookId);
        if (idx < 0) return;
        try { bk = dat.open(idx); }
        catch (Throwable e) { err = "הספר לא נקרא"; return; }
        // fromHome makes back from the book's tree return home rather than to the category list.
        fromHome = true;
        parent = -1;
        depth = 0;
        // The root toc level is prepared for bk before openPara switches to reading at the saved
        // paragraph and offset.
        listLevelToc();
        openPara(bk, lastPara, lastOff);
    }
}
