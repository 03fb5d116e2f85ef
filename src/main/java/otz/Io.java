/*
 * Reads a whole jar resource into memory through a 4096-byte buffer, for JarSrc and any other
 * caller.
 */
package otz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Jar resources. */
class Io {

    /** The whole resource as bytes, null when there is none. */
    static byte[] read(String name) {
        InputStream in = Io.class.getResourceAsStream(name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int k; (k = in.read(b)) > 0;) o.write(b, 0, k);
            return o.toByteArray();
        } catch (IOException e) {
            // A failed read gives null, the same as a missing resource, so callers test only for
            // null.
            return null;
        } finally {
            try { in.close(); } catch (IOException e) {}
        }
    }
}
