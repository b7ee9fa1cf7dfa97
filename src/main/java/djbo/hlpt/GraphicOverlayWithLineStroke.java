/*
 * Base for canvas overlays that draw with one shared BasicStroke. Subclasses supply the shape and
 * the offset painting, and both no-offset paint entry points forward to paintWithOffset at (0, 0).
 * BasicStroke is immutable, so each setter builds a replacement only when a requested attribute
 * differs, always with miter limit 10 and dash phase 0. updateArea takes the shape's integer
 * bounds, shifts them by the operable's negated overlay offset and adds them to that operable's
 * affected area.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Child of AbstractGraphOvrl (can be added to an ImCanv) that also has a BasicStroke.
 */
abstract class GraphicOverlayWithLineStroke extends AbstractGraphOvrl {

	// Members ....................................................................................

	private BasicStroke stroke;

	static {
		// Only touches Color.white when the class is initialised; the result is discarded.
		Color.white.getRGB();
	}

	// Constructors ...............................................................................

	/** Creates the overlay for the given canvas.
	 */
	GraphicOverlayWithLineStroke(ImCanv canv) {
		super(canv);
		// The default is a solid 1-pixel line with butt caps and round joins.
		stroke = new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10 );
	}

	// Setting methods ............................................................................

	final void setStrokeStyle( float nStrokeLineWidth, int nStrokeLineJoin, 
			int capStyle, float[] patterns )
	{
		// Arrays.equals treats two null dash arrays as equal, so asking for a solid line when the
		// stroke is already solid keeps the current instance.
		if ( nStrokeLineWidth != stroke.getLineWidth() || nStrokeLineJoin != stroke.getLineJoin()
				|| capStyle != stroke.getEndCap() || !Arrays.equals(patterns, stroke.getDashArray()) )
			stroke = new BasicStroke( nStrokeLineWidth, capStyle, nStrokeLineJoin, 10, patterns, 0);
	}

	final void setLineWidth( float nStrokeLineWidth ) {
		if ( nStrokeLineWidth != stroke.getLineWidth() )
			stroke = new BasicStroke( nStrokeLineWidth, stroke.getEndCap(),
					stroke.getLineJoin(), 10, stroke.getDashArray(), 0 );
	}

	final void setLineJoin( int nStrokeLineJoin ) {
		if ( nStrokeLineJoin != stroke.getLineJoin() )
			stroke = new BasicStroke( stroke.getLineWidth(), stroke.getEndCap(), 
					nStrokeLineJoin, 10, stroke.getDashArray(), 0 );
	}

	final void setEndCap( int capStyle ) {
		if ( capStyle != stroke.getEndCap() )
			stroke = new BasicStroke(stroke.getLineWidth(), capStyle, 
					stroke.getLineJoin(), 10, stroke.getDashArray(), 0);
	}
	
	final void setDashArray(float[] patterns) {
		if (!Arrays.equals(patterns, stroke.getDashArray())) {
			stroke = new BasicStroke(stroke.getLineWidth(), stroke.getEndCap(),
					stroke.getLineJoin(), 10, patterns, 0);
		}
	}

	final BasicStroke getStroke() { return stroke; }
	/**
	 * Returns the current instance when it is already solid; otherwise returns a new solid stroke
	 * with the same width, cap and join. The stored stroke is unchanged either way.
	 */
	final BasicStroke getStrokeWithoutDash() {
		if (stroke.getDashArray() == null) return stroke;
		else return new BasicStroke(stroke.getLineWidth(), stroke.getEndCap(),
				stroke.getLineJoin(), 10, null, 0.0f);
	}

	// Paint methods ..............................................................................

	/**
	 * Paints the overlay with no offset.
	 */
	@Override
	public final void paintOverlayImage(Graphics2D g, BufferedImage dst) {
		paintWithOffset(dst, g, 0, 0);
	}

	/**
	 * Paints the overlay with no offset.
	 */
	@Override
	public final void paint(BufferedImage dst, Graphics2D g) {
		paintWithOffset(dst, g, 0, 0);
	}

	/**
	 * This graphic overlay does not accept user interaction, unless a subclass says otherwise.
	 */
	@Override
	public boolean isInteractive() { return false; }

	// Convenience method ..........................................................................

	final void updateArea(PntOperable paintable) {
		Shape shape;

		// An overlay with no shape adds nothing to the affected area.
		if ( ( shape = getShape() ) != null ) {
			int xOffset = paintable.getOverlayX(), yOffset = paintable.getOverlayY();

			// getBounds encloses the shape in whole pixels, so the included rectangle covers the
			// full outline.
			Rectangle curveBounds = shape.getBounds();

			PntOpAffArea area = paintable.getAffectedArea();

			// The bounds are shifted by the negated overlay offset; for example, bounds at (15,
			// 20) with offset (10, 5) are included at (5, 15).
			if ( xOffset != 0 || yOffset != 0 )
				curveBounds.translate( -xOffset, -yOffset );

			area.includeRect( curveBounds );
		}
	}

	abstract Shape getShape();
}
