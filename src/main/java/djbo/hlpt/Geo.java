package djbo.hlpt;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Geometry functions for points, angles and shapes. Angles are in degrees, measured in screen
 * coordinates (y grows downwards), so 90 points down.
 */
final class Geo {
	/** Utility class */
	private Geo() {
	}

	/** Direction from (x1, y1) to (x2, y2), in -180..180 degrees. */
	static double angle(final double x1, final double y1, final double x2, final double y2) {
		// Screen y grows downwards, so going from (0, 0) to (0, 1) gives 90 and going to (0, -1)
		// gives -90.
		return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}

	/** The point at distance from p, in the direction angle (degrees). */
	static Point2D pointAt(final Point2D p, final double distance, final double angle) {
		final double radians = Math.toRadians(angle);
		return new Point2D.Double(p.getX() + distance * Math.cos(radians), p.getY() + distance * Math.sin(radians));
	}

	/** The direction halfway between two directions, taking the shorter way round, in -180..180. */
	static double bisectAngle(final double angle1, final double angle2) {
		// Java's % keeps the sign of the dividend, so delta starts in (-360, 360) and is then
		// folded into -180..180. For example, 170 and -170 give delta -340, which becomes 20.
		double delta = (angle2 - angle1) % 360.0;
		if (delta > 180.0)
			delta -= 360.0;
		else if (delta < -180.0)
			delta += 360.0;
		// Continuing the example, 170 + 10 gives 180, which stays 180; the result lies in (-180,
		// 180].
		double result = (angle1 + delta / 2.0) % 360.0;
		if (result > 180.0)
			result -= 360.0;
		else if (result <= -180.0)
			result += 360.0;
		return result;
	}

	/** An angle in degrees brought into 0..360 (360 itself becomes 0). */
	static double normalize(final double angle) {
		// -90 % 360 is -90 in Java, which becomes 270.
		final double result = angle % 360.0;
		return result < 0 ? result + 360.0 : result;
	}

	/**
	 * Moves (x, y) onto the horizontal or the vertical line through the anchor (ax, ay), whichever is
	 * nearer, so a drag from the anchor goes only up, down, left or right.
	 */
	static Point2D snapToAxis(final double ax, final double ay, final double x, final double y) {
		// When both distances are equal, the point snaps to the horizontal line.
		if (Math.abs(x - ax) >= Math.abs(y - ay))
			return new Point2D.Double(x, ay);
		return new Point2D.Double(ax, y);
	}

	/**
	 * Projects (x, y) onto the guide line through (x1, y1) and (x2, y2). If the two guide points are
	 * equal there is no line, and (x, y) is returned as it is.
	 */
	static Point2D snapToGuide(final double x1, final double y1, final double x2, final double y2, final double x,
			final double y) {
		final double dx = x2 - x1, dy = y2 - y1;
		final double lengthSq = dx * dx + dy * dy;
		if (lengthSq == 0)
			return new Point2D.Double(x, y);
		// t is 0 at the first guide point and 1 at the second; it is not clamped, so the result
		// can lie beyond either end.
		final double t = ((x - x1) * dx + (y - y1) * dy) / lengthSq;
		return new Point2D.Double(x1 + t * dx, y1 + t * dy);
	}

	/**
	 * Writes the neighbours of (x, y) into rows [i][0] (x) and [i][1] (y), leaving any further columns
	 * alone: 0 north, 1 east, 2 south, 3 west and, with eight, 4 north-east, 5 south-east,
	 * 6 south-west, 7 north-west.
	 */
	static void fillNeighbours(final int[][] neighbours, final int x, final int y, final boolean eight) {
		neighbours[0][0] = x;
		neighbours[0][1] = y - 1;
		neighbours[1][0] = x + 1;
		neighbours[1][1] = y;
		neighbours[2][0] = x;
		neighbours[2][1] = y + 1;
		neighbours[3][0] = x - 1;
		neighbours[3][1] = y;
		if (eight) {
			neighbours[4][0] = x + 1;
			neighbours[4][1] = y - 1;
			neighbours[5][0] = x + 1;
			neighbours[5][1] = y + 1;
			neighbours[6][0] = x - 1;
			neighbours[6][1] = y + 1;
			neighbours[7][0] = x - 1;
			neighbours[7][1] = y - 1;
		}
	}

