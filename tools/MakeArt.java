import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Writes the app's art as blank, transparent placeholders: the logo, the splash and the six
 * home icons. Run: java tools/MakeArt.java src/main/resources
 */
public class MakeArt {

    public static void main(String[] a) throws Exception {
        new File(a[0], "i").mkdirs();
        png(a[0], "logo.png", 44);
        png(a[0], "splash.png", 90);
        for (int i = 0; i < 6; i++) png(a[0], "i/" + i + ".png", 20);
    }

    static void png(String dir, String name, int size) throws Exception {
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(im, "png", new File(dir, name));
    }
}
