package otz;

import java.io.DataInputStream;
import java.io.IOException;

/** An open book: its index in the data file. */
class Book {

    int idx; //index in the catalogue
    String t;
    Toc toc;
    int nParas, nch;
    int[] first, off, len; //per chunk: book-wide first paragraph, offset and length in the file

    Book(int idx, String t, DataInputStream in) throws IOException {
        this.idx = idx;
        this.t = t;
        nParas = in.readInt();
        toc = new Toc(in);
        nch = in.readUnsignedShort();
        first = new int[nch];
        off = new int[nch];
        len = new int[nch];
        for (int c = 0; c < nch; c++) {
            first[c] = in.readInt();
            off[c] = in.readInt();
            len[c] = in.readInt();
        }
    }

    /** The chunk that holds book-wide paragraph p. */
    int chunkOf(int p) {
        int c = 0;
        while (c + 1 < nch && first[c + 1] <= p) c++;
        return c;
    }

    String title() { return t; }
}
