package otz;

/** Search in one book, on a thread of its own: the paragraphs that hold every word. */
class Find implements Runnable {

    static final int MAX = 100;

    Ui ui;
    Book b;
    byte[][] words; //folded, in the data's byte code
    int chunk; //the chunk being scanned
    int n; //hits
    int[] para = new int[MAX], off = new int[MAX]; //book-wide paragraph, first word's offset in it
    String[] txt = new String[MAX]; //the paragraph from a few chars before the first word
    boolean more, failed;
    volatile boolean cancel;

    Find(Ui ui, Book b, byte[][] words) {
        this.ui = ui;
        this.b = b;
        this.words = words;
    }

    public void run() {
        try {
            for (int c = 0; c < b.nch && !cancel && !more; c++) {
                chunk = c;
                Sec s = ui.dat.chunk(b, c);
                for (int p = 0; p < s.n; p++) {
                    int o = hit(s, p);
                    if (o < 0) continue;
                    if (n == MAX) { more = true; break; }
                    para[n] = b.first[c] + p;
                    off[n] = o - s.ps[p];
                    txt[n++] = text(s, p, o);
                }
                ui.repaint();
            }
        } catch (Throwable e) { failed = true; }
        ui.searchDone(this);
    }

    /* where the first word is in paragraph p when it holds every word, else -1 */
    int hit(Sec s, int p) {
        int first = -1;
        for (int w = words.length - 1; w >= 0; w--) {
            first = at(s, p, words[w]);
            if (first < 0) return -1;
        }
        return first;
    }

    /* the first place of word w in paragraph p, folded, -1 if none */
    static int at(Sec s, int p, byte[] w) {
        for (int i = s.ps[p]; i + w.length <= s.pe[p]; i++) {
            int j = 0;
            while (j < w.length && Dat.code(Dat.fold(s.buf[i + j])) == (w[j] & 255)) j++;
            if (j == w.length) return i;
        }
        return -1;
    }

    /* paragraph p from the word start a few chars before o, face bytes dropped */
    static String text(Sec s, int p, int o) {
        int a = o - 12 < s.ps[p] ? s.ps[p] : o - 12;
        while (a > s.ps[p] && a < o && s.buf[a - 1] != ' ') a++;
        StringBuffer t = new StringBuffer();
        for (int i = a; i < s.pe[p]; i++) if (s.buf[i] > 3) t.append(s.buf[i]);
        return t.toString();
    }
}
