package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Test;

/**
 * The gradient tool opens its dialog when pressed; the dialog changes the canvas when its OK
 * button is pressed.
 */
public class GradientTest {

    /**
     * Mid grey, 0x80 in each channel, so a red raised to 255 stands out from green and blue that
     * stay at 0x80.
     */
    private static final int GREY = 0xff808080;

    private HFrm frame;

    @After
    public void closeFrameAndDialog() {
        // The dialog is a frame of its own, so disposing the main frame leaves it open; a dialog
        // left showing would be found by openDialog in the next test.
        for (Frame window : Frame.getFrames()) {
            if (window instanceof TrDialog && window.isDisplayable()) {
                window.dispose();
            }
        }
        frame.dispose();
    }

    /**
     * With Red ticked and the default Linear pattern (white at the centre, black at the
     * bottom-right corner) and bars (full red at the start, no change at the end), OK raises the
     * red of the top-left half to 255 and leaves the bottom-right corner nearly as it was, as an
     * undo step of its own.
     */
    @Test
    public void linearRedGradientBrightensOneEndAndUndoRestores() throws Exception {
        frame = Frames.start(Frames.filled(40, 20, GREY));
        Frames.select(frame, GradTl.class);
        TrDialog dialog = openDialog();
        // While the dialog shows, the main frame is disabled.
        assertFalse(frame.isEnabled());
        String red = Lang.strings.red.toLowerCase();
        String tip = Lang.format(Lang.strings.enableChannelTip, red);
        // The box is found by its translated tool tip, so the test holds in any language.
        for (JCheckBox b : Frames.components(dialog.getContentPane(), JCheckBox.class)) {
            if (tip.equals(b.getToolTipText())) {
                b.doClick();
            }
        }
        click(dialog, Lang.strings.ok);
        assertFalse(dialog.isDisplayable());
        assertTrue(frame.isEnabled());
        BufferedImage image = frame.canvas.getImage();
        // Red goes to 255; green and blue stay at 0x80.
        assertEquals(0xffff8080, image.getRGB(0, 0));
        assertEquals(0xffff8080, image.getRGB(15, 8));
        // The black end means no change, so the corner's red stays near 0x80; the bound below 0x90
        // allows for interpolation.
        int cornerRed = image.getRGB(39, 19) >> 16 & 0xff;
        assertTrue("corner red " + cornerRed, cornerRed >= 0x80 && cornerRed < 0x90);
        // Only Red is ticked, so green and blue keep 0x8080.
        assertEquals(0x8080, image.getRGB(39, 19) & 0xffff);
        // its own undo step: undoing a later pencil stroke keeps the gradient
        Frames.select(frame, PlTl.class);
        Frames.drag(frame, 5, 10, 20, 10);
        // The first undo takes back the pencil stroke only.
        frame.undoButton.doClick();
        assertEquals(0xffff8080, frame.canvas.getImage().getRGB(10, 10));
        frame.undoButton.doClick();
        image = frame.canvas.getImage();
        assertEquals(GREY, image.getRGB(0, 0));
        assertEquals(GREY, image.getRGB(30, 15));
    }

    /**
     * The blank canvas is a picture the tool works on; when the dialog closes the gradient tool
     * lets go, so pressing its button again shows the dialog again.
     */
    @Test
    public void toolButtonOpensTheDialogAgainAfterOk() throws Exception {
        // started with no file, on the blank canvas
        frame = new HFrm(null);
        GradTl tool = Frames.select(frame, GradTl.class);
        TrDialog first = openDialog();
        click(first, Lang.strings.ok);
        assertFalse(first.isDisplayable());
        assertFalse(frame.toolButtons.get(tool).isSelected());

        frame.toolButtons.get(tool).doClick();
        TrDialog second = openDialog();
        assertFalse(frame.isEnabled());
        click(second, Lang.strings.cancel);
        assertFalse(second.isDisplayable());
        assertTrue(frame.isEnabled());
    }

    private static void click(TrDialog dialog, String text) {
        for (AbstractButton b : Frames.components(dialog.getContentPane(), AbstractButton.class)) {
            if (text.equals(b.getText())) {
                b.doClick();
            }
        }
    }

    private static TrDialog openDialog() {
        for (Frame window : Frame.getFrames()) {
            if (window instanceof TrDialog && window.isVisible()) {
                return (TrDialog) window;
            }
        }
        throw new AssertionError("no gradient dialog shown");
    }
}