	/**
	 * The point where the ray from the ellipse's center through target crosses the ellipse. Both
	 * coordinates are NaN when the ellipse has a zero half axis the ray needs, or target is the center.
	 */
	static Point2D ellipsePoint(final Rectangle2D ellipse, final Point2D target) {
		final double a = ellipse.getWidth() / 2.0, b = ellipse.getHeight() / 2.0;
		final double cx = ellipse.getCenterX(), cy = ellipse.getCenterY();
		final double dx = target.getX() - cx, dy = target.getY() - cy;
		// t scales (dx, dy) so that (x/a)^2 + (y/b)^2 = 1. For a circle of radius 10 and a target
		// 20 to the right, t is 0.5, which gives the point 10 to the right.
		final double t = 1.0 / Math.sqrt(dx * dx / (a * a) + dy * dy / (b * b));
		return new Point2D.Double(cx + t * dx, cy + t * dy);
	}

	/** Sorts points (such as EdgePoints' entries) by x, then y, into a new list. */
	static List<Point> sort(final Collection<? extends Point> points) {
		// The caller's collection is left unsorted.
		final List<Point> sorted = new ArrayList<Point>(points);
		Collections.sort(sorted, new Comparator<Point>() {
			public int compare(final Point p1, final Point p2) {
				// Integer.compare cannot overflow the way subtracting coordinates could.
				return p1.x != p2.x ? Integer.compare(p1.x, p2.x) : Integer.compare(p1.y, p2.y);
			}
		});
		return sorted;
	}

	/** A path copy of the shape; changing it leaves the shape alone. */
	static GeneralPath toPath(final Shape shape) {
		return new GeneralPath(shape);
	}

	/** The shape moved by (x, y), as a new shape. */
	static Shape translate(final Shape shape, final int x, final int y) {
		return transform(shape, AffineTransform.getTranslateInstance(x, y), null);
	}

	/**
	 * The shape passed through the transform. The result goes into result, which is cleared first,
	 * or into a new path when result is null.
	 */
	static Shape transform(final Shape shape, final AffineTransform transform, GeneralPath result) {
		if (result == null)
			result = new GeneralPath();
		else
			result.reset();
		// false keeps the appended subpaths unconnected to anything already in the path.
		result.append(shape.getPathIterator(transform), false);
		return result;
	}

