package djbo.hlpt;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PFactoryTest {

    /**
     * One row 200 wide, with white at x = 20 and black at x = 60, so each x reads one point of the
     * gradient.
     */
    private static BufferedImage fill(boolean cyclic) {
        BufferedImage image = new BufferedImage(200, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(PFactory.createLinearPaint(20f, 0f, Color.white, 60f, 0f, Color.black, cyclic));
        g.fillRect(0, 0, 200, 1);
        g.dispose();
        return image;
    }

    private static int grey(BufferedImage image, int x) {
        // The blue channel; the gradient is grey, so every channel is the same.
        return image.getRGB(x, 0) & 0xff;
    }

    @Test
    public void linearPaintHasItsEndColoursAtItsEndPoints() {
        BufferedImage plain = fill(false);
        assertEquals(255, grey(plain, 20), 2);
        assertEquals(0, grey(plain, 60), 2);
        // x = 40 lies halfway, so about 128, within 4.
        assertEquals(128, grey(plain, 40), 4);
        // the end colours continue beyond the end points
        assertEquals(255, grey(plain, 5), 2);
        assertEquals(0, grey(plain, 150), 2);
        // cyclic: back and forth, white again one length beyond the black end
        BufferedImage cyclic = fill(true);
        assertEquals(0, grey(cyclic, 60), 2);
        // Cyclic with a length of 40: black at 60, white at 100, black again at 140.
        assertEquals(255, grey(cyclic, 100), 2);
        assertEquals(0, grey(cyclic, 140), 2);
    }

    /** A radial gradient whose end point lies inside its radius has the end colour all round beyond the radius. */
    @Test
    public void radialPaintWithItsEndInsideTheRadiusHasTheEndColourBeyondIt() {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(PFactory.createRadialPaint(new Point2D.Double(25, 25), 20, Color.red,
                new Point2D.Double(35, 25), Color.blue, false));
        g.fillRect(0, 0, 50, 50);
        g.dispose();
        // Compared as hex strings so that a failure shows readable colours. (48, 25) lies 23 from
        // the centre and (25, 1) 24 from it, both beyond the radius of 20.
        assertEquals(Integer.toHexString(0xff0000ff), Integer.toHexString(image.getRGB(48, 25)));
        assertEquals(Integer.toHexString(0xff0000ff), Integer.toHexString(image.getRGB(25, 1)));
    }

    /**
     * Half red painted over, or behind, a half clear white selected area: the colour is that of
     * the two blended, whatever the alpha, as in a plain source-over.
     */
    @Test
    public void paintOverAndBehindASelectedHalfClearAreaBlendTheColours() {
        BufferedImage over = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        over.setRGB(0, 0, 0x80ffffff);
        new SrcOverStrat().fillPaint(over, over.createGraphics(), PrecalcedPnt.create(new Color(255, 0, 0, 128), null), true);
        // Red at alpha 0.5 over white at 0.5 gives alpha 0.75 (0xc0); green = 255 * 0.25 / 0.75 =
        // 85 (0x55), while red stays 255. The clear pixel beside it stays 0.
        assertEquals(Integer.toHexString(0xc0ff5555), Integer.toHexString(over.getRGB(0, 0)));
        assertEquals(0, over.getRGB(1, 0));
        BufferedImage behind = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        behind.setRGB(0, 0, 0x80ffffff);
        ImFs.fillWithPaint(behind, behind.createGraphics(), PrecalcedPnt.create(new Color(255, 0, 0, 128), null), true);
        // White in front of red: alpha is again 0.75; green = 255 * 0.5 / 0.75 = 170 (0xaa).
        assertEquals(Integer.toHexString(0xc0ffaaaa), Integer.toHexString(behind.getRGB(0, 0)));
    }
}
