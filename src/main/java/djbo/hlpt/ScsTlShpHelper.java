package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The cut shape of the area-selection tools. A rectangle, ellipse or polygon is dragged out from
 * the pressed point and is complete on release; a freehand outline is drawn as one or more line
 * segments, one per press, until the Grab Area button completes it. The shape being drawn is kept
 * in the tool's ghost overlay.
 */
final class ScsTlShpHelper {
	private static final int RECTANGLE = 0;
	private static final int ELLIPSE = 1;
	private static final int POLYGON = 2;
	private static final int FREEHAND = 3;

	private final ImCanv canvas;
	private final BaseAraSlMvTl tool;
	private final JComboBox shapeCombo;
	private final JSpinner sidesSpinner;
	private final JPanel sidesPanel;
	private final PolyAngRndCmbo roundingCombo;
	private final JButton backButton;
	private final JButton grabButton;
	private final JPanel shapePanel;
	// Freehand: the point count of the outline when each line segment was started
	private final ArrayList segmentStarts = new ArrayList();
	// Holds Ctrl-drawn freehand lines at 45 or 90 degrees
	private final CtrlKeyDownCoordHelper coordHelper = new CtrlKeyDownCoordHelper();
	// Set from the first point of a press until its release
	private boolean pressed;

	ScsTlShpHelper(HFrm frame, ImCanv canvas, BaseAraSlMvTl tool) {
		this.canvas = canvas;
		this.tool = tool;
		this.shapeCombo = new JComboBox(new String[] { Lang.strings.shapeRectangle, Lang.strings.shapeEllipse, Lang.strings.shapePolygon, Lang.strings.shapeFreehand });
		UIUtils.setSmallFont(this.shapeCombo);
		this.shapeCombo.setToolTipText(Lang.strings.cutShapeTip);
		// The stored shape is kept to 0..3, the combo's indexes.
		this.shapeCombo.setSelectedIndex(PFileManager.getInt("scissors_shape", RECTANGLE, RECTANGLE, FREEHAND));
		frame.registerComponent("UneditableJComboBox", this.shapeCombo);
		this.shapeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ScsTlShpHelper.this.updateState();
			}
		});
		// Polygons have 3 to 30 sides, 5 by default.
		this.sidesSpinner = new JSpinner(new SpinnerNumberModel(PFileManager.getInt("scissors_poly_sides", 5, 3, 30), 3, 30, 1));
		frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(this.sidesSpinner));
		this.sidesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		this.sidesPanel.add(new JLabel(Lang.strings.polygonSides + ":"));
		this.sidesPanel.add(this.sidesSpinner);
		this.roundingCombo = new PolyAngRndCmbo(frame);
		// The stored rounding is kept to the combo's indexes 0..20.
		this.roundingCombo.setSelectedIndex(PFileManager.getInt("scissors_rounding", 0, 0, 20));
		this.backButton = new JButton(Lang.strings.freehandBack, UIUtils.loadIcon("undo.png"));
		this.backButton.setToolTipText(Lang.strings.freehandBackTip);
		frame.installKeyBindings(this.backButton, null);
		this.backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ScsTlShpHelper.this.back();
			}
		});
		this.grabButton = new JButton(Lang.strings.grabArea, UIUtils.loadIcon("green_tick.gif"));
		this.grabButton.setToolTipText(Lang.strings.grabAreaTip);
		frame.installKeyBindings(this.grabButton, null);
		this.grabButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ScsTlShpHelper.this.finish();
			}
		});
		JPanel choicePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		choicePanel.add(new JLabel(Lang.strings.cutShape + ":"));
		choicePanel.add(this.shapeCombo);
		JPanel optionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		optionPanel.add(this.sidesPanel);
		optionPanel.add(this.roundingCombo.getPanel());
		optionPanel.add(this.backButton);
		optionPanel.add(this.grabButton);
		this.shapePanel = new JPanel(new GridLayout(2, 1, 0, 2));
		this.shapePanel.add(choicePanel);
		this.shapePanel.add(optionPanel);
	}

	final JPanel getShapePanel() {
		return this.shapePanel;
	}

	/**
	 * The freehand outline is a Polygon in the ghost overlay that the points are added to.
	 */
	final boolean usesPolygon() {
		return this.shapeCombo.getSelectedIndex() == FREEHAND;
	}

	/**
	 * Freehand points are kept on the image; the other shapes may be dragged past its edges.
	 */
	final boolean clampsToImage() {
		return this.usesPolygon();
	}

	/**
	 * Takes a pressed or dragged point while the tool draws (mode 1): a freehand point is added to
	 * the outline, otherwise the point is the corner opposite the tool's start point.
	 */
	final void pointPressed(int width, int height, int x, int y) {
		GhostDashLnShapeGraphOvrl ghost = this.tool.ghostOverlay;
		if (this.usesPolygon()) {
			// On the first point of a press, the point count is recorded, so back can remove
			// exactly the points this press added.
			if (!this.pressed) {
				this.segmentStarts.add(Integer.valueOf(ghost.getPointCount()));
			}

			Point point = new Point(x, y);
			// With Ctrl down, the point may be moved by the constraint before it is added.
			byte constraint = this.coordHelper.constrainPoint(this.canvas.ctrlDown, point);
			this.coordHelper.setPoint(constraint, point.x, point.y);
			ghost.addPoint2(point.x, point.y);
		} else {
			int startX = this.tool.startX;
			int startY = this.tool.startY;
			// Ctrl keeps the width and height equal.
			if (this.canvas.ctrlDown) {
				// The larger distance sets both sides, and the drag direction is kept: a start of
				// (10, 10) and a point of (40, 20) give size 30 and the corner (40, 40).
				int size = Math.max(Math.abs(x - startX), Math.abs(y - startY));
				x = x < startX ? startX - size : startX + size;
				y = y < startY ? startY - size : startY + size;
			}

			ghost.setShape(this.createShape(startX, startY, x, y));
		}

		this.pressed = true;
	}

	/**
	 * Returns true when the shape is complete: a dragged shape is complete on release, a freehand
	 * outline only when it is grabbed.
	 */
	final boolean pointReleased(int width, int height, int x, int y) {
		this.pressed = false;
		this.updateState();
		// A freehand outline stays open after a release, so the tool keeps drawing until it is
		// grabbed.
		return !this.usesPolygon();
	}

	/**
	 * A change of the Ctrl key during a press is applied at once: it squares a dragged shape, and
	 * anchors a straight freehand line at the current point.
	 */
	final boolean acceptsDrag(boolean ctrlDown) {
		return this.pressed && (ctrlDown || !this.usesPolygon());
	}

	/**
	 * Moves the shape being drawn, with its start point and Ctrl anchors.
	 */
	final void moveBy(int dx, int dy) {
		// The start point and the Ctrl anchor move with the overlay, so the next point continues
		// the same shape.
		this.tool.ghostOverlay.translate(dx, dy);
		this.tool.startX += dx;
		this.tool.startY += dy;
		this.coordHelper.translate(dx, dy);
	}

	/**
	 * Shows the options of the chosen shape; the shape cannot change while one is drawn, and the
	 * freehand buttons work only on an outline being drawn.
	 */
	final void updateState() {
		int shape = this.shapeCombo.getSelectedIndex();
		// Mode 1 is the tool drawing a shape.
		boolean drawing = this.tool.mode == 1;
		this.shapeCombo.setEnabled(!drawing);
		this.sidesPanel.setVisible(shape == POLYGON);
		this.roundingCombo.setVisible(shape == RECTANGLE || shape == POLYGON);
		this.backButton.setVisible(shape == FREEHAND);
		this.grabButton.setVisible(shape == FREEHAND);
		// Back needs a segment to remove; back depends on this to be called only with a non-empty
		// list.
		this.backButton.setEnabled(drawing && !this.segmentStarts.isEmpty());
		this.grabButton.setEnabled(this.canGrab());
	}

	/**
	 * Forgets the shape being drawn.
	 */
	final void reset() {
		this.segmentStarts.clear();
		this.coordHelper.reset();
		this.pressed = false;
	}

	/**
	 * Grabs the area of a freehand outline being drawn, as the Grab Area button does.
	 */
	final void finish() {
		if (this.canGrab()) {
			this.pressed = false;
			this.tool.bindGhostAction(this.tool.ghostOverlay);
		}
	}

	/**
	 * A freehand outline being drawn is grabbed in place of the usual commit.
	 */
	final boolean consumesCommit() {
		// The answer is taken before finish runs, so it tells whether a grab was due.
		boolean pending = this.canGrab();
		this.finish();
		return pending;
	}

	/**
	 * True while a freehand outline is being drawn.
	 */
	final boolean isBusy() {
		return this.tool.mode == 1 && this.usesPolygon();
	}

	final void savePreferences() {
		PFileManager.putInt("scissors_shape", this.shapeCombo.getSelectedIndex());
		PFileManager.putInt("scissors_poly_sides", ((Integer) this.sidesSpinner.getValue()).intValue());
		PFileManager.putInt("scissors_rounding", this.roundingCombo.getSelectedIndex());
	}

	// An outline of three points or more encloses an area.
	private boolean canGrab() {
		// Fewer than three points cannot enclose an area.
		return this.isBusy() && this.tool.ghostOverlay != null && this.tool.ghostOverlay.getPointCount() > 2;
	}

	/**
	 * Takes away the last freehand line segment; with none left the tool stops drawing.
	 */
	private void back() {
		GhostDashLnShapeGraphOvrl ghost = this.tool.ghostOverlay;
		// The list is never empty here, since the Back button is enabled only when it holds a
		// segment.
		int start = ((Integer) this.segmentStarts.remove(this.segmentStarts.size() - 1)).intValue();
		// This is the number of points the last segment added: with 12 points and a segment
		// started at 8, it is 4.
		ghost.truncatePoints(ghost.getPointCount() - start);
		// The Ctrl anchor may lie on a removed point, so it is dropped.
		this.coordHelper.reset();
		if (this.segmentStarts.isEmpty()) {
			// With no segment left there is no outline, and the tool stops drawing.
			this.tool.resetState(true, false);
		} else {
			this.updateState();
		}

		this.canvas.repaint();
	}

	/**
	 * The shape in the box between the two corners. Rectangles and polygons get their corners
	 * rounded by the rounding percentage of the box's smaller side, halved, as the rounding icons
	 * show it.
	 */
	private Shape createShape(int x1, int y1, int x2, int y2) {
		int shape = this.shapeCombo.getSelectedIndex();
		if (shape == ELLIPSE) {
			return new Ellipse2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		}

		Shape outline;
		if (shape == POLYGON) {
			// The polygon fills the box between the two corners, measured from a corner and not
			// the centre, with no rotation and no inset.
			outline = Shps.toShape(Shps.polygonPoints(((Integer) this.sidesSpinner.getValue()).intValue()), x1, y1, x2, y2, false, 0.0, 0.0f);
		} else {
			// The rectangle is a Polygon with its corners in drag order, so the rounding can work
			// on it like on a polygon.
			outline = new Polygon(new int[] { x1, x2, x2, x1 }, new int[] { y1, y1, y2, y2 }, 4);
		}

		// A box of 100 x 60 with a rounding of 20 gives a radius of 60 x 0.2 x 0.5 = 6.
		float radius = Math.min(Math.abs(x2 - x1), Math.abs(y2 - y1)) * (this.roundingCombo.getSelectedAngle() / 100f) * 0.5f;
		// A zero radius keeps the sharp outline.
		return radius > 0 ? new RPoly(outline, radius) : outline;
	}
}
