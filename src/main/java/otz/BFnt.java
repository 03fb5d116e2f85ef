package otz;

import javax.microedition.lcdui.Graphics;

/** A Fnt over one BFont; chars it lacks come from alt when alt is not null. */
class BFnt extends Fnt {

    BFont f;
    Fnt alt;

    BFnt(BFont f, Fnt alt) {
        this.f = f;
        this.alt = alt;
        h = f.h;
        space = f.sp;
    }

    int cw(char c) {
        return alt != null && f.idx(c) < 0 ? alt.cw(c) : f.cw(c);
    }

    void dc(Graphics g, char c, int x, int y, int col) {
        if (alt != null && f.idx(c) < 0) alt.dc(g, c, x, y, col);
        else f.dc(g, c, x, y, col);
    }
}
