package otz;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** One font file: glyph alpha masks, tinted into one strip image per colour. */
class BFont {

    int h, sp;
    char[] cs; //chars, rising
    int[] w, x, at; //width, x in the strip, offset of the alpha bytes in d
    byte[] d;
    int tw; //strip width
    int[] cols; //cached colours
    Image[] img; //their strips
    int next; //the cache slot to fill next

    /* file: u8 height, u8 space, u16 count; per glyph u16 char, u8 width; then the alpha bytes
       of each glyph, row by row */
    BFont(byte[] file, int n) {
        d = file;
        h = d[0] & 255;
        sp = d[1] & 255;
        int c = ((d[2] & 255) << 8) | (d[3] & 255);
        cs = new char[c];
        w = new int[c];
        x = new int[c];
        at = new int[c];
        int a = 4 + 3 * c;
        for (int i = 0; i < c; i++) {
            int p = 4 + 3 * i;
            cs[i] = (char) (((d[p] & 255) << 8) | (d[p + 1] & 255));
            w[i] = d[p + 2] & 255;
            x[i] = tw;
            at[i] = a;
            tw += w[i];
            a += w[i] * h;
        }
        cols = new int[n];
        img = new Image[n];
    }

    /** The glyph index of c, -1 when the font lacks it. */
    int idx(char c) {
        int lo = 0, hi = cs.length - 1;
        while (lo <= hi) {
            int m = (lo + hi) >> 1;
            if (cs[m] < c) lo = m + 1;
            else if (cs[m] > c) hi = m - 1;
            else return m;
        }
        return -1;
    }

    int cw(char c) {
        int i = idx(c);
        return i < 0 ? 0 : w[i];
    }

    void dc(Graphics g, char c, int x0, int y, int col) {
        int i = idx(c);
        if (i < 0 || w[i] == 0) return;
        g.drawRegion(strip(col & 0xFFFFFF), x[i], 0, w[i], h, Sprite.TRANS_NONE, x0, y,
            Graphics.TOP | Graphics.LEFT);
    }

    Image strip(int col) {
        for (int i = 0; i < img.length; i++)
            if (img[i] != null && cols[i] == col) return img[i];
        int[] p = new int[tw * h];
        for (int i = 0; i < cs.length; i++)
            for (int r = 0; r < h; r++)
                for (int q = 0; q < w[i]; q++)
                    p[r * tw + x[i] + q] = ((d[at[i] + r * w[i] + q] & 255) << 24) | col;
        // The oldest colour makes room once all n slots are taken.
        Image m = Image.createRGBImage(p, tw, h, true);
        cols[next] = col;
        img[next] = m;
        next = (next + 1) % img.length;
        return m;
    }

    /** Drops the cached glyph images. */
    void flush() {
        img = new Image[img.length];
        next = 0;
    }
}
