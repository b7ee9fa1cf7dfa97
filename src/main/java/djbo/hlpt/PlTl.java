package djbo.hlpt;

import java.awt.Point;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class PlTl extends Tl {
	
	private boolean drawing;
	private boolean pending;
	private int lastX;
	private int lastY;
	
	// constrains strokes to straight lines while the modifier key is held
	private CtrlKeyDownCoordHelper coordHelper = new CtrlKeyDownCoordHelper();
	
	PlTl(HFrm mF, ImCanv iC) {
		super(mF, iC);
	}
	
	@Override
	final Icon getIcon() {
		return UIUtils.loadIcon("pencil.png");
	}
	
	@Override
	final String getName() {
		return Lang.strings.pencilTool;
	}
	
	@Override
	final void writeHelp(StyledDocument sD) {
		Object[][] data = {
			{"    "},
			{getIcon()},
			{"  "},
			{"Pencil Tool:", "bold_und"},
			{"   Colours pixels one at a time wherever you click."},
			{"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
			{"\n\n              If an area of the image is selected (the  "},
			{frame.selectAreaButton.getSelectedIcon()},
			{"  button is on), then only that area can be painted."}
		};
		QG.write(sD, data);
	}
	
	@Override
	final void drag(PaintOpInfo paintInfo, boolean inPreviewWindow) {
		// The first drag event starts a stroke; later ones join the previous point to the new one.
		if (drawing) continueStroke(paintInfo);
		else startStroke(paintInfo);
		canvas.repaint();
	}
	
	@Override
	final void onRelease(PaintOpInfo paintInfo) {
		finishStroke(paintInfo.getOperable());
	}
	
	@Override
	final void clearState(PaintOpInfo paintInfo) {
		finishStroke(paintInfo.getOperable());
		super.clearState(paintInfo);
	}
	
	@Override
	final void onHover(PaintOpInfo paintInfo, boolean hoveredInEditor) {
		finishStroke(paintInfo.getOperable());
	}
	
	@Override
	final void onClick(PaintOpInfo paintInfo) {
		finishStroke(paintInfo.getOperable());
	}
	
	@Override
	final void onFinish(boolean switchedFromButtonTool) {
		finishStroke(canvas.getActiveOperable());
		super.onFinish(switchedFromButtonTool);
	}
	
	/**
	 * Ends any stroke in progress: the drawn pixels are applied to the operable, its affected area
	 * is reset, then the history commit clears drawing, pending and coordHelper. With no stroke
	 * active this does nothing.
	 */
	private void finishStroke(PntOperable pntOperable) {
		// if drawing
		if (drawing) {
			pntOperable.applyAreaIfAny(); // keep the drawn pixels
		}
		if (pending) {
			pntOperable.resetArea();
		}
		if (drawing) {
			// update undo and redo history
			commitToHistory();
		}
	}
	
	private void startStroke(PaintOpInfo paintInfo) {
		PntOperable pntOperable = paintInfo.getOperable();
		PntOpAffArea affectedArea = pntOperable.getAffectedArea();
		// Reset so the affected area covers only this stroke.
		affectedArea.reset();
		
		Point point = paintInfo.getPoint();
		drawing = true;
		pending = true;
		
		// draw at the first mouse down point
		pntOperable.paintPixel(point.x, point.y, canvas.paint);
		pntOperable.getAffectedArea().include(point.x, point.y);
		coordHelper.reset();
		// The anchor is set only if Ctrl is already down when the stroke starts.
		if (canvas.ctrlDown) {
			coordHelper.setAnchor(point.x, point.y);
		}
		lastX = point.x;
		lastY = point.y;
	}
	
	private void continueStroke(PaintOpInfo paintInfo) {
		PntOperable pntOperable = paintInfo.getOperable();
		
		// get current mouse cursor position
		Point point = paintInfo.getPoint();
		
		// get last cursor position
		int pointX = point.x;
		int pointY = point.y;
		int lX = lastX;
		int lY = lastY;
		
		// get pixel distance between the two points
		int xStep, yStep;
		// Truncated Euclidean distance, e.g. (0,0) to (3,4) gives 5 steps and 6 painted pixels.
		// Integer points differ by at least 1, so this is 0 only for a repeated point.
		int numSteps = (int) Math.sqrt((pointX - lX) * (pointX - lX) + (pointY - lY) *  (pointY - lY));
		
		// if the pixel distance is not "no distance"
		if (numSteps != 0) {
			// fill each pixel between these two points using straight lines
			PrecalcedPnt pcPnt = canvas.paint;
			
			// endX, endY and lastX are read from point after this call, so any change it makes to
			// point takes effect.
			final byte constraint = coordHelper.constrainPoint(canvas.ctrlDown, point);
			
			// prepare to paint
			final int endX = point.x;
			final int endY = point.y;
			boolean assignedCoordToConstrainHelper = false;
			xStep = endX - lX;
			yStep = endY - lY;
			
			float xPixel = lX;
			float yPixel = lY;
			
			// compute the step size
			float xPixelStep = ((float) xStep) / numSteps;
			float yPixelStep = ((float) yStep) / numSteps;
			int ix, iy;
			// <= paints both ends; the first pixel repeats the previous segment's end.
			for (int step = 0; step <= numSteps; ++step) {
				ix = Math.round(xPixel);
				iy = Math.round(yPixel);
				// if that pixel is in the image
				if (pntOperable.isInside(ix, iy)) {
					// if assigning to coordHelper, do so once, right before drawing the first point (as that point is now constrained)
					if (!assignedCoordToConstrainHelper) {
						assignedCoordToConstrainHelper = true;
						coordHelper.setPoint(constraint, endX, endY);
					}
					
					// set the pixel
					pntOperable.paintPixel(ix, iy, pcPnt);
					pntOperable.getAffectedArea().include(ix, iy);
				}
				// step along a pixel
				xPixel += xPixelStep;
				yPixel += yPixelStep;
			}
			
			// cache the point so we know where the last point was
			lastX = point.x;
			lastY = point.y;
		}
	}
	
	// continues the stroke at the given pixel coordinate
	@Override
	final void onDragAt(PaintOpInfo paintInfo, boolean circleModifierDown, PixelCoord pixelCoord) {
		// Acts only mid-stroke with the modifier down; the anchor becomes the offset point.
		coordHelper.reset();
		// if canvas is drawing
		if (circleModifierDown && drawing) {
			Point pt;
			pt = paintInfo.getOffsetPoint(pixelCoord.pixelX, pixelCoord.pixelY);
			coordHelper.setAnchor(pt.x, pt.y);
			
			// The new coord goes on a copy, so the caller's paintInfo keeps its own.
			PaintOpInfo newPaintInfo = paintInfo.copy();
			newPaintInfo.coord = pixelCoord;
			drag(newPaintInfo, false);
		}
	}
	
	@Override
	final void commitToHistory() {
		super.commitToHistory();
		drawing = false;
		pending = false;
		coordHelper.reset();
	}
	
}
