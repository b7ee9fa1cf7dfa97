package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

public class SelectionToolsTest {

    private static final int WHITE = 0xffffffff;
    private static final int BLUE = 0xff0000ff;
    private static final int BLACK = 0xff000000;
    private static final int GREEN = 0xff30c030;

    private HFrm frame;

    @After
    public void closeFrame() {
        frame.dispose();
    }

    /** Every pixel a colour of its own: red is x, green is y. */
    private static BufferedImage coordinates(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0xff000080 | x << 16 | y << 8);
            }
        }
        return image;
    }

    /** Asserts that the selection holds exactly the pixels inside the rectangle. */
    private void assertSelected(Rectangle expected) {
        SelAra selection = frame.canvas.selection;
        assertTrue(selection.hasSelection());
        for (int y = 0; y < frame.canvas.getImageHeight(); y++) {
            for (int x = 0; x < frame.canvas.getImageWidth(); x++) {
                assertEquals(x + "," + y, expected.contains(x, y), selection.overlayContains(x, y));
            }
        }
    }

    @Test
    public void scissorsRectangleSelectsExactlyItsPixels() throws Exception {
        frame = Frames.start(coordinates(40, 30));
        PFileManager.putInt("scissors_shape", 0);
        Frames.select(frame, ScsTl.class);
        Frames.drag(frame, 5, 6, 10, 9, 15, 12);

        SelAra selection = frame.canvas.selection;
        assertEquals(new Rectangle(5, 6, 10, 6), selection.getOverlayBounds());
        assertSelected(new Rectangle(5, 6, 10, 6));
        BufferedImage selected = selection.getImage();
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 10; x++) {
                assertEquals(frame.canvas.getImage().getRGB(5 + x, 6 + y), selected.getRGB(x, y));
            }
        }
    }

    @Test
    public void scissorsRectangleDraggedPastTheEdgeStopsAtTheImage() throws Exception {
        frame = Frames.start(coordinates(40, 30));
        PFileManager.putInt("scissors_shape", 0);
        Frames.select(frame, ScsTl.class);
        Frames.drag(frame, 30, 20, 45, 35, 50, 40);

        assertEquals(new Rectangle(30, 20, 10, 10), frame.canvas.selection.getOverlayBounds());
        assertSelected(new Rectangle(30, 20, 10, 10));
    }

    /**
     * Blue on the left, red on the right: a blue square cut with the selected area's transparency
     * slider at 50 % and dragged onto the red leaves half of it behind, and is put down half
     * transparent.
     */
    @Test
    public void cutWithHalfTransparencyLeavesHalfBehind() throws Exception {
        BufferedImage image = Frames.filled(40, 30, BLUE);
        for (int y = 0; y < 30; y++) {
            for (int x = 20; x < 40; x++) {
                image.setRGB(x, y, 0xffff0000);
            }
        }
        frame = Frames.start(image);
        PFileManager.putInt("scissors_shape", 0);
        PFileManager.putBoolean("scissors_cut_type", true);
        Frames.select(frame, ScsTl.class);
        Frames.drag(frame, 5, 5, 10, 10, 15, 15);
        frame.floatTransparency.spinner.setValue(50.0);
        Frames.drag(frame, 8, 8, 20, 15, 30, 20);
        Frames.click(frame, 2, 2);

        BufferedImage result = frame.canvas.getImage();
        assertEquals(0xff8080ff, result.getRGB(7, 7));
        assertEquals(0xff7f0080, result.getRGB(30, 20));
    }

    /**
     * Edit > Cut with another tool active clears the area as much as the slider says, too; the copy
     * brush, which holds no area of its own, as well.
     */
    @Test
    public void cutWithAnotherToolActiveLeavesAsMuchBehind() throws Exception {
        for (Class<? extends Tl> tool : List.of(PlTl.class, CpyBrshTl.class)) {
            frame = Frames.start(Frames.filled(40, 30, BLUE));
            PFileManager.putInt("scissors_shape", 0);
            PFileManager.putBoolean("scissors_cut_type", false);
            Frames.select(frame, ScsTl.class);
            Frames.drag(frame, 5, 5, 10, 10, 17, 14);
            frame.floatTransparency.spinner.setValue(50.0);
            Frames.select(frame, tool);
            frame.cutButton.doClick();

            assertEquals(tool.getSimpleName(), 0xff8080ff, frame.canvas.getImage().getRGB(7, 7));
            frame.dispose();
        }
    }

    /**
     * White on the left, blue on the right, with a white island in the blue: a click on the white
     * takes the white up to the blue, and not the island it cannot reach.
     */
    @Test
    public void wandSelectsTheUniformRegionUpToADifferentColour() throws Exception {
        frame = Frames.start(islandImage());
        Frames.select(frame, WndTl.class);
        Frames.click(frame, 3, 3);

        assertSelected(new Rectangle(0, 0, 12, 20));
    }

    /**
     * With "include inside" on (the default), a click on the blue ring also takes the white island
     * it encloses.
     */
    @Test
    public void wandIncludesWhatTheRegionEncloses() throws Exception {
        frame = Frames.start(islandImage());
        PFileManager.putBoolean("scissors_wand_inc_inside", true);
        Frames.select(frame, WndTl.class);
        Frames.click(frame, 15, 3);

        assertSelected(new Rectangle(12, 0, 18, 20));
    }

    /**
     * A lasso dragged from a white point around a blue square tightens over the white onto the
     * square: only the square is selected.
     */
    @Test
    public void lassoTightensOntoTheShapeItSurrounds() throws Exception {
        BufferedImage image = Frames.filled(30, 20, WHITE);
        for (int y = 6; y < 14; y++) {
            for (int x = 10; x < 20; x++) {
                image.setRGB(x, y, BLUE);
            }
        }
        frame = Frames.start(image);
        PFileManager.putInt("scissors_shape", 0);
        Frames.select(frame, LasTl.class);
        Frames.drag(frame, 4, 2, 15, 10, 25, 17);

        assertSelected(new Rectangle(10, 6, 10, 8));
    }

    /**
     * Green with a black square: at zoom 4 the eight-neighbour wand's outline runs along the
     * square's sides, the far ones too, and not into the green beside its corners.
     */
    @Test
    public void wandOutlineAtZoomRunsAlongTheEdgesOnly() throws Exception {
        BufferedImage image = Frames.filled(40, 30, GREEN);
        for (int y = 10; y < 20; y++) {
            for (int x = 15; x < 25; x++) {
                image.setRGB(x, y, BLACK);
            }
        }
        frame = Frames.start(image);
        PFileManager.putBoolean("wand_neigh_8", true);
        PFileManager.putBoolean("scissors_wand_inc_inside", false);
        Frames.select(frame, WndTl.class);
        Frames.click(frame, 3, 3);
        frame.setZoom(4f);
        frame.validate();
        BufferedImage shown = new BufferedImage(frame.canvas.getWidth(), frame.canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = shown.createGraphics();
        frame.canvas.paint(g);
        g.dispose();

        // the right side of green (14, 9), whose only black neighbour is the square's corner
        assertEquals(GREEN, shown.getRGB(60, 38));
        // the left side of green (25, 15), beside the square's right side
        assertNotEquals(GREEN, shown.getRGB(100, 62));
    }

    private static BufferedImage islandImage() {
        BufferedImage image = Frames.filled(30, 20, WHITE);
        for (int y = 0; y < 20; y++) {
            for (int x = 12; x < 30; x++) {
                image.setRGB(x, y, x >= 20 && x < 25 && y >= 5 && y < 10 ? WHITE : BLUE);
            }
        }
        return image;
    }

    @Test
    public void compareSelectsThePixelsChangedByTheLastStroke() throws Exception {
        frame = Frames.start(Frames.filled(30, 20, WHITE));
        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 5, 10, 20, 10);
        assertEquals(BLACK, frame.canvas.getImage().getRGB(12, 10));

        Frames.select(frame, CmpTl.class);
        Frames.components(frame.optionsBar, AbstractButton.class).stream()
                .filter(b -> Lang.strings.apply.equals(b.getText())).findFirst().get().doClick();

        assertSelected(new Rectangle(5, 10, 16, 1));
    }
}
