/*
 * Tests the editing canvas through a real HFrm frame: pasting, moving and committing a floating
 * selection; cut and copy through the system clipboard; undo and redo across tools; and colour
 * effects as history steps. Each test starts a frame on a solid image with Frames.start, picks
 * tools with Frames.select, presses buttons with doClick, then reads pixels back with getRGB or
 * Frames.pixels. The frame field is set by each test and disposed after it by closeFrame, so every
 * test must assign it. Clipboard contents come from putOnClipboard, which offers the image only in
 * the image flavour.
 */
package djbo.hlpt;

import static djbo.hlpt.Frames.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Test;

public class CanvasTest {

    private static final int WHITE = 0xffffffff;
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    private HFrm frame;

    @After
    public void closeFrame() {
        frame.dispose();
    }

    /**
     * Wraps the image in an anonymous Transferable that offers only DataFlavor.imageFlavor, so the
     * frame's paste sees it as an image from another program; the null owner means no
     * lostOwnership callback is made.
     */
    private static void putOnClipboard(final Image image) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                // Any other flavour throws UnsupportedFlavorException, as the Transferable
                // contract requires, so a reader asking for text or a file list fails instead of
                // receiving the image.
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        }, null);
    }

    /** Asserts the colour of every pixel in the rectangle x..x+w-1, y..y+h-1. */
    private static void assertArea(BufferedImage image, int argb, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Both colours are compared as hex strings so that a failing assertion prints the
                // expected and actual ARGB in a readable form, with the pixel position in the
                // message.
                assertEquals("pixel " + i + "," + j, Integer.toHexString(argb), Integer.toHexString(image.getRGB(i, j)));
            }
        }
    }

    @Test
    public void pasteMovedAndCommittedLandsAtTheNewPlace() throws Exception {
        frame = Frames.start(Frames.filled(60, 40, WHITE));
        Frames.select(frame, ScsTl.class);
        putOnClipboard(Frames.filled(10, 10, RED));
        frame.pasteButton.doClick();
        // the paste floats at the top left of the view, over the image, which is still untouched
        assertEquals(0, frame.canvas.selection.getOverlayX());
        assertEquals(0, frame.canvas.selection.getOverlayY());
        assertArea(frame.canvas.getImage(), WHITE, 0, 0, 10, 10);

        // The drag from (5, 5) to (25, 15) moves the 10 x 10 paste by (20, 10). After the commit
        // it should cover x 20..29, y 10..19, and the white checks on both sides show that nothing
        // stayed at the old place.
        Frames.drag(frame, 5, 5, 15, 10, 25, 15);
        frame.selectAreaButton.doClick();

        assertFalse(frame.canvas.selection.hasSelection());
        BufferedImage image = frame.canvas.getImage();
        // Red at x 20..29, y 10..19 also shows that the paste was written into the image itself.
        // Before the commit, the same top-left area was still white.
        assertArea(image, RED, 20, 10, 10, 10);
        assertArea(image, WHITE, 0, 0, 20, 10);
        assertArea(image, WHITE, 30, 10, 10, 10);
    }

    @Test
    public void undoThenRedoRestoresEachState() throws Exception {
        frame = Frames.start(Frames.filled(50, 40, BLUE));
        int[] start = pixels(frame.canvas.getImage());
        Frames.select(frame, PlTl.class);
        // Three states are recorded: the starting image, the image after the pencil line, and the
        // image after the cut. A single undo from the cut already gives the pencil line's pixels,
        // so selecting and cutting together count as one step.
        Frames.drag(frame, 5, 5, 40, 5);
        int[] stroke = pixels(frame.canvas.getImage());
        Frames.select(frame, ScsTl.class);
        Frames.drag(frame, 10, 15, 30, 30);
        frame.cutButton.doClick();
        int[] cut = pixels(frame.canvas.getImage());

        frame.undoButton.doClick();
        assertArrayEquals(stroke, pixels(frame.canvas.getImage()));
        frame.undoButton.doClick();
        assertArrayEquals(start, pixels(frame.canvas.getImage()));
        frame.redoButton.doClick();
        assertArrayEquals(stroke, pixels(frame.canvas.getImage()));
        frame.redoButton.doClick();
        // Redoing the cut brings back its pixels with no selection left floating, so the cut area
        // is not painted over a second time.
        assertArrayEquals(cut, pixels(frame.canvas.getImage()));
        assertFalse(frame.canvas.selection.hasSelection());
    }

    /**
     * A colour effect is a history step of its own: Edit > Undo and Redo with the tool still
     * active, and after the tool is left, undoing a later pencil line keeps it.
     */
    @Test
    public void colourEffectIsAnUndoStepOfItsOwn() throws Exception {
        frame = Frames.start(Frames.filled(20, 10, BLUE));
        applyFilter(InvFilt.class);
        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 2, 5, 15, 5);
        frame.undoButton.doClick();
        // InvFilt flips every colour bit and keeps the alpha: ~0xff0000ff is 0x00ffff00, and
        // OR-ing with 0xff000000 gives opaque 0xffffff00. The first undo removes only the pencil
        // line at (10, 5). The second undo removes the inversion.
        assertEquals(~BLUE | 0xff000000, frame.canvas.getImage().getRGB(10, 5));
        frame.undoButton.doClick();
        assertEquals(BLUE, frame.canvas.getImage().getRGB(10, 5));

        // The second round applies the effect with the colour effects tool still selected, showing
        // that undo and redo also work on the effect before any other tool is used.
        applyFilter(InvFilt.class);
        frame.undoButton.doClick();
        assertEquals(BLUE, frame.canvas.getImage().getRGB(10, 5));
        frame.redoButton.doClick();
        assertEquals(~BLUE | 0xff000000, frame.canvas.getImage().getRGB(10, 5));
    }

    /**
     * Feather Edges keeps the tool's pixels for its next click; opening another picture still
     * drops them, so the tool's Undo never paints the old picture into the new one.
     */
    @Test
    public void openingAPictureAfterFeatherEdgesLeavesTheToolNothingToUndo() throws Exception {
        frame = Frames.start(Frames.filled(20, 10, BLUE));
        applyFilter(EdgeFthFilt.class);
        BufferedImage smaller = Frames.filled(12, 8, RED);
        File file = File.createTempFile("smaller", ".png");
        file.deleteOnExit();
        ImageIO.write(smaller, "png", file);
        // The 12 x 8 red picture replaces the 20 x 10 blue one that Feather Edges was applied to,
        // so any pixels the tool held back would no longer match the new picture.
        frame.openImage(file, true, false);
        pressToolButton(Lang.strings.undo);

        // The canvas must equal the opened file pixel for pixel, so the tool's Undo must change
        // nothing here.
        assertArrayEquals(pixels(smaller), pixels(frame.canvas.getImage()));
    }

    /** Picks the colour and effects tool and applies the filter. */
    private void applyFilter(Class<? extends Filt> type) {
        // Uses the first combo box in the options bar as the filter list. If more than one item is
        // an instance of the type, the last one is selected; if none is, the list keeps its
        // current item.
        Frames.select(frame, ColEffTl.class);
        JComboBox<?> filters = Frames.components(frame.optionsBar, JComboBox.class).get(0);
        for (int i = 0; i < filters.getItemCount(); i++) {
            if (type.isInstance(filters.getItemAt(i))) {
                filters.setSelectedIndex(i);
            }
        }
        pressToolButton(Lang.strings.apply);
    }

    private void pressToolButton(String text) {
        // Clicks every options-bar button whose text matches, not only the first one; if no button
        // matches, nothing happens and nothing fails.
        for (AbstractButton button : Frames.components(frame.optionsBar, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                button.doClick();
            }
        }
    }

    @Test
    public void cutLeavesTheBackgroundColourBehind() throws Exception {
        frame = Frames.start(Frames.filled(50, 40, BLUE));
        Frames.select(frame, ScsTl.class);
        Frames.drag(frame, 10, 10, 20, 20, 30, 25);
        assertTrue(frame.canvas.selection.hasSelection());
        frame.cutButton.doClick();

        BufferedImage image = frame.canvas.getImage();
        int background = frame.backgroundPaint.argb;
        assertEquals(WHITE, background);
        // Only the inner 18 x 13 block from (11, 11) is checked, and the blue checks stop at row 8
        // and start at column 31. This leaves a one-pixel margin around the dragged rectangle from
        // (10, 10) to (30, 25), whose edge pixels are not asserted.
        assertArea(image, background, 11, 11, 18, 13);
        assertArea(image, BLUE, 0, 0, 50, 9);
        assertArea(image, BLUE, 31, 0, 19, 40);
        // the cut pixels are on the clipboard
        BufferedImage cut = ImSel.getClipboardImage(frame);
        assertNotNull(cut);
        // The centre pixel of the clipboard image is taken from inside the cut rectangle, so it
        // must be the old blue, not the white background left behind.
        assertEquals(BLUE, cut.getRGB(cut.getWidth() / 2, cut.getHeight() / 2));
    }

    @Test
    public void cutTakesOutALiftedOrPastedSelection() throws Exception {
        frame = Frames.start(Frames.filled(50, 40, BLUE));
        Frames.select(frame, ScsTl.class);
        Frames.drag(frame, 10, 10, 30, 25);
        // going to another tool and back lifts the selected pixels off the image
        Frames.select(frame, PlTl.class);
        Frames.select(frame, ScsTl.class);
        frame.cutButton.doClick();
        assertFalse(frame.canvas.selection.hasSelection());
        // After the switch to the pencil and back, the cut must clear the lifted area to white and
        // leave no selection.
        assertArea(frame.canvas.getImage(), WHITE, 11, 11, 18, 13);

        // a pasted selection has nothing under it: cutting it leaves the image as it was
        int[] before = pixels(frame.canvas.getImage());
        putOnClipboard(Frames.filled(10, 10, RED));
        frame.pasteButton.doClick();
        frame.cutButton.doClick();
        assertFalse(frame.canvas.selection.hasSelection());
        // A paste has no pixels of its own under it, so cutting it must leave the canvas exactly
        // as it was before the paste.
        assertArrayEquals(before, pixels(frame.canvas.getImage()));
    }

    @Test
    public void copyWithinTheProgramKeepsTransparencyAndAForeignImageIsTakenAsItIs() throws Exception {
        BufferedImage picture = Frames.filled(12, 6, 0);
        for (int y = 0; y < 6; y++) {
            for (int x = 4; x < 12; x++) {
                // Columns 0..3 stay fully transparent, columns 4..7 are opaque red, and columns
                // 8..11 are half-transparent 0x80336699.
                picture.setRGB(x, y, x < 8 ? RED : 0x80336699);
            }
        }
        frame = Frames.start(picture);
        frame.copyButton.doClick();
        // other programs get the image over the background colour
        BufferedImage onClipboard = ImSel.getClipboardImage(frame);
        // Pixel (1, 1) is fully transparent in the picture, so it comes out as the white
        // background; pixel (5, 1) is opaque red and stays red.
        assertEquals(WHITE, onClipboard.getRGB(1, 1));
        assertEquals(RED, onClipboard.getRGB(5, 1));

        frame.pasteButton.doClick();
        // Pasting back inside the program gives the original ARGB values, alpha included, not the
        // flattened image that other programs receive.
        assertArrayEquals(pixels(picture), pixels(frame.canvas.selection.getImage()));

        BufferedImage foreign = Frames.filled(12, 6, BLUE);
        putOnClipboard(foreign);
        frame.pasteButton.doClick();
        // An image placed on the clipboard from outside the program is pasted with its pixels
        // unchanged.
        assertArrayEquals(pixels(foreign), pixels(frame.canvas.selection.getImage()));
    }
}
