package otz;

import java.io.IOException;
import java.io.InputStream;

/** Where the data file's bytes come from: a file on the card or the jar. */
interface Src {

    /** A stream of the bytes from offset off on. */
    InputStream open(int off) throws IOException;

    int size() throws IOException;

    void close();
}
