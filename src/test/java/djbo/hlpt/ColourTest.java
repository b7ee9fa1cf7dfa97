package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Test;

public class ColourTest {

    private static final int WHITE = 0xffffffff;
    // A half transparent blue pixel, and the paint before it is picked: a quarter opaque black
    private static final int PIXEL = 0x803366cc;
    private static final int PAINT = 0x40000000;

    private HFrm frame;

    @After
    public void closeFrame() {
        // The chooser exists only once it has been opened.
        if (frame.colourChooser != null) {
            frame.colourChooser.dispose();
        }
        frame.dispose();
    }

    /** The picker takes the pixel's colour and alpha, or only one of them as its options say. */
    @Test
    public void pickerSetsThePaintToThePixelsColour() throws Exception {
        assertPicked(true, true, PIXEL);
        // Colour only: the pixel's 3366cc with the paint's alpha 0x40.
        assertPicked(true, false, 0x403366cc);
        // Alpha only: the pixel's alpha 0x80 with the paint's black.
        assertPicked(false, true, 0x80000000);
    }

    private void assertPicked(boolean grabColour, boolean grabAlpha, int expected) throws Exception {
        BufferedImage image = Frames.filled(20, 20, WHITE);
        image.setRGB(10, 10, PIXEL);
        frame = Frames.start(image);
        frame.canvas.setColour(new Color(PAINT, true), false);
        PFileManager.putBoolean("colgrabber_grab_col", grabColour);
        PFileManager.putBoolean("colgrabber_grab_trans", grabAlpha);
        Frames.select(frame, PipTl.class);
        Frames.click(frame, 10, 10);
        assertEquals(Integer.toHexString(expected), Integer.toHexString(frame.canvas.paint.argb));
        // The stored argb and the paint's Color must agree.
        assertEquals(expected, ((Color) frame.canvas.paint.paint).getRGB());
        // Each frame is closed here, as this runs three times in one test and the @After method
        // closes only the last.
        frame.dispose();
    }

    /** Hovering with the picker shows the colour of the pixel under the pointer in its options. */
    @Test
    public void pickerShowsTheColourOfThePixelUnderThePointer() throws Exception {
        BufferedImage image = Frames.filled(20, 20, WHITE);
        image.setRGB(10, 10, PIXEL);
        frame = Frames.start(image);
        Frames.select(frame, PipTl.class);
        Frames.move(frame, 10, 10);
        assertTrue(Frames.components(frame.optionsBar, JLabel.class).stream()
                .anyMatch(label -> String.valueOf(label.getText()).contains("3366CC")));
    }

    /** The chooser keeps the exact colour it opens with, through a change of tab and its closing. */
    @Test
    public void chooserKeepsTheColourItOpensWith() throws Exception {
        frame = Frames.start(Frames.filled(40, 30, WHITE));
        frame.canvas.setColour(new Color(200, 30, 40), false);
        frame.colourButton.doClick();
        JTabbedPane tabs = Frames.components(frame.colourChooser, JTabbedPane.class).get(0);
        // Switching tabs back and forth must not alter the colour.
        tabs.setSelectedIndex(0);
        tabs.setSelectedIndex(1);
        frame.colourChooser.dispose();
        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 5, 10, 30, 10);
        // 200, 30, 40 is c81e28 in hex; any change through the tabs or the closing would show
        // here.
        assertEquals(Integer.toHexString(0xffc81e28), Integer.toHexString(frame.canvas.getImage().getRGB(20, 10)));
    }

    /**
     * A texture chosen in the colour chooser becomes the paint, tiled from the image's corner; the
     * chooser's transparency applies to it as to a colour.
     */
    @Test
    public void textureChosenInTheChooserIsPaintedByThePencil() throws Exception {
        frame = Frames.start(Frames.filled(40, 30, WHITE));
        frame.colourButton.doClick();
        assertNotNull(frame.colourChooser);
        BufferedImage texture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        int[] colours = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff};
        texture.setRGB(0, 0, 3, 2, colours, 0, 3);
        Frames.components(frame.colourChooser, TPntColChser.class).get(0).setImages(new Image[] {texture}, false);

        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 5, 10, 30, 10);
        Frames.drag(frame, 5, 11, 30, 11);
        BufferedImage image = frame.canvas.getImage();
        for (int y = 10; y <= 11; y++) {
            for (int x = 5; x <= 30; x++) {
                // Tiled from the corner: pixel x, y takes texture pixel x % 3, y % 2, so x 5 on
                // row 10 takes column 2, row 0.
                assertEquals("x=" + x + " y=" + y, texture.getRGB(x % 3, y % 2), image.getRGB(x, y));
            }
        }
        // The row below both strokes stays white.
        assertEquals(WHITE, image.getRGB(5, 12));

        // half transparent: each channel of the texture comes half way from white
        frame.colourChooser.setSelectedColor(new Color(0, 0, 0, 128), false);
        Frames.drag(frame, 5, 20, 30, 20);
        for (int x = 5; x <= 30; x++) {
            int expected = texture.getRGB(x % 3, 0);
            int actual = image.getRGB(x, 20);
            for (int shift = 0; shift <= 16; shift += 8) {
                // Over white, a full channel stays 0xff and an empty one ends near 0x7f, within 1
                // either way. Shifts 0, 8 and 16 check blue, green and red, not alpha.
                int channel = (expected >> shift & 0xff) == 0xff ? 0xff : 0x7f;
                assertEquals("x=" + x + " " + Integer.toHexString(actual), channel, actual >> shift & 0xff, 1);
            }
        }
    }
}
