package otz;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/** The data file: its catalogue of categories and books, and the reading of their text. */
class Dat {

    Src src;
    int nCats, nBooks;
    int[] cPar, cFirst, cCount; //per category: parent (-1 top), first book, book count
    String[] cTitle;
    int[] bId, bCat, bOff; //per book: id, category, offset of its index
    String[] bTitle;

    static final String QUOTES = "'\"\u05F3\u05F4";

    /** Reads the catalogue; base and jar say where the data came from, and this format needs
        nothing built on them. */
    Dat(Src src, String base, boolean jar) throws IOException {
        this.src = src;
        DataInputStream in = new DataInputStream(src.open(0));
        try {
            byte[] m = new byte[4];
            in.readFully(m);
            if (!"OTZ1".equals(new String(m))) throw new IOException("not a data file");
            nCats = in.readUnsignedShort();
            cPar = new int[nCats];
            cFirst = new int[nCats];
            cCount = new int[nCats];
            cTitle = new String[nCats];
            for (int i = 0; i < nCats; i++) {
                cPar[i] = in.readShort();
                cFirst[i] = in.readUnsignedShort();
                cCount[i] = in.readUnsignedShort();
                cTitle[i] = in.readUTF();
            }
            nBooks = in.readUnsignedShort();
            bId = new int[nBooks];
            bCat = new int[nBooks];
            bOff = new int[nBooks];
            bTitle = new String[nBooks];
            for (int i = 0; i < nBooks; i++) {
                bId[i] = in.readUnsignedShort();
                bCat[i] = in.readUnsignedShort();
                bOff[i] = in.readInt();
                bTitle[i] = in.readUTF();
            }
        } finally { in.close(); }
    }

    void close() { src.close(); }

    int bookId(int idx) { return bId[idx]; }

    /** The index of the book with this id, -1 if none. */
    int bookIdx(int id) {
        for (int i = 0; i < nBooks; i++) if (bId[i] == id) return i;
        return -1;
    }

    String bookTitle(int idx) { return bTitle[idx]; }

    int bookCat(int idx) { return bCat[idx]; }

    /** The categories whose parent is cat (-1 the top), in file order. */
    int[] subCats(int cat) {
        int k = 0;
        for (int i = 0; i < nCats; i++) if (cPar[i] == cat) k++;
        int[] r = new int[k];
        k = 0;
        for (int i = 0; i < nCats; i++) if (cPar[i] == cat) r[k++] = i;
        return r;
    }

    String catTitle(int cat) { return cTitle[cat]; }

    int catCount(int cat) { return cCount[cat]; }

    int catFirst(int cat) { return cFirst[cat]; }

    /** The titles from the top down, joined by " / ". */
    String catPath(int cat) {
        String s = cTitle[cat];
        for (int c = cPar[cat]; c >= 0; c = cPar[c]) s = cTitle[c] + " / " + s;
        return s;
    }

    Book open(int idx) throws IOException {
        DataInputStream in = new DataInputStream(src.open(bOff[idx]));
        try { return new Book(idx, bTitle[idx], in); } finally { in.close(); }
    }

    Sec chunk(Book b, int c) throws IOException {
        byte[] d = new byte[b.len[c]];
        DataInputStream in = new DataInputStream(src.open(b.off[c]));
        try { in.readFully(d); } finally { in.close(); }
        return new Sec(d);
    }

    /** The books whose title holds the query, or whose acronym it is; quote marks are ignored,
        and a query with no letters finds nothing. */
    int[] find(String q) {
        String k = key(q, QUOTES).trim(), a = key(q, QUOTES + " ");
        boolean letters = false;
        for (int i = 0; i < a.length(); i++) {
            char c = a.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= '\u05D0' && c <= '\u05EA') letters = true;
        }
        int[] r = new int[letters ? nBooks : 0];
        int n = 0;
        for (int i = 0; i < r.length; i++) {
            String t = key(bTitle[i], QUOTES);
            if (t.indexOf(k) >= 0 || acro(t, 0, a, 0)) r[n++] = i;
        }
        int[] out = new int[n];
        System.arraycopy(r, 0, out, 0, n);
        return out;
    }

    /* s folded, less the chars in drop */
    static String key(String s, String drop) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
            if (drop.indexOf(s.charAt(i)) < 0) b.append(fold(s.charAt(i)));
        return b.toString();
    }

    /* q from j on is made of leading parts of the words of t, one a word, from position i on */
    static boolean acro(String t, int i, String q, int j) {
        if (j == q.length()) return true;
        int e = t.indexOf(' ', i);
        if (e < 0) e = t.length();
        for (int m = i; m < e && j + m - i < q.length() && t.charAt(m) == q.charAt(j + m - i);) {
            m++;
            if (acro(t, e + 1, q, j + m - i)) return true;
        }
        return false;
    }

    /** The folded words of a search, in the data's byte code; none for blank text. */
    static byte[][] words(String s) {
        Vector v = new Vector();
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ' ';
            int b = code(fold(c));
            if (c == ' ') {
                if (w.size() > 0) v.addElement(w.toByteArray());
                w.reset();
            } else if (b > 0) w.write(b);
        }
        byte[][] r = new byte[v.size()][];
        v.copyInto(r);
        return r;
    }

    /** The data's byte of c, -1 when the code has none. */
    static int code(char c) {
        return c < 0x80 ? c : c >= 0x580 && c < 0x600 ? c - 0x500 : -1;
    }

    /** Final letters to their plain forms, A-Z to a-z. */
    static char fold(char c) {
        int i = "\u05DA\u05DD\u05DF\u05E3\u05E5".indexOf(c);
        if (i >= 0) return "\u05DB\u05DE\u05E0\u05E4\u05E6".charAt(i);
        return c >= 'A' && c <= 'Z' ? (char) (c + 32) : c;
    }
}
