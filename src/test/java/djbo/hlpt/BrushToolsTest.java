package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class BrushToolsTest {

    private static final int WHITE = 0xffffffff;
    private static final int BLACK = 0xff000000;
    /**
     * 128 in each channel, the value both highlighter tests start from.
     */
    private static final int GREY = 0xff808080;

    private HFrm frame;

    @After
    public void closeFrame() {
        frame.dispose();
    }

    @Test
    public void pencilPaintsAlongItsPathAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(40, 30, WHITE));
        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 5, 10, 20, 10, 30, 10);
        BufferedImage image = frame.canvas.getImage();
        // Every pixel from x 5 to 30 on row 10 must be black, so the stroke joins its points
        // without gaps.
        for (int x = 5; x <= 30; x++) {
            assertEquals("x=" + x, BLACK, image.getRGB(x, 10));
        }
        // Two rows below the start stays white, so the line does not spread that far.
        assertEquals(WHITE, image.getRGB(5, 12));
        frame.undoButton.doClick();
        assertEquals(WHITE, frame.canvas.getImage().getRGB(20, 10));
    }

    @Test
    public void paintBrushPaintsAlongItsPathAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(40, 30, WHITE));
        strokeThenUndo(PntBrshTl.class, WHITE, BLACK);
    }

    /** The eraser takes the alpha of the pixels away and keeps their colour. */
    @Test
    public void eraserClearsAlongItsPathAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(40, 30, WHITE));
        // White with its alpha taken to zero.
        strokeThenUndo(ErsTl.class, WHITE, 0x00ffffff);
    }

    /** Darken multiplies each channel by the paint's: grey 128 under grey 128 gives 64. */
    @Test
    public void highlighterDarkensAlongItsPathAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(40, 30, GREY));
        frame.canvas.setColour(new Color(GREY), false);
        PFileManager.putBoolean("hlight_brush_mode", true);
        // 128 * 128 / 255 is about 64, 0x40 in each channel.
        strokeThenUndo(HighBrshTl.class, GREY, 0xff404040);
    }

    /** Brighten is the inverse (screen): grey 128 under grey 128 gives 192. */
    @Test
    public void highlighterBrightensAlongItsPathAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(40, 30, GREY));
        frame.canvas.setColour(new Color(GREY), false);
        PFileManager.putBoolean("hlight_brush_mode", false);
        // 255 - 127 * 127 / 255 is about 192, 0xc0 in each channel.
        strokeThenUndo(HighBrshTl.class, GREY, 0xffc0c0c0);
    }

    /**
     * The first click only marks the source; the next stroke copies, at each point, the pixel at
     * the same offset from the source as the stroke's start.
     */
    @Test
    public void copyBrushCopiesFromTheMarkedSourceAndUndoRestores() throws Exception {
        BufferedImage original = Frames.filled(60, 30, WHITE);
        for (int y = 5; y < 15; y++) {
            for (int x = 5; x < 15; x++) {
                // Fills a 10 x 10 patch at 5..14 with colours that differ between pixels, so a
                // wrong offset shows.
                original.setRGB(x, y, 0xff000000 | (x * 20) << 16 | (y * 10) << 8 | 0x40);
            }
        }
        frame = Frames.start(original);
        Frames.select(frame, CpyBrshTl.class);
        // This click marks the source at 10, 10 and must leave the image untouched.
        Frames.click(frame, 10, 10);
        assertSameImage(original, frame.canvas.getImage());
        Frames.drag(frame, 38, 10, 40, 10, 42, 10);
        BufferedImage image = frame.canvas.getImage();
        // offset (10 - 38, 0): the 10 x 10 brush from x 38 to 42 covers x 33..46, y 5..14
        for (int y = 5; y < 15; y++) {
            for (int x = 33; x <= 46; x++) {
                assertEquals("x=" + x + " y=" + y, original.getRGB(x - 28, y), image.getRGB(x, y));
            }
        }
        // Row 20 is outside the brush's rows 5..14 and stays white.
        assertEquals(WHITE, image.getRGB(40, 20));
        frame.undoButton.doClick();
        assertSameImage(original, frame.canvas.getImage());
    }

    /** Escape forgets the marked source: the next click marks a new one, here on the black square. */
    @Test
    public void copyBrushForgetsItsSourceOnEscape() throws Exception {
        BufferedImage original = Frames.filled(100, 30, WHITE);
        original.setRGB(5, 5, 10, 10, Frames.pixels(Frames.filled(10, 10, BLACK)), 0, 10);
        frame = Frames.start(original);
        Frames.select(frame, CpyBrshTl.class);
        Frames.click(frame, 50, 10);
        frame.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE,
                KeyEvent.CHAR_UNDEFINED));
        Frames.click(frame, 10, 10);
        Frames.drag(frame, 38, 10, 42, 10);
        // The new source at 10, 10 gives offset -28, so x 40 copies x 12 on the black square; the
        // forgotten source at 50 would copy white from x 52.
        assertEquals(BLACK, frame.canvas.getImage().getRGB(40, 10));
    }

    /** The spray can sprays from a thread while the mouse is held, within its brush only. */
    @Test
    public void sprayCanSpraysWhileHeldAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(300, 100, WHITE));
        Frames.select(frame, SpCnTl.class);
        Frames.slowDrag(frame, 300, 60, 50, 100, 50);
        BufferedImage image = frame.canvas.getImage();
        int changed = 0;
        for (int x = 60; x <= 100; x++) {
            if (image.getRGB(x, 50) != WHITE) {
                changed++;
            }
        }
        // Only a few changed pixels along the path are required, not every one.
        assertTrue("changed " + changed, changed > 5);
        // the 100 x 100 brush reaches x 150 at most
        for (int x = 160; x < 300; x++) {
            assertEquals("x=" + x, WHITE, image.getRGB(x, 50));
        }
        frame.undoButton.doClick();
        // Undo must restore the whole image, not only the path.
        assertSameImage(Frames.filled(300, 100, WHITE), frame.canvas.getImage());
    }

    /** Strokes from (5, 10) to (30, 10) and back with undo. */
    private void strokeThenUndo(Class<? extends Tl> tool, int background, int expected) {
        Frames.select(frame, tool);
        Frames.drag(frame, 5, 10, 20, 10, 30, 10);
        BufferedImage image = frame.canvas.getImage();
        for (int x = 5; x <= 30; x++) {
            // Compared as hex strings so a failure shows readable colours.
            assertEquals("x=" + x, Integer.toHexString(expected), Integer.toHexString(image.getRGB(x, 10)));
        }
        // Row 27 is far below the stroke and keeps the background.
        assertEquals(background, image.getRGB(20, 27));
        frame.undoButton.doClick();
        for (int x = 5; x <= 30; x++) {
            assertEquals("x=" + x, background, frame.canvas.getImage().getRGB(x, 10));
        }
    }

    private static void assertSameImage(BufferedImage expected, BufferedImage actual) {
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals("x=" + x + " y=" + y, expected.getRGB(x, y), actual.getRGB(x, y));
            }
        }
    }
}