	/** Bounds one pixel wider and higher, so the pixels on the far edges are included. */
	static Rectangle adjustBounds(final Rectangle bounds) {
		// (2, 3, 10, 5) becomes (2, 3, 11, 6).
		return new Rectangle(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
	}

	/**
	 * A polygon whose bounds have no width or no height (a straight horizontal or vertical run of
	 * pixels) becomes the rectangle of those pixels, one pixel wide or high; any other shape is
	 * returned as it is.
	 */
	static Shape normalize(final Shape shape) {
		if (shape instanceof Polygon) {
			final Rectangle r = shape.getBounds();
			// For example, a run of pixels from x 5 to 9 at y 2 has bounds (5, 2, 4, 0) and
			// becomes Rectangle(5, 2, 4, 1).
			if (r.width == 0 || r.height == 0)
				return new Rectangle(r.x, r.y, Math.max(r.width, 1), Math.max(r.height, 1));
		}
		return shape;
	}

	/**
	 * The shape swept one pixel down (height) and/or one pixel right (width), so that pixels on its
	 * bottom and right edges fall inside it. The result is a path with the given winding rule.
	 */
	static Shape extend(final Shape shape, final boolean height, final boolean width, final int windingRule) {
		Area area = new Area(shape);
		if (width)
			area = sweep(shape, area, 1, 0);
		if (height)
			area = sweep(width ? area : shape, area, 0, 1);
		final GeneralPath path = new GeneralPath(windingRule);
		path.append(area, false);
		return path;
	}

	/** The area swept by shape when moved by (dx, dy): its two ends plus every edge's parallelogram. */
	private static Area sweep(final Shape shape, final Area area, final int dx, final int dy) {
		// The result holds both ends: the area as it is and the area moved by (dx, dy).
		final Area result = new Area(area);
		result.add(area.createTransformedArea(AffineTransform.getTranslateInstance(dx, dy)));
		final double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0;
		// Flattening turns curves into straight segments, each of which sweeps a parallelogram.
		for (PathIterator pi = new FlatteningPathIterator(shape.getPathIterator(null), 0.5); !pi.isDone(); pi.next()) {
			final int type = pi.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				startX = lastX = c[0];
				startY = lastY = c[1];
				continue;
			}
			// A close segment is treated as an edge back to the start of its subpath.
			if (type == PathIterator.SEG_CLOSE) {
				c[0] = startX;
				c[1] = startY;
			}
			final GeneralPath edge = new GeneralPath();
			edge.moveTo(lastX, lastY);
			edge.lineTo(c[0], c[1]);
			// The corners run start, end, moved end, moved start, so the parallelogram does not
			// cross itself.
			edge.lineTo(c[0] + dx, c[1] + dy);
			edge.lineTo(lastX + dx, lastY + dy);
			edge.closePath();
			result.add(new Area(edge));
			lastX = c[0];
			lastY = c[1];
		}
		return result;
	}

	/**
	 * p itself when it lies in both the shape and bounds, else the pixel in bounds and in the shape
	 * nearest to p; null when there is none.
	 */
	static Point nearestPoint(final Point p, final Shape shape, final Rectangle bounds) {
		if (shape == null)
			return null;
		if (bounds.contains(p) && shape.contains(p))
			return p;
		Point nearest = null;
		// Squared distances are compared, in long, so no square root is needed.
		long best = Long.MAX_VALUE;
		// Every pixel of bounds is tested against the shape, so the cost grows with the area of
		// bounds.
		for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
			for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
				final long dx = x - p.x, dy = y - p.y, d = dx * dx + dy * dy;
				// The strict < keeps the first pixel found at the smallest distance, that is, the
				// topmost and then the leftmost.
				if (d < best && shape.contains(x, y)) {
					best = d;
					nearest = new Point(x, y);
				}
			}
		}
		return nearest;
	}

	/**
	 * {outline length, enclosed area} of the path, the area being the absolute value of the signed
	 * area, so a self-crossing outline whose parts cancel out gets a small one; null for a path with
	 * no segments.
	 */
	static double[] pathMetrics(final Shape path) {
		final double[] c = new double[6];
		double length = 0, area = 0, startX = 0, startY = 0, lastX = 0, lastY = 0;
		boolean any = false;
		for (PathIterator pi = new FlatteningPathIterator(path.getPathIterator(null), 0.5); !pi.isDone(); pi.next()) {
			final int type = pi.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				// An open subpath is closed for the area.
				area += lastX * startY - startX * lastY;
				startX = lastX = c[0];
				startY = lastY = c[1];
				continue;
			}
			if (type == PathIterator.SEG_CLOSE) {
				c[0] = startX;
				c[1] = startY;
			}
			any = true;
			length += Point2D.distance(lastX, lastY, c[0], c[1]);
			// Shoelace term. For the unit square (0,0), (1,0), (1,1), (0,1), the terms sum to 2,
			// which gives area 1.
			area += lastX * c[1] - c[0] * lastY;
			lastX = c[0];
			lastY = c[1];
		}
		// A path made only of moves has no segments.
		if (!any)
			return null;
		// Closes the last subpath, which no moveto follows.
		area += lastX * startY - startX * lastY;
		return new double[] { length, Math.abs(area) / 2.0 };
	}
}
