package djbo.hlpt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/** Builds polygon shapes from points given in a unit box */
final class Shps {
	/** Utility class */
	private Shps() {
	}

	/**
	 * The corners of a regular polygon with the given number of sides, stretched to fill the unit box
	 * 0..1 by 0..1: the first corner is at the top centre, and the others follow clockwise.
	 */
	static Point2D[] polygonPoints(final int sides) {
		final double[] x = new double[sides], y = new double[sides];
		// The bounds start inverted, so the first corner sets them; cos and sin stay within -1..1.
		double minX = 1, maxX = -1, minY = 1, maxY = -1;
		for (int i = 0; i < sides; i++) {
			// Starting at -90 degrees puts the first corner at the top. As y grows downwards on
			// screen, a growing angle goes clockwise.
			final double angle = -Math.PI / 2.0 + 2.0 * Math.PI * i / sides;
			x[i] = Math.cos(angle);
			y[i] = Math.sin(angle);
			minX = Math.min(minX, x[i]);
			maxX = Math.max(maxX, x[i]);
			minY = Math.min(minY, y[i]);
			maxY = Math.max(maxY, y[i]);
		}
		// The corners are stretched to fill the box, so a triangle reaches its bottom edge too.
		final Point2D[] points = new Point2D[sides];
		for (int i = 0; i < sides; i++)
			points[i] = new Point2D.Double((x[i] - minX) / (maxX - minX), (y[i] - minY) / (maxY - minY));
		return points;
	}

	/**
	 * Places the unit box points in the box spanned by (x1, y1) and (x2, y2), or, with fromCentre, in
	 * the box centred on (x1, y1) with a corner at (x2, y2). The box is shrunk by inset on every side,
	 * and the closed polygon is turned by rotation degrees about the box centre.
	 */
	static Shape toShape(final Point2D[] points, final double x1, final double y1, final double x2, final double y2,
			final boolean fromCentre, final double rotation, final float inset) {
		double left, top, width, height;
		if (fromCentre) {
			// The box's half size is the distance to the corner: the centre (50, 50) with the
			// corner (60, 70) gives a 20 x 40 box at (40, 30).
			width = 2.0 * Math.abs(x2 - x1);
			height = 2.0 * Math.abs(y2 - y1);
			left = x1 - width / 2.0;
			top = y1 - height / 2.0;
		} else {
			left = Math.min(x1, x2);
			top = Math.min(y1, y2);
			width = Math.abs(x2 - x1);
			height = Math.abs(y2 - y1);
		}
		left += inset;
		top += inset;
		// The inset comes off both sides, so the width shrinks by twice the inset.
		width -= 2 * inset;
		height -= 2 * inset;
		final GeneralPath path = new GeneralPath();
		for (int i = 0; i < points.length; i++) {
			final float x = (float) (left + points[i].getX() * width);
			final float y = (float) (top + points[i].getY() * height);
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		path.closePath();
		if (rotation != 0)
			path.transform(AffineTransform.getRotateInstance(Math.toRadians(rotation), left + width / 2.0, top + height / 2.0));
		return path;
	}
}
