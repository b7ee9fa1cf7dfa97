/*
 * Tests the main window, HFrm: starting on an image file given by path, the changed mark in the
 * title together with the question Exit asks, and an image file dropped on the canvas. Each test
 * keeps its window in the field so the @After method can dispose of it. The field stays null if a
 * test fails before building its window, which is why that method checks it first.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

public class HFrmTest {

    private HFrm frame;

    @After
    public void closeFrame() {
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    public void startsOnTheImageGivenOnTheCommandLine() throws Exception {
        BufferedImage picture = new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                // Red is x times 40, green is y times 60 and blue is a fixed 0x33, so every pixel
                // differs; for example, (4, 3) gives 0xffa0b433.
                picture.setRGB(x, y, 0xff000000 | (x * 40) << 16 | (y * 60) << 8 | 0x33);
            }
        }
        File file = File.createTempFile("start", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);

        frame = new HFrm(file.getPath());

        assertTrue(frame.hasImage);
        BufferedImage shown = frame.canvas.getImage();
        assertEquals(5, shown.getWidth());
        assertEquals(4, shown.getHeight());
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                // PNG is lossless, so every pixel must come back exactly as written.
                assertEquals(picture.getRGB(x, y), shown.getRGB(x, y));
            }
        }
    }

    /**
     * A pencil line marks the picture changed: Exit then asks, and Cancel keeps the program open;
     * an undo with nothing to undo marks nothing, and a save clears the mark.
     */
    @Test
    public void aChangeMarksThePictureUntilSavedAndExitAsksFirst() throws Exception {
        frame = Frames.start(Frames.filled(20, 10, 0xffffffff));
        // An undo with nothing to undo must leave the title without its leading "*" mark.
        frame.undoButton.doClick();
        assertFalse(frame.getTitle().startsWith("*"));
        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 2, 5, 15, 5);
        assertTrue(frame.getTitle().startsWith("*"));

        // the question is answered Cancel from the event thread, which runs while the dialog shows
        final boolean[] asked = new boolean[1];
        // The timer repeats every 50 ms until stopped. It answers Cancel on any showing option
        // pane owned by the frame, and records in the one-element array, which the lambda can
        // write to, that a question was shown.
        Timer answer = new Timer(50, e -> {
            for (Window window : frame.getOwnedWindows()) {
                for (JOptionPane pane : Frames.components(window, JOptionPane.class)) {
                    if (window.isShowing()) {
                        asked[0] = true;
                        pane.setValue(JOptionPane.CANCEL_OPTION);
                    }
                }
            }
        });
        answer.start();
        frame.exit();
        answer.stop();
        // A window still displayable after exit() shows that Cancel kept the program open.
        assertTrue(asked[0] && frame.isDisplayable());

        frame.saveCommand(false);
        assertFalse(frame.getTitle().startsWith("*"));
    }

    /** An image file dropped on the canvas comes in as a selection over the unchanged picture. */
    @Test
    public void aFileDroppedOnTheCanvasBecomesASelection() throws Exception {
        frame = Frames.start(Frames.filled(20, 10, 0xffffffff));
        File file = File.createTempFile("dropped", ".png");
        file.deleteOnExit();
        ImageIO.write(Frames.filled(4, 3, 0xff0000ff), "png", file);
        // Offers the temporary file as a Java file list and claims every flavour.
        final Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return true;
            }

            public Object getTransferData(DataFlavor flavor) {
                return Collections.singletonList(file);
            }
        };
        // The event's accept and completion calls are no-ops and it hands back the Transferable
        // above, so drop() can be called directly with no real drag in progress.
        frame.drop(new DropTargetDropEvent(frame.scrollPane.getDropTarget().getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return true;
            }

            public Transferable getTransferable() {
                return files;
            }

            public void acceptDrop(int action) {
            }

            public void dropComplete(boolean success) {
            }
        });

        SelAra selection = frame.canvas.selection;
        // The dropped 4 x 3 blue picture floats as the selection; (3, 2) is its last pixel.
        assertTrue(selection.isFloating());
        assertEquals(4, selection.getImage().getWidth());
        assertEquals(0xff0000ff, selection.getImage().getRGB(3, 2));
        // The picture under it keeps its width of 20 and its white pixels.
        assertEquals(20, frame.canvas.getImageWidth());
        assertEquals(0xffffffff, frame.canvas.getImage().getRGB(1, 1));
    }
}
