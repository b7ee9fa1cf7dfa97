/*
 * Turns a finished scissors shape into a selection change. onOverlayChanged picks a source image,
 * builds a ghost overlay from the toolbar's ghost shape, then unions, subtracts, intersects or
 * replaces the canvas selection by which select button is on; an empty ghost commits history
 * instead.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class ScsSlTlSubTl extends SlTlSubTl {

    ScsSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl main) {
        super(frame, canvas, main);
    }

    @Override
    final void updateInfo(PaintOpInfo opInfo) {
        toolbar.onPress(opInfo);
    }

    @Override
    final boolean hasOptions() {
        return true;
    }

    @Override
    final void onOverlayChanged(GhostDashLnShapeGraphOvrl dashOvrl) {
        BufferedImage image = canvas.getImage();
        // Unless a new selection is being made, the clear overlay and any selection overlay are
        // painted onto a copy, so the ghost is built from the image with them applied while the
        // canvas image stays untouched.
        if (!toolbar.selectNewButton.isSelected()) {
            if (toolbar.clearOverlay != null) {
                image = ImUtils.duplicate(image);
                Graphics2D g = image.createGraphics();
                toolbar.clearOverlay.paint(image, g);
                if (canvas.selection.hasSelection())
                    canvas.selection.getOverlay().paint(image, g);
                g.dispose();
            }
        }
        ImGraphOvrl ghostOvrl = null;
        // Minus and intersect build a white-painted ghost, and only when a selection exists to
        // combine with; other modes take pixels from the image.
        if (toolbar.selectMinusButton.isSelected() || toolbar.selectIntersectButton.isSelected()) {
            if (canvas.selection.hasSelection())
                ghostOvrl = ImGraphOvrl.createFromPaint(toolbar.ghostOverlay, Color.white,
                    frame.getSelectionSettings(), canvas);
        }
        else
            ghostOvrl = ImGraphOvrl.createFromImage(toolbar.ghostOverlay, image, frame.getSelectionSettings(), canvas);
        // A ghost with zero width or height counts as nothing cut and goes to the else branch.
        if (ghostOvrl != null && ghostOvrl.getBounds().width > 0 && ghostOvrl.getBounds().height > 0) {
            if (toolbar.selectUnionButton.isSelected())
                canvas.selection.unionOverlay(ghostOvrl, true);
            else if (toolbar.selectMinusButton.isSelected())
                canvas.selection.mergeOverlay(ghostOvrl);
            else if (toolbar.selectIntersectButton.isSelected())
                canvas.selection.intersectOverlay(ghostOvrl);
            else
                canvas.selection.setOverlay(ghostOvrl);
            toolbar.pendingItems.remove(toolbar.ghostOverlay);
            toolbar.setMode(canvas.selection.hasSelection() ? (byte) 2 : (byte) 0);
            toolbar.setClearOverlayVisible(false);
            canvas.repaint();
        }
        else {
            // Nothing usable was cut, so the toolbar commits to history and the selection flag
            // follows whether a selection still exists.
            toolbar.commitToHistory();
            canvas.setSelectionActive(canvas.selection.hasSelection());
        }
    }

}
