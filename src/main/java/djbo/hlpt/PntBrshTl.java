/*
 * A BrshTl paint brush that paints with the canvas's current paint. buildPopup reads the width,
 * height, shape, aspect lock, feathering and feather width from stored preferences, applies them
 * with setBrush, then lets the base class build the popup. onRefresh writes the same values back
 * under the same keys, so the next buildPopup starts from what was last used. Each drag first
 * updates the brush and then passes the point to the base stroke code.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class PntBrshTl extends BrshTl {
	
	PntBrshTl(HFrm mF, ImCanv iC) {
		super(mF, iC);
	}
	
	@Override
	final Icon getIcon() {
		return UIUtils.loadIcon("paint_brush.png");
	}
	
	@Override
	final String getName() {
		return Lang.strings.paintBrushTool;
	}
	
	@Override
	final void writeHelp(StyledDocument sD) {
		Object[][] data = {
			{"    "},
			{getIcon()},
			{"  "},
			{"Paint Brush Tool:", "bold_und"},
			{"   Paints wherever you click using a resizable square, circle or diamond shaped brush."},
			{"\n\n              If the [ "}, {UIUtils.loadIcon("lock.png")}, {" ] button is on, then the relative width and height of the brush is kept the same."},
			{"\n\n              To soften the edges of the brush, use a "}, {"Feather width", "regular_und"}, {" of 1 or more."},
			{"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
			{"\n\n              If an area of the image is selected (the  "},
			{frame.selectAreaButton.getSelectedIcon()},
			{"  button is on), then only that area can be painted."},
			{"\n\n              Note: Painting can be slow for very large sized brushes. "}
		};
		QG.write(sD, data);
	}
	
	@Override
	final HPopupWin buildPopup(PaintOpInfo paintInfo) {
		int width;
		
		// The fallbacks passed in are a 10 by 10 brush, shape 0, aspect locked, feathering on and
		// feather width 4.
		width = PFileManager.getInt("paint_brush_tool_width", 10);
		int height = PFileManager.getInt("paint_brush_tool_height", 10);
		int shape = PFileManager.getInt("paint_brush_shape", 0);
		boolean lockAspect = PFileManager.getBoolean("paint_brush_lock_aspect", true);
		boolean feather = PFileManager.getBoolean("paint_brush_feather", true);
		int featherWidth = PFileManager.getInt("paint_brush_feath_width", 4);
		
		setBrush(width, height, shape, lockAspect, feather, featherWidth);
		
		// Nothing in this class changes maxBrushSize, so onRefresh writes this value back as it
		// was read.
		maxBrushSize = PFileManager.getInt("paintbrush_eraser_max_width_height", 1000);
		
		// The tooltips state the allowed size range of 1 to maxBrushSize, default 1000.
		widthSpinner.setToolTipText(Lang.format(Lang.strings.brushWidthTip, 1, maxBrushSize));
		heightSpinner.setToolTipText(Lang.format(Lang.strings.brushHeightTip, 1, maxBrushSize));
		
		super.buildPopup(paintInfo);
		// The base class still builds the popup, but callers of this override always get null.
		return null;
	}
	
	@Override
	final void onRefresh() {
		// The base refresh runs first, so the fields and getters saved below hold its updated
		// values.
		super.onRefresh();
		PFileManager.putInt("paint_brush_tool_width", brushWidth);
		PFileManager.putInt("paint_brush_tool_height", brushHeight);
		PFileManager.putInt("paint_brush_shape", getShape());
		PFileManager.putBoolean("paint_brush_lock_aspect", isAspectLocked());
		PFileManager.putBoolean("paint_brush_feather", isFeathered());
		PFileManager.putInt("paint_brush_feath_width", getFeatherWidth());
		PFileManager.putInt("paintbrush_eraser_max_width_height", maxBrushSize);
	}
	
	@Override
	final PrecalcedPnt getPaint() {
		return canvas.paint;
	}
	
	@Override
	final void drag(PaintOpInfo paintInfo, boolean constrain) {
		// The brush is rebuilt from the current settings on every drag event, before the base
		// class paints.
		updateBrush();
		super.drag(paintInfo, constrain);
	}
	
}
