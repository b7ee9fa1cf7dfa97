package djbo.hlpt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/** Line decorations: dash patterns and the shapes drawn at the ends of a line */
final class LnDec {
	/** Utility class */
	private LnDec() {
	}

	/**
	 * Dash patterns as on and off lengths in pixels, for BasicStroke. The first, null, is a solid line.
	 * The last one is also used for the dashed outlines of the transform tool.
	 */
	static final float[][] dashPatterns = {
			null,
			{ 1, 1 },
			{ 2, 2 },
			{ 3, 3 },
			{ 4, 4 },
			{ 6, 6 },
			{ 8, 8 },
			{ 12, 12 },
			{ 2, 4 },
			{ 4, 2 },
			{ 4, 8 },
			{ 8, 4 },
			{ 12, 4 },
			{ 16, 8 },
			{ 8, 4, 2, 4 },
			{ 12, 4, 4, 4 },
			{ 16, 4, 4, 4, 4, 4 },
			{ 8, 4 }
	};

	/**
	 * An arrow head at the start or the end of a line: none, open (two strokes), filled, or hollow (a
	 * triangle whose inside is cleared). Its size grows with the line width.
	 */
	static final class LnEndShape {
		static final byte NONE = 0;
		static final byte OPEN = 1;
		static final byte FILLED = 2;
		static final byte HOLLOW = 3;

		private final byte style;

		LnEndShape(final byte style) {
			this.style = style;
		}

		final boolean isNone() {
			return style == NONE;
		}

		final boolean isFilled() {
			return style == FILLED;
		}

		final boolean isHollow() {
			return style == HOLLOW;
		}

		/** Adds the arrow head at the path's last point to the path. */
		final void appendEnd(final GeneralPath path, final float lineWidth) {
			final Shape s = createEndShape(path, lineWidth);
			if (s != null)
				path.append(s, false);
		}

		/** Adds the arrow head at the path's first point to the path. */
		final void appendStart(final GeneralPath path, final float lineWidth) {
			final Shape s = createStartShape(path, lineWidth);
			if (s != null)
				path.append(s, false);
		}

		/** The arrow head at the path's last point, or null for none or a path without direction. */
		final Shape createEndShape(final GeneralPath path, final float lineWidth) {
			return create(path, lineWidth, true);
		}

		/** The arrow head at the path's first point, or null for none or a path without direction. */
		final Shape createStartShape(final GeneralPath path, final float lineWidth) {
			return create(path, lineWidth, false);
		}

		/**
		 * The tip is the first or last point of the path, and the head points away from the nearest
		 * different point (control points included), so it follows the line's direction at that end.
		 */
		private Shape create(final GeneralPath path, final float lineWidth, final boolean end) {
			if (style == NONE)
				return null;
			final List<Point2D> points = new ArrayList<Point2D>();
			final float[] c = new float[6];
			for (PathIterator pi = path.getPathIterator(null); !pi.isDone(); pi.next()) {
				final int type = pi.currentSegment(c);
				final int count = type == PathIterator.SEG_CUBICTO ? 3 : type == PathIterator.SEG_QUADTO ? 2
						: type == PathIterator.SEG_CLOSE ? 0 : 1;
				for (int i = 0; i < count; i++)
					points.add(new Point2D.Float(c[i * 2], c[i * 2 + 1]));
			}
			if (points.isEmpty())
				return null;
			final int size = points.size();
			final Point2D tip = points.get(end ? size - 1 : 0);
			Point2D from = null;
			for (int i = 1; i < size && from == null; i++) {
				final Point2D p = points.get(end ? size - 1 - i : i);
				if (!p.equals(tip))
					from = p;
			}
			if (from == null)
				return null;
			final double back = Geo.angle(tip.getX(), tip.getY(), from.getX(), from.getY());
			final double length = 4 + 3 * lineWidth;
			final Point2D wingA = Geo.pointAt(tip, length, back + 25);
			final Point2D wingB = Geo.pointAt(tip, length, back - 25);
			final GeneralPath head = new GeneralPath();
			head.moveTo((float) wingA.getX(), (float) wingA.getY());
			head.lineTo((float) tip.getX(), (float) tip.getY());
			head.lineTo((float) wingB.getX(), (float) wingB.getY());
			if (style != OPEN)
				head.closePath();
			return head;
		}
	}
}
