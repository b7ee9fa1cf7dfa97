/*
 * Base for canvas tools: it holds the frame, the canvas and the canvas's selection, and gives
 * every input and lifecycle hook an empty or simple default that subclasses override. The
 * finishing defaults go to canvas history: activate calls onFinish(true), which, like
 * commitChanges, commits the history. Options are shown through getOptionsComponent, which prefers
 * the panel that buildPopup wraps around optionsComponent.
 */
package djbo.hlpt;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

abstract class Tl {
    final HFrm frame;
    final ImCanv canvas;
    final SelAra selection;
    /**
     * Cleared by clearState together with both option fields.
     */
    final List pendingItems = new LinkedList();
    JComponent optionsComponent;
    JPanel optionsPanel;

    Tl(HFrm frame, ImCanv canvas) {
        this.frame = frame;
        this.canvas = canvas;
        selection = canvas.selection;
    }

    abstract Icon getIcon();

    abstract String getName();

    abstract void writeHelp(StyledDocument styleddocument);

    void onStart(PaintOpInfo info) {}

    final JComponent getOptionsComponent() {
        if(optionsPanel != null)
            return optionsPanel;
        else
            return optionsComponent;
    }

    void onDrag(PaintOpInfo info, boolean group) {
        drag(info, group);
    }

    void drag(PaintOpInfo info, boolean group) {}

    void onRelease(PaintOpInfo info) {}

    void onMove(PaintOpInfo info) {}

    /**
     * Wraps optionsComponent after a spacer of the frame's row height, so later
     * getOptionsComponent calls return the wrapper; the default returns no popup.
     */
    HPopupWin buildPopup(PaintOpInfo info) {
        optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        optionsPanel.add(UIUtils.createSpacer(1, frame.rowHeight));
        if(optionsComponent != null)
            optionsPanel.add(optionsComponent);
        return null;
    }

    void clearState(PaintOpInfo info) {
        pendingItems.clear();
        optionsPanel = null;
        optionsComponent = null;
    }

    void onHover(PaintOpInfo info, boolean pressed) {}

    void onEnter(PaintOpInfo info) {}

    void onExit(PaintOpInfo info) {}

    boolean handleKey(KeyEvent key) {
        return false;
    }

    void setPaint(Paint paint) {}

    void refreshPreview() {}

    void onClick(PaintOpInfo info) {}

    boolean isActive() {
        return false;
    }

    void onText(String str, Paint paint, Point point) {}

    void onImage(BufferedImage image, Point point, boolean doCountEvent) {}

    BufferedImage getSelectedImage()
        throws AbortActionException {
        return null;
    }

    BufferedImage getSourceImage()
        throws AbortActionException {
        return null;
    }

    void commitChanges() {
        commitToHistory();
    }

    /**
     * Default activation feeds a synthetic Enter press to handleKey, so a subclass that handles
     * Enter also handles activation.
     */
    boolean onActivate(PaintOpInfo info) {
        return handleKey(new KeyEvent(canvas, 0, 0L, 0, KeyEvent.VK_ENTER, '\n'));
    }

    void onCancel() {}

    void onDragAt(PaintOpInfo info, boolean group, PixelCoord pixelcoord) {}

    void onDeactivate() {}

    void onReset() {}

    void setEnabled(boolean enabled) {}

    void activate() {
        onFinish(true);
    }

    /**
     * Replays the canvas's last operation as a click.
     */
    void refreshSelection() {
        onClick(canvas.lastOpInfo);
    }

    void onFinish(boolean flag) {
        commitToHistory();
    }

    void onRefresh() {}

    void onSelect() {}

    void onDeselect() {}

    void commitToHistory() {
        canvas.getHistory().commit();
    }

    void onOpen() {}

    void onClose() {}

    Cursor getCursor(PixelCoord pixelcoord) {
        return HFrm.defaultCursor;
    }

    void onUpdate() {}

    final void deselectIfActive() {
        if(frame.activeTool == this)
            frame.deselectTool();
    }

    BufferedImage getPreviewImage() {
        return null;
    }
}
