import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the app's font files from DejaVu Sans (Debian's fonts-dejavu-core), anti-aliased.
 * Run: java tools/MakeFonts.java src/main/resources/f
 * File (big-endian): u8 height, u8 space advance, u16 glyph count; per glyph in rising char
 * order u16 char, u8 width; then each glyph's width x height alpha bytes, row by row.
 */
public class MakeFonts {

    static final String DIR = "/usr/share/fonts/truetype/dejavu/";

    /* name, bold, point size, line height */
    static final Object[][] FILES = {
        { "ur", false, 12, 15 }, { "ub", true, 12, 15 }, { "us", false, 10, 13 },
        { "t0", false, 12, 15 }, { "t1", false, 14, 18 }, { "t2", false, 17, 21 },
        { "b0", true, 12, 15 }, { "b1", true, 14, 18 }, { "b2", true, 17, 21 },
    };

    public static void main(String[] a) throws Exception {
        StringBuilder cs = new StringBuilder();
        for (char c = 0x20; c <= 0x7E; c++) cs.append(c);
        cs.append('\u05BE');
        for (char c = '\u05D0'; c <= '\u05EA'; c++) cs.append(c);
        cs.append("\u05F3\u05F4\u2013\u2014\u2026\u2039\u203A");
        File out = new File(a[0]);
        out.mkdirs();
        for (Object[] f : FILES) {
            String file = DIR + ((Boolean) f[1] ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf");
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File(file))
                .deriveFont((float) (Integer) f[2]);
            try (FileOutputStream o = new FileOutputStream(new File(out, (String) f[0]))) {
                o.write(make(font, (Integer) f[3], cs.toString()));
            }
        }
    }

    static byte[] make(Font font, int h, String cs) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // The baseline sits where the font's ascent and descent share the line height.
        int base = Math.round(h * fm.getAscent() / (float) (fm.getAscent() + fm.getDescent()));
        ByteArrayOutputStream head = new ByteArrayOutputStream(), alpha = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(head);
        d.writeByte(h);
        d.writeByte(fm.charWidth(' '));
        d.writeShort(cs.length());
        for (char c : cs.toCharArray()) {
            int w = fm.charWidth(c);
            d.writeShort(c);
            d.writeByte(w);
            if (w == 0) continue;
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, base);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) alpha.write(im.getRaster().getSample(x, y, 0));
        }
        head.write(alpha.toByteArray());
        return head.toByteArray();
    }
}
