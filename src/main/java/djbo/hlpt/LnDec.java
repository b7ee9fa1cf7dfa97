package djbo.hlpt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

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
	 * A decoration at the start or the end of a line, such as an arrow head: none, filled, or
	 * hollow (a shape whose inside is cleared).
	 */
	interface LnEndShape {
		/**
		 * For none, createEndShape and createStartShape give null rather than an empty shape.
		 */
		boolean isNone();

		boolean isFilled();

		/**
		 * A hollow decoration has its inside cleared, where a filled one is painted solid.
		 */
		boolean isHollow();

		/** Adds the decoration at the path's last point to the path. */
		void appendEnd(GeneralPath path, float lineWidth);

		/** Adds the decoration at the path's first point to the path. */
		void appendStart(GeneralPath path, float lineWidth);

		/** The decoration at the path's last point, or null for none. */
		Shape createEndShape(GeneralPath path, float lineWidth);

		/** The decoration at the path's first point, or null for none. */
		Shape createStartShape(GeneralPath path, float lineWidth);
	}
}
