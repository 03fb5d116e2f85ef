import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the data file from a library folder: folders are categories, *.txt files are books
 * named by the file, both in name order; a line is a paragraph, <h1>..<h3> lines are headings
 * and contents entries, <b>..</b> and <small>..</small> switch the face.
 * Run: java tools/MakeDat.java books src/main/resources/otzaria.dat
 */
public class MakeDat {

    static final int CHUNK = 1536; //about 1.5 KB of text a chunk

    static ByteArrayOutputStream cats = new ByteArrayOutputStream();
    static DataOutputStream catOut = new DataOutputStream(cats);
    static int nCats;
    static List<File> books = new ArrayList<>();
    static List<Integer> bookCat = new ArrayList<>();

    public static void main(String[] a) throws IOException {
        walk(new File(a[0]), -1);
        // The body is laid out after a header of known size: the header is written once to
        // measure it, then again with the offsets.
        byte[] head = header(new int[books.size()]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] index = new int[books.size()];
        for (int i = 0; i < books.size(); i++)
            index[i] = book(books.get(i), body, head.length);
        try (FileOutputStream o = new FileOutputStream(a[1])) {
            o.write(header(index));
            o.write(body.toByteArray());
        }
    }

    /* a category for each folder below dir: its books, then its subfolders; parents first */
    static void walk(File dir, int parent) throws IOException {
        File[] fs = dir.listFiles(File::isDirectory);
        Arrays.sort(fs);
        for (File f : fs) {
            File[] txt = f.listFiles((d, n) -> n.endsWith(".txt"));
            Arrays.sort(txt);
            int id = nCats++;
            catOut.writeShort(parent);
            catOut.writeShort(books.size());
            catOut.writeShort(txt.length);
            catOut.writeUTF(f.getName());
            for (File t : txt) {
                books.add(t);
                bookCat.add(id);
            }
            walk(f, id);
        }
    }

    static byte[] header(int[] index) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("OTZ1");
        d.writeShort(nCats);
        d.write(cats.toByteArray());
        d.writeShort(books.size());
        for (int i = 0; i < books.size(); i++) {
            String n = books.get(i).getName();
            d.writeShort(i + 1);
            d.writeShort(bookCat.get(i));
            d.writeInt(index[i]);
            d.writeUTF(n.substring(0, n.length() - 4));
        }
        return b.toByteArray();
    }

    /* writes a book's chunks, then its index, to body; returns the index's offset */
    static int book(File f, ByteArrayOutputStream body, int base) throws IOException {
        ByteArrayOutputStream toc = new ByteArrayOutputStream(), chunks = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(toc), c = new DataOutputStream(chunks);
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        int paras = 0, entries = 0, nch = 0, first = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int st = 0;
            if (line.matches("<h[1-3]>.*</h[1-3]>")) {
                st = line.charAt(2) - '0';
                line = line.substring(4, line.length() - 5);
                t.writeByte(st);
                t.writeInt(paras);
                t.writeUTF(line);
                entries++;
            }
            byte[] p = para(st, line);
            if (cur.size() > 0 && cur.size() + p.length > CHUNK) {
                nch++;
                first = chunk(c, cur, first, paras, body, base);
            }
            cur.write(p);
            paras++;
        }
        if (cur.size() > 0) {
            nch++;
            chunk(c, cur, first, paras, body, base);
        }
        int at = base + body.size();
        DataOutputStream d = new DataOutputStream(body);
        d.writeInt(paras);
        d.writeShort(entries);
        d.write(toc.toByteArray());
        d.writeShort(nch);
        d.write(chunks.toByteArray());
        return at;
    }

    /* moves the chunk in cur to body and its entry to c; returns the next chunk's first para */
    static int chunk(DataOutputStream c, ByteArrayOutputStream cur, int first, int next,
            ByteArrayOutputStream body, int base) throws IOException {
        c.writeInt(first);
        c.writeInt(base + body.size());
        c.writeInt(cur.size());
        cur.writeTo(body);
        cur.reset();
        return next;
    }

    /* a paragraph: its style byte, its text in the data's code, byte 10 */
    static byte[] para(int st, String s) {
        s = s.replace("<b>", "\u0002").replace("</b>", "\u0001")
            .replace("<small>", "\u0003").replace("</small>", "\u0001");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(st);
        for (char ch : s.toCharArray()) {
            if (ch >= 1 && ch <= 3 || ch >= 0x20 && ch < 0x80) b.write(ch);
            else if (ch >= 0x580 && ch < 0x600) b.write(ch - 0x500);
        }
        b.write(10);
        return b.toByteArray();
    }
}
