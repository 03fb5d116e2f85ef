package otz;

/** One chunk of a book: its paragraphs' text and styles. */
class Sec {

    char[] buf;
    int n; //paragraphs
    int[] st, ps, pe; //style (0 text, 1..3 heading level), start and end in buf

    /* bytes: per paragraph a style byte, its text bytes and byte 10 */
    Sec(byte[] d) {
        for (int i = 0; i < d.length; i++) if (d[i] == 10) n++;
        st = new int[n];
        ps = new int[n];
        pe = new int[n];
        buf = new char[d.length];
        int j = 0;
        for (int i = 0, p = 0; p < n; p++) {
            st[p] = d[i++];
            ps[p] = j;
            // Bytes from 0x80 up are the chars U+0580..U+05FF; the others are themselves.
            for (int b; (b = d[i++] & 255) != 10;) buf[j++] = (char) (b < 0x80 ? b : 0x500 + b);
            pe[p] = j;
        }
    }
}
