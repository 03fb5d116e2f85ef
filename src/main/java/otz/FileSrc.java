package otz;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** A data file on the memory card, through JSR-75. */
class FileSrc implements Src {

    /** The places the last find checked, for the no-data screen. */
    static String diag = "";

    String url;

    FileSrc(String url) throws IOException {
        this.url = url;
        FileConnection c = (FileConnection) Connector.open(url, Connector.READ);
        try {
            if (!c.exists() || c.isDirectory()) throw new IOException(url);
        } finally { c.close(); }
    }

    public InputStream open(int off) throws IOException {
        // A connection of its own for each stream, so a search thread and the reader never
        // share one; closing it leaves its stream open until the stream is closed.
        FileConnection c = (FileConnection) Connector.open(url, Connector.READ);
        InputStream in = c.openInputStream();
        c.close();
        while (off > 0) {
            long k = in.skip(off);
            if (k <= 0) { in.close(); throw new EOFException(); }
            off -= k;
        }
        return in;
    }

    public int size() throws IOException {
        FileConnection c = (FileConnection) Connector.open(url, Connector.READ);
        try { return (int) c.fileSize(); } finally { c.close(); }
    }

    public void close() {}

    /** The first of these that is a file, else null: saved; name in the jar's folder; name at
        each root and in its Otzaria/ folder. */
    static String find(String saved, String name, String jarUrl) {
        Vector v = new Vector();
        if (saved != null) v.addElement(saved);
        if (jarUrl != null && jarUrl.startsWith("file:"))
            v.addElement(jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1) + name);
        Vector r = roots();
        for (int i = 0; i < r.size(); i++) {
            v.addElement("file:///" + r.elementAt(i) + name);
            v.addElement("file:///" + r.elementAt(i) + "Otzaria/" + name);
        }
        StringBuffer d = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            String u = (String) v.elementAt(i);
            if (d.length() > 0) d.append(", ");
            d.append(u.startsWith("file:///") ? u.substring(8) : u);
            diag = d.toString();
            try {
                new FileSrc(u);
                return u;
            } catch (Throwable e) {}
        }
        return null;
    }

    /** The root names, such as "e/". */
    static Vector roots() {
        return vec(FileSystemRegistry.listRoots());
    }

    /** The names in a folder; folders end in '/'. */
    static Vector list(String url) throws IOException {
        FileConnection c = (FileConnection) Connector.open(url, Connector.READ);
        try { return vec(c.list()); } finally { c.close(); }
    }

    static Vector vec(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) v.addElement(e.nextElement());
        return v;
    }
}
