/*
 * Copy brush. The first click marks a source point, and the first drag after that fixes the offset
 * from the stroke to the source. getPaint then builds each stroke's paint from that offset and a
 * 1..255 strength slider. A ghost outline follows the pointer before a source exists, sits on the
 * source until the offset is set, and afterwards tracks the pointer plus the offset. resetCopy
 * clears the source, offset, preview and ghost; the confirm button, Esc through onReset, and
 * clearState all reach it. Brush settings and strength are read from and written to PFileManager
 * under copy_* keys.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class CpyBrshTl extends BrshTl {

    private final Color redOverlay = new Color(255, 50, 50, 230);
    private final Color blueOverlay = new Color(50, 50, 255, 230);
    private ColChannelBar strengthBar;
    private JButton confirmButton;
    /**
     * Null until the first release marks where copying starts. It also switches moveTo, drag,
     * onReset and onRelease between marking and copying.
     */
    private Point sourcePoint;
    /**
     * {dx, dy} from the stroke position to the source. It is set on the first drag after the
     * source is marked and kept until resetCopy, so later strokes reuse the same shift.
     */
    private int[] offset;
    /**
     * Previous ghost position, passed to buildGhost together with the new one and updated after
     * each call.
     */
    private int lastGhostX;
    private int lastGhostY;
    private GhostDashLnShapeGraphOvrl ghostOverlay;

    CpyBrshTl(final HFrm frame, final ImCanv canvas) {
        super(frame, canvas);
    }

    @Override
    final Icon getIcon() {
        return UIUtils.loadIcon("copy_brsh.png");
    }

    @Override
    final String getName() {
        return Lang.strings.toolName;
    }

    @Override
    final void writeHelp(final StyledDocument doc) {
        QG.write(doc, new Object[][]{{"    "}, {getIcon()}, {"  "},
                {"Copy brush Tool:", "bold_und"},
                {"   Copies paint from one point to another using a resizable square,"},
                {"\n              circle or diamond shaped brush."
                        + " This can be useful for photo retouching or 'healing'."},
                {"\n\n              Click once on the canvas to first mark where you want to copy from."},
                {"\n              Then click somewhere else to start copying paint to that location."},
                {"\n              Press the [ Esc ] key or "},
                {"Start New", "regular_und"}, {" button to begin again."},
                {"\n\n              The amount of colour copied can be adjusted by changing the "},
                {"Copy strength", "regular_und"}, {" slider."},
                {"\n              To soften the edges of the brush, use a "},
                {"Feather width", "regular_und"}, {" of 1 or more."},
                {"\n              Lower the copy strength and use feathering"
                        + " to better blend and heal photo blemishes."},
                {"\n\n              If the [ "}, {UIUtils.loadIcon("lock.png")},
                {" ] button is on, then the relative width and height of the brush is kept the same."},
                {"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
                {"\n\n              If an area of the image is selected (the  "},
                {this.frame.selectAreaButton.getSelectedIcon()},
                {"  button is on), then only that area can be painted."}});
    }

    @Override
    final HPopupWin buildPopup(final PaintOpInfo op) {
        // Loads the saved brush size, shape, aspect lock and feather settings, defaulting to a 10
        // by 10 brush with shape 0 when nothing is stored.
        setBrush(PFileManager.getInt("copy_brush_tool_width", 10),
                PFileManager.getInt("copy_brush_tool_height", 10), PFileManager.getInt("copy_shape", 0),
                PFileManager.getBoolean("copy_lock_aspect", true), Boolean.valueOf(PFileManager.getBoolean("copy_brush_feather", false)),
                PFileManager.getInt("copy_feath_width", 10));
        // The size cap defaults to 200 and is written into the spinner tooltips as the upper end
        // of a 1..max range.
        this.maxBrushSize = PFileManager.getInt("copybrush_max_width_height", 200);
        this.widthSpinner.setToolTipText(Lang.format(Lang.strings.widthRangeTip, Integer.valueOf(1), Integer.valueOf(this.maxBrushSize)));
        this.heightSpinner.setToolTipText(Lang.format(Lang.strings.heightRangeTip, Integer.valueOf(1), Integer.valueOf(this.maxBrushSize)));
        super.buildPopup(op);
        return null;
    }

    @Override
    final void onRefresh() {
        super.onRefresh();
        // Saves under the same keys that buildPopup and buildOptionsPanel read, so the next popup
        // restores these values.
        PFileManager.putInt("copy_brush_tool_width", this.brushWidth);
        PFileManager.putInt("copy_brush_tool_height", this.brushHeight);
        PFileManager.putInt("copy_shape", getShape());
        PFileManager.putBoolean("copy_lock_aspect", isAspectLocked());
        PFileManager.putBoolean("copy_brush_feather", isFeathered());
        PFileManager.putInt("copy_feath_width", getFeatherWidth());
        PFileManager.putInt("copy_strength", this.strengthBar.getRoundedValue());
    }

    @Override
    protected final void buildOptionsPanel() {
        // Strength bar from 1 to 255, starting from the saved value, or 255 if none.
        this.strengthBar = ColChannelBFactory.alphaBar(128, 15, true, false, 1.0D, 255.0D,
                PFileManager.getInt("copy_strength", 255), (byte) 2, 1.0D, null);

        this.strengthBar.setToolTip(Lang.strings.strengthText + " (1 -> 255)");
        this.strengthBar.attachTo(this.frame);
        this.toolPanel = new JPanel(new BorderLayout());
        this.toolPanel.add(new JLabel(" " + Lang.strings.strengthText + ":"), "North");
        this.toolPanel.add(this.strengthBar.getPanel(), "Center");

        this.confirmButton = new JButton(Lang.strings.confirmText, UIUtils.loadIcon("green_tick.gif"));
        this.confirmButton.setToolTipText(Lang.strings.confirmTip);
        this.confirmButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                CpyBrshTl.this.resetCopy();
            }
        });
        this.confirmButton.setMargin(new Insets(2, 2, 1, 3));
        final JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        textPanel.add(this.confirmButton);

        this.frame.installKeyBindings(this.confirmButton, null);

        this.toolPanel.add(textPanel, "South");

        // Stays disabled until onRelease marks a source.
        this.confirmButton.setEnabled(false);
    }

    @Override
    final void clearState(final PaintOpInfo op) {
        // resetCopy uses confirmButton, so it has to run before that field is set to null below.
        resetCopy();
        super.clearState(op);
        this.strengthBar = null;
        this.confirmButton = null;
    }

    // forgets the copy source so the next click marks a new one
    private void resetCopy() {
        this.confirmButton.setEnabled(false);
        this.offset = null;
        this.sourcePoint = null;
        clearPreviewState();
        // Clearing pendingItems also drops the ghost, and updateGhost builds a new one on the next
        // move.
        this.pendingItems.clear();
        this.ghostOverlay = null;
        this.canvas.repaint();
    }

    @Override
    final void moveTo(final int x, final int y, final boolean constrain) {
        // With no source yet, the ghost follows the pointer and the brush's own move handling is
        // skipped.
        if (this.sourcePoint == null) {
            updateGhost(x, y, constrain);
            return;
        }
        // With a source but no offset, the ghost is held on the source point while the pointer
        // moves to where copying will start.
        if (this.offset == null)
            updateGhost(this.sourcePoint.x, this.sourcePoint.y, constrain);
        else {
            // While copying, the ghost marks the point copied from: pointer plus offset. A source
            // at (100, 50) and a first drag at (150, 80) give an offset of (-50, -30), so pointer
            // (160, 90) puts the ghost at (110, 60).
            updateGhost(x + this.offset[0], y + this.offset[1], constrain);
        }
        super.moveTo(x, y, constrain);
    }

    private void updateGhost(final int x, final int y, final boolean constrain) {
        final boolean isNew = this.ghostOverlay == null;
        this.ghostOverlay = buildGhost(this.ghostOverlay, x, y, constrain, this.lastGhostX, this.lastGhostY, 3, 2.0F,
                this.redOverlay, this.blueOverlay, 1);
        // Animation settings are applied only once, when the overlay is first built.
        if (isNew) {

            this.ghostOverlay.setAnimating(true);
            this.ghostOverlay.setAnimationFlags(18);
        }
        this.lastGhostX = x;
        this.lastGhostY = y;
    }

    @Override
    final void onExit(final PaintOpInfo op) {
        if (this.ghostOverlay != null) {
            // Removed from pendingItems so it is no longer drawn after exit; the next move builds
            // a new one.
            this.pendingItems.remove(this.ghostOverlay);
            this.ghostOverlay = null;
        }
        super.onExit(op);
    }

    @Override
    final PrecalcedPnt getPaint() {
        // Needs offset set, which drag does before painting. Strength 255 gives 1.0, and 128
        // gives about 0.5.
        return new PrecalcedSelAreaOverMainImageCopyPnt(this.selection, this.offset[0], this.offset[1],
                this.strengthBar.getRoundedValue() / 255.0F);
    }

    @Override
    final void onReset() {
        // Esc first forgets a marked source. Only when none is set does it reset normally.
        if (this.sourcePoint != null) {
            resetCopy();
            return;
        }
        super.onReset();
    }

    final BufferedImage getCopySourceImage() {
        // When the selection is the active operable, its mask is the image copied from; otherwise
        // the canvas image is.
        if (this.canvas.getActiveOperable() == this.selection)
            return this.selection.getMask();
        return this.canvas.getImage();
    }

    @Override
    final void onRelease(final PaintOpInfo op) {
        // Only the first release after a reset marks the source; later releases leave it alone.
        if (this.sourcePoint == null) {
            this.sourcePoint = new Point(op.coord.pixelX, op.coord.pixelY);
            this.confirmButton.setEnabled(true);
        }
        super.onRelease(op);
    }

    @Override
    final void drag(final PaintOpInfo op, final boolean constrain) {
        updateCoord(op);
        // Drags before a source is marked only update the coordinate and paint nothing.
        if (this.sourcePoint != null) {
            // The offset comes from the first drag point only; later drags and strokes keep it.
            if (this.offset == null) {
                this.offset = new int[]{this.sourcePoint.x - op.coord.pixelX, this.sourcePoint.y - op.coord.pixelY};
            }
            super.drag(op, constrain);
        }
    }

}
