package djbo.hlpt;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PFactoryTest {

    private static BufferedImage fill(boolean cyclic) {
        BufferedImage image = new BufferedImage(200, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(PFactory.createLinearPaint(20f, 0f, Color.white, 60f, 0f, Color.black, cyclic));
        g.fillRect(0, 0, 200, 1);
        g.dispose();
        return image;
    }

    private static int grey(BufferedImage image, int x) {
        return image.getRGB(x, 0) & 0xff;
    }

    @Test
    public void linearPaintHasItsEndColoursAtItsEndPoints() {
        BufferedImage plain = fill(false);
        assertEquals(255, grey(plain, 20), 2);
        assertEquals(0, grey(plain, 60), 2);
        assertEquals(128, grey(plain, 40), 4);
        // the end colours continue beyond the end points
        assertEquals(255, grey(plain, 5), 2);
        assertEquals(0, grey(plain, 150), 2);
        // cyclic: back and forth, white again one length beyond the black end
        BufferedImage cyclic = fill(true);
        assertEquals(0, grey(cyclic, 60), 2);
        assertEquals(255, grey(cyclic, 100), 2);
        assertEquals(0, grey(cyclic, 140), 2);
    }
}
