package otz;

import javax.microedition.lcdui.Graphics;

/** The mixed reading face: chars 1, 2, 3 switch st to base, bold and small, and have no width. */
class Mx extends Fnt {

    CFont base, bold, small;

    Mx(CFont base, CFont bold, CFont small) {
        this.base = base;
        this.bold = bold;
        this.small = small;
        h = base.h;
        space = base.sp;
    }

    CFont face(int s) { return s == 2 ? bold : s == 3 ? small : base; }

    int spOf(int s) { return face(s).sp; }

    int cw(char c) {
        if (c < 4) { st = c; return 0; }
        return face(st).cw(c);
    }

    void dc(Graphics g, char c, int x, int y, int col) {
        if (c < 4) st = c;
        // A shorter face stands on the line's bottom.
        else face(st).dc(g, c, x, y + h - face(st).h, col);
    }
}
