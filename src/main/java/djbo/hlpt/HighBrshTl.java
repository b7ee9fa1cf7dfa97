/*
 * A highlighter brush tool built on BrshTl that paints either a darkening or a brightening
 * highlight through precalculated paint objects. Brush size, shape, aspect lock, feathering and
 * maximum size are read from PFileManager when the popup is built; the mode is read in
 * buildOptionsPanel. All of them are written back on every onRefresh. buildOptionsPanel creates
 * the two mode radio buttons that getPaint and onRefresh read, so it must run before either of
 * them.
 */
package djbo.hlpt;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.StyledDocument;

final class HighBrshTl extends BrshTl {
    /**
     * The two buttons share one ButtonGroup, so after buildOptionsPanel exactly one is selected,
     * and darkenRD alone decides the mode.
     */
    private JRadioButton darkenRD, brightenRD;

    HighBrshTl(HFrm mainFrame, ImCanv imCanvas) {
        super(mainFrame, imCanvas);
    }

    @Override
    final Icon getIcon() {
        return UIUtils.loadIcon("highlighter.png");
    }

    @Override
    final String getName() {
        return Lang.strings.highlighterName;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        QG.write(doc, new Object[][]{
                { "    " },
                { getIcon() },
                { "  " },
                { "Highlighter Pen Tool:", "bold_und" },
                { "   Highlights wherever you click using a resizable square, circle or diamond shaped brush." },
                { "\n\n              If the [ " },
                { UIUtils.loadIcon("lock.png") },
                { " ] button is on, then the relative width and height of the brush is kept the same." },
                { "\n\n              Select " },
                { Lang.strings.darkenLabel, "regular_und" },
                { " for a normal highlighter pen that darkens the image." },
                { "\n              Select " },
                { Lang.strings.brightenLabel, "regular_und" },
                { " to use a highligher pen that brightens the image instead." },
                { "\n\n              To soften the edges of the brush, use a " },
                { "Feather width", "regular_und" }, { " of 1 or more." },
                { "\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only." },
                { "\n\n              If an area of the image is selected (the  " },
                { frame.selectAreaButton.getSelectedIcon() },
                { "  button is on), then only that area can be painted." },
                { "\n\n              Note: Painting can be slow for very large sized brushes. " } });
    }

    @Override
    final HPopupWin buildPopup(PaintOpInfo paintOpInfo) {
        // Settings must be loaded before super.buildPopup so the base class builds its controls
        // from them. Defaults are a 20 x 20 brush, shape 0, aspect locked, no feather, feather
        // width 4.
        setBrush(PFileManager.getInt("hlight_brush_tool_width", 20), PFileManager.getInt(
                "hlight_brush_tool_height", 20), PFileManager.getInt(
                "hlight_brush_shape", 0), PFileManager.getBoolean(
                "hlight_brush_lock_aspect", true), Boolean.valueOf(PFileManager.getBoolean(
                "hlight_brush_feather", false)), PFileManager.getInt(
                "hlight_brush_feath_width", 4));

        // This key is not specific to the highlighter, so the limit read here and written back in
        // onRefresh is shared with any other code that uses the same key. The default is 1000.
        maxBrushSize = PFileManager.getInt("paintbrush_eraser_max_width_height", 1000);

        // The tooltips state the allowed range of 1 to maxBrushSize, so they are set only after
        // maxBrushSize has been read.
        widthSpinner
                .setToolTipText(Lang.format(Lang.strings.widthRangeTooltip, 1, maxBrushSize));
        heightSpinner
                .setToolTipText(Lang.format(Lang.strings.heightRangeTooltip, 1,
                        maxBrushSize));

        super.buildPopup(paintOpInfo);

        // The result of super.buildPopup is discarded and null is returned to the caller.
        return null;
    }

    @Override
    final void onRefresh() {
        // The base class refreshes first, so the values saved below reflect the state after
        // super.onRefresh.
        super.onRefresh();

        PFileManager.putInt("hlight_brush_tool_width", brushWidth);
        PFileManager.putInt("hlight_brush_tool_height", brushHeight);
        PFileManager.putInt("hlight_brush_shape", getShape());
        PFileManager.putBoolean("hlight_brush_lock_aspect", isAspectLocked());
        PFileManager.putBoolean("hlight_brush_feather", isFeathered());
        PFileManager.putInt("hlight_brush_feath_width", getFeatherWidth());
        // Stored as true for darken and false for brighten. buildOptionsPanel reads it back with
        // true (darken) as the default.
        PFileManager.putBoolean("hlight_brush_mode", darkenRD.isSelected());

        PFileManager.putInt("paintbrush_eraser_max_width_height", maxBrushSize);
    }

    @Override
    protected final void buildOptionsPanel() {
        // Falls back to darken when no mode has been stored.
        boolean darken = PFileManager.getBoolean("hlight_brush_mode", true);
        darkenRD = new JRadioButton(Lang.strings.darkenLabel);
        brightenRD = new JRadioButton(Lang.strings.brightenLabel);
        ButtonGroup bg = new ButtonGroup();

        // button panel
        toolPanel = new JPanel(new GridLayout(2, 1, 0, 0));

        // Setting one button and its opposite before grouping them guarantees a single selection
        // whatever value was stored.
        darkenRD.setSelected(darken);
        brightenRD.setSelected(!darken);
        bg.add(darkenRD);
        bg.add(brightenRD);

        frame.installKeyBindings(darkenRD, null);
        frame.installKeyBindings(brightenRD, null);

        toolPanel.add(darkenRD);
        toolPanel.add(brightenRD);
    }

    @Override
    final PrecalcedPnt getPaint() {
        // Both paints receive the canvas paint together with the active operable's mask and
        // overlay offset, read at the time of this call, so the highlight follows the operable's
        // current mask and position.
        if (darkenRD.isSelected())
            return new PrecalcedDarkenHlightPnt(canvas.paint, canvas.getActiveOperable().getMask(),
                    canvas.getActiveOperable().getOverlayX(), canvas.getActiveOperable().getOverlayY());
        return new PrecalcedBrightHlightPnt(canvas.paint, canvas.getActiveOperable().getMask(),
                canvas.getActiveOperable().getOverlayX(), canvas.getActiveOperable().getOverlayY());
    }

    @Override
    final void drag(PaintOpInfo paintOpInfo, boolean force) {
        // The brush is built from the current settings before the base class paints.
        updateBrush();

        super.drag(paintOpInfo, force);
    }
}
