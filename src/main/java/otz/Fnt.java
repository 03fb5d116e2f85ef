package otz;

import javax.microedition.lcdui.Graphics;

/** A face: draws text right to left from a right edge. */
abstract class Fnt {

    int h; //line height
    int space; //advance of ' '
    int st = 1; //face state; only Mx has more than one

    static final String MIRROR = "()[]{}<>";

    /** Advance of one char. */
    abstract int cw(char c);

    /** Draws one char with its left edge at x. */
    abstract void dc(Graphics g, char c, int x, int y, int col);

    int width(char[] b, int s, int e) {
        int w = 0;
        for (int i = s; i < e; i++) w += cw(b[i]);
        return w;
    }

    void draw(Graphics g, char[] b, int s, int e, int right, int y, int col) {
        drawJ(g, b, s, e, right, y, col, 0, 0);
    }

    void drawLtr(Graphics g, String s, int x, int y, int col) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            dc(g, c, x, y, col);
            x += cw(c);
        }
    }

    static boolean ltr(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /* the extra pixels of the k-th space when extra are spread over sp spaces */
    static int gap(char c, int k, int extra, int sp) {
        return c != ' ' || sp == 0 ? 0 : extra / sp + (k < extra % sp ? 1 : 0);
    }

    /** Like draw, spreading extra pixels over the line's sp spaces. A run of digits and Latin
        letters, with the ASCII marks between them and a '%' that ends a number, keeps its
        left-to-right order; brackets are mirrored in the right-to-left parts. */
    void drawJ(Graphics g, char[] b, int s, int e, int right, int y, int col,
            int extra, int sp) {
        int x = right, k = 0; //k counts the spaces passed
        for (int i = s; i < e;) {
            int j = i;
            if (ltr(b[i]))
                for (int m = i; m < e && b[m] < 0x80; m++)
                    if (ltr(b[m]) || b[m] == '%' && b[m - 1] >= '0' && b[m - 1] <= '9') j = m + 1;
            if (j == i) { //one right-to-left char
                char c = b[i++];
                x -= cw(c) + gap(c, k, extra, sp);
                if (c == ' ') k++;
                int mi = MIRROR.indexOf(c);
                dc(g, mi < 0 ? c : MIRROR.charAt(mi ^ 1), x, y, col);
                continue;
            }
            // A left-to-right run is measured first, then drawn from its left edge with the
            // state and the space count it started with.
            int st0 = st, k0 = k;
            for (int m = i; m < j; m++) {
                x -= cw(b[m]) + gap(b[m], k, extra, sp);
                if (b[m] == ' ') k++;
            }
            st = st0;
            k = k0;
            for (int lx = x; i < j; i++) {
                dc(g, b[i], lx, y, col);
                lx += cw(b[i]) + gap(b[i], k, extra, sp);
                if (b[i] == ' ') k++;
            }
        }
    }
}
