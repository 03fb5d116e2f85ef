package otz;

import java.io.DataInputStream;
import java.io.IOException;

/** A book's contents: its headings, in order. */
class Toc {

    int n;
    int[] lvl, para; //level (1 = top), book-wide paragraph
    boolean[] node; //the next entry is deeper
    String[] txt;

    Toc(DataInputStream in) throws IOException {
        n = in.readUnsignedShort();
        lvl = new int[n];
        para = new int[n];
        node = new boolean[n];
        txt = new String[n];
        for (int i = 0; i < n; i++) {
            lvl[i] = in.readUnsignedByte();
            para[i] = in.readInt();
            txt[i] = in.readUTF();
        }
        for (int i = 0; i + 1 < n; i++) node[i] = lvl[i + 1] > lvl[i];
    }

    String text(int i) { return txt[i]; }

    /** The last entry whose paragraph is at or before p, -1 before the first. */
    int entryAt(int p) {
        int e = -1;
        for (int i = 0; i < n && para[i] <= p; i++) e = i;
        return e;
    }

    /** The next (dir 1) or previous (dir -1) entry without children from the one at p, -1 when
        there is none. */
    int stepLeaf(int p, int dir) {
        for (int i = entryAt(p) + dir; i >= 0 && i < n; i += dir) if (!node[i]) return i;
        return -1;
    }
}
