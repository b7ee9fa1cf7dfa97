package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class FillAndTextTest {

    private static final int WHITE = 0xffffffff;
    private static final int BLACK = 0xff000000;
    private static final int GREEN = 0xff00aa00;

    /**
     * Each test sets this; closeFrame disposes it, so a test that never starts a frame fails
     * there.
     */
    private HFrm frame;

    @After
    public void closeFrame() {
        frame.dispose();
    }

    /** A fill inside a closed black outline paints all of the inside and stops at the outline. */
    @Test
    public void fillOfAClosedAreaStopsAtItsBorder() throws Exception {
        BufferedImage image = Frames.filled(40, 30, WHITE);
        Rectangle outline = new Rectangle(5, 5, 20, 15);
        for (int x = outline.x; x < outline.x + outline.width; x++) {
            image.setRGB(x, outline.y, BLACK);
            image.setRGB(x, outline.y + outline.height - 1, BLACK);
        }
        for (int y = outline.y; y < outline.y + outline.height; y++) {
            image.setRGB(outline.x, y, BLACK);
            image.setRGB(outline.x + outline.width - 1, y, BLACK);
        }
        frame = Frames.start(image);
        frame.canvas.setColour(new Color(GREEN), false);
        Frames.select(frame, PntCnTl.class);
        // This point is inside the outline, which covers x 5 to 24 and y 5 to 19.
        Frames.click(frame, 12, 10);
        BufferedImage filled = frame.canvas.getImage();
        // The outline is one pixel thick, so the inside is x 6 to 23 and y 6 to 18.
        Rectangle inside = new Rectangle(outline.x + 1, outline.y + 1, outline.width - 2, outline.height - 2);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Everything else, the black outline included, must match the picture as drawn.
                int expected = inside.contains(x, y) ? GREEN : image.getRGB(x, y);
                assertEquals("x=" + x + " y=" + y, Integer.toHexString(expected), Integer.toHexString(filled.getRGB(x, y)));
            }
        }
    }

    /**
     * A one pixel diagonal line stops a fill that flows up, down, left and right only; a fill that
     * also flows diagonally passes it.
     */
    @Test
    public void fillPassesADiagonalLineOnlyWithEightNeighbours() throws Exception {
        for (boolean eight : new boolean[] {false, true}) {
            BufferedImage image = Frames.filled(20, 20, WHITE);
            for (int i = 0; i < 20; i++) {
                // The line runs from (0, 0) to (19, 19). White pixels on either side of it touch
                // only at corners, such as (1, 0) and (0, 1).
                image.setRGB(i, i, BLACK);
            }
            frame = Frames.start(image);
            frame.canvas.setColour(new Color(GREEN), false);
            PFileManager.putBoolean("paint_can_neigh_8", eight);
            Frames.select(frame, PntCnTl.class);
            // This point is above the line, on the side of the top right corner.
            Frames.click(frame, 15, 3);
            BufferedImage filled = frame.canvas.getImage();
            assertEquals(GREEN, filled.getRGB(19, 0));
            assertEquals(BLACK, filled.getRGB(10, 10));
            // The bottom left corner lies across the line and can be reached only through diagonal
            // steps.
            assertEquals("eight=" + eight, eight ? GREEN : WHITE, filled.getRGB(0, 19));
            // The next pass reuses the field, so every frame but the last is disposed here.
            frame.dispose();
        }
    }

    /** Escape drops the typed text: nothing is painted when another tool is chosen. */
    @Test
    public void typedTextIsDroppedOnEscape() throws Exception {
        typeAfterAClick("HI");
        frame.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE,
                KeyEvent.CHAR_UNDEFINED));
        Frames.select(frame, PlTl.class);
        for (int argb : Frames.pixels(frame.canvas.getImage())) {
            assertEquals(WHITE, argb);
        }
    }

    /** Text typed after a click is painted onto the image when another tool is chosen. */
    @Test
    public void typedTextIsPaintedInItsBoxWhenFinished() throws Exception {
        typeAfterAClick("HI");
        assertEquals(WHITE, frame.canvas.getImage().getRGB(25, 25));
        Frames.select(frame, PlTl.class);
        BufferedImage image = frame.canvas.getImage();
        // the text starts at the click point on its baseline; 20 point capitals rise about 15 pixels
        Rectangle box = new Rectangle(15, 5, 60, 30);
        int black = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                int argb = image.getRGB(x, y);
                // Letter edges may be drawn in greys. Only pure black pixels are counted, so faint
                // edges alone cannot pass.
                if (argb != WHITE) {
                    assertTrue("x=" + x + " y=" + y, box.contains(x, y));
                    black += argb == BLACK ? 1 : 0;
                }
            }
        }
        assertTrue("black " + black, black > 20);
    }

    /** Starts on a white picture, clicks the text tool at (20, 30) and types the text. */
    private void typeAfterAClick(String text) throws Exception {
        frame = Frames.start(Frames.filled(200, 100, WHITE));
        Frames.select(frame, TxtTl.class);
        Frames.click(frame, 20, 30);
        for (char c : text.toCharArray()) {
            frame.keyTyped(new KeyEvent(frame, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
        }
    }
}
