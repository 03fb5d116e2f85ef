/*
 * Serves the data file from an in-memory copy of a jar resource; each open is a fresh stream over
 * the same array, starting at the given offset.
 */
package otz;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The built-in copy of the data, a jar resource. */
class JarSrc implements Src {

    byte[] b;

    JarSrc(String path) throws IOException {
        b = Io.read(path);
        if (b == null) throw new IOException(path);
    }

    public InputStream open(int off) {
        return new ByteArrayInputStream(b, off, b.length - off);
    }

    public int size() { return b.length; }

    public void close() {}
}
