package djbo.hlpt;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * The transform tool, driven through its options as the user does: its apply buttons act on a
 * typed Space or Enter (or a mouse release over them), the size fields on a typed Enter.
 */
public class TransformTest {

    private static final int WHITE = 0xffffffff;
    private static final int RED = 0xffff0000;
    private static final int BLACK = 0xff000000;

    private HFrm frame;

    @After
    public void closeFrame() {
        frame.dispose();
    }

    /** Typing half the width and Enter (the aspect lock is on) halves both sides; undo restores. */
    @Test
    public void resizeToHalfHalvesWidthAndHeightAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(40, 20, WHITE));
        // Tab 0 holds the size fields.
        JTabbedPane tabs = openTab(0);
        JTextField width = find(tabs, JTextField.class, Lang.strings.widthTip);
        width.setText("20");
        // A typed Enter, which is what the field acts on; setText alone changes nothing.
        type(width, '\n');
        // With the aspect lock, 40 x 20 halved in width becomes 20 x 10.
        assertSize(20, 10, frame.canvas.getImage());
        frame.undoButton.doClick();
        assertSize(40, 20, frame.canvas.getImage());
    }

    /**
     * A horizontal flip mirrors the pixels, and is an undo step of its own: undoing a later
     * pencil stroke keeps the flip.
     */
    @Test
    public void flipHorizontalMirrorsAPixelAsItsOwnUndoStep() throws Exception {
        BufferedImage original = Frames.filled(40, 20, WHITE);
        original.setRGB(2, 3, RED);
        frame = Frames.start(original);
        press(openTab(1), Lang.strings.flipHorizontalTip);
        BufferedImage image = frame.canvas.getImage();
        // Mirrored across a width of 40, x = 2 goes to 39 - 2 = 37.
        assertEquals(RED, image.getRGB(37, 3));
        assertEquals(WHITE, image.getRGB(2, 3));
        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 5, 10, 20, 10);
        assertEquals(BLACK, frame.canvas.getImage().getRGB(10, 10));
        // The first undo takes back the pencil stroke only.
        frame.undoButton.doClick();
        image = frame.canvas.getImage();
        assertEquals(WHITE, image.getRGB(10, 10));
        assertEquals(RED, image.getRGB(37, 3));
        frame.undoButton.doClick();
        image = frame.canvas.getImage();
        assertEquals(RED, image.getRGB(2, 3));
        assertEquals(WHITE, image.getRGB(37, 3));
    }

    /**
     * Rotating a 40 x 20 image by 90 degrees (the default choice) gives a 20 x 40 image, turned
     * clockwise: (x, y) goes to (19 - y, x).
     */
    @Test
    public void rotateBy90SwapsWidthAndHeightAndUndoRestores() throws Exception {
        BufferedImage original = Frames.filled(40, 20, WHITE);
        original.setRGB(2, 3, RED);
        original.setRGB(39, 19, BLACK);
        frame = Frames.start(original);
        press(openTab(2), Lang.strings.rotateTip);
        BufferedImage image = frame.canvas.getImage();
        assertSize(20, 40, image);
        // (2, 3) goes to (19 - 3, 2) = (16, 2), and (39, 19) to (0, 39).
        assertEquals(RED, image.getRGB(16, 2));
        assertEquals(BLACK, image.getRGB(0, 39));
        frame.undoButton.doClick();
        assertSize(40, 20, frame.canvas.getImage());
        assertEquals(RED, frame.canvas.getImage().getRGB(2, 3));
    }

    /** With an area cut out by the scissors, the flip mirrors that area only. */
    @Test
    public void flipOfAScissorsSelectionMirrorsTheSelectedArea() throws Exception {
        BufferedImage original = Frames.filled(40, 20, WHITE);
        original.setRGB(6, 6, RED);
        original.setRGB(30, 6, RED);
        frame = Frames.start(original);
        // The selected area's notice is turned off, as its "don't show again" box does.
        PFileManager.putBoolean("dont_show_sel_area_float_trans", true);
        Frames.select(frame, ScsTl.class);
        // Selects (5, 5) to (15, 15), 10 x 10.
        Frames.drag(frame, 5, 5, 10, 10, 15, 15);
        SelAra selection = frame.canvas.selection;
        assertEquals(new java.awt.Rectangle(5, 5, 10, 10), selection.getOverlayBounds());
        press(openTab(1), Lang.strings.flipHorizontalTip);
        BufferedImage selected = selection.getImage();
        assertSize(10, 10, selected);
        // Pixel (6, 6) is (1, 1) inside the area; mirrored across a width of 10 it lands at (8,
        // 1).
        assertEquals(RED, selected.getRGB(8, 1));
        assertEquals(WHITE, selected.getRGB(1, 1));
        assertEquals(new java.awt.Rectangle(5, 5, 10, 10), selection.getOverlayBounds());
        // The red pixel outside the area keeps its place.
        assertEquals(RED, frame.canvas.getImage().getRGB(30, 6));
    }

    /**
     * Dragging the top-left perspective corner of a 320 x 240 picture to (40, 10) and applying
     * gives a 320 x 240 picture with the image as the quad (40, 10), (320, 0), (320, 240),
     * (0, 240) on the background colour; undo restores.
     */
    @Test
    public void perspectiveCornerDragGivesTheQuadOnAPictureOfTheSameSizeAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(320, 240, RED));
        JTabbedPane tabs = openTab(4);
        // A press at the corner, a small move, then the release at (40, 10) drags the top-left
        // handle.
        Frames.drag(frame, 0, 0, 1, 0, 40, 10);
        press(tabs, Lang.strings.applyPerspectiveTip);
        BufferedImage image = frame.canvas.getImage();
        assertSize(320, 240, image);
        assertEquals(WHITE, image.getRGB(39, 10));
        assertEquals(RED, image.getRGB(40, 10));
        // The top edge runs from (40, 10) to (320, 0), so at x = 180 it lies at y = 5: y = 3 is
        // background and y = 7 is picture.
        assertEquals(WHITE, image.getRGB(180, 3));
        assertEquals(RED, image.getRGB(180, 7));
        assertEquals(RED, image.getRGB(318, 2));
        assertEquals(RED, image.getRGB(319, 120));
        assertEquals(RED, image.getRGB(2, 237));
        frame.undoButton.doClick();
        assertSize(320, 240, frame.canvas.getImage());
        assertEquals(RED, frame.canvas.getImage().getRGB(39, 10));
    }

    /** A width typed, then another tool picked: the field's focus loss comes after the switch. */
    @Test
    public void widthFieldLosingFocusAfterAnotherToolIsPickedIsNoError() throws Exception {
        frame = Frames.start(Frames.filled(40, 20, WHITE));
        JTextField width = find(openTab(0), JTextField.class, Lang.strings.widthTip);
        width.setText("20");
        Frames.select(frame, PlTl.class);
        // The focus loss is delivered by hand after the tool switch; the test passes if no
        // exception is thrown.
        for (FocusListener listener : width.getFocusListeners()) {
            listener.focusLost(new FocusEvent(width, FocusEvent.FOCUS_LOST));
        }
    }

    /** Presses the transform tool's button and shows the options tab of the given index. */
    private JTabbedPane openTab(int index) {
        Frames.select(frame, TrnsTl.class);
        // The first tabbed pane in the options bar.
        JTabbedPane tabs = Frames.components(frame.optionsBar, JTabbedPane.class).get(0);
        tabs.setSelectedIndex(index);
        return tabs;
    }

    /** Presses the button of the given tool tip with the Space key. */
    private static void press(Container options, String toolTip) {
        type(find(options, AbstractButton.class, toolTip), ' ');
    }

    private static void type(Component component, char key) {
        // KeyEvent requires VK_UNDEFINED as the key code of a KEY_TYPED event and throws
        // otherwise.
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, key));
    }

    /** The first component of the type with the tool tip in the tree. */
    private static <T extends JComponent> T find(Container root, Class<T> type, String toolTip) {
        // get() throws if nothing matches, failing the test.
        return Frames.components(root, type).stream().filter(c -> toolTip.equals(c.getToolTipText())).findFirst().get();
    }

    private static void assertSize(int width, int height, BufferedImage image) {
        // Both sides are compared as one "w x h" string, so a failure shows width and height
        // together.
        assertEquals(width + " x " + height, image.getWidth() + " x " + image.getHeight());
    }
}
