package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

/**
 * Graphic overlay to draw ghost point markers into an ImCanv.
 * @see AbstractGraphOvrl
 * @see GraphOvrl
 */
final class GhostPointMarkerGraphOvrl extends AbstractGraphOvrl {
	// Members ...................................................................................
	
	private int offsetX, offsetY;
	private Point2D point;
	private byte shape;
	
	private boolean filled;
	private boolean crosshair;
	private Color[] colors;
	private boolean xorMode;

	/**
	 * The default size is 4, twice the default radius; both are replaced by setSize in every
	 * constructor.
	 */
	private double radius = 2, size = 2 * radius;
	
	/**
	 * Two dash patterns offset by one dash length, so drawing both in turn gives a line
	 * alternating between two colours.
	 */
	private static final Stroke[] dashStrokes = {
		new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
				new float[] {2,2}, 0),
		new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
				new float[] {2,2}, 2)
	};
	

	// Constructor ...............................................................................

	/**
	 * Creates a marker with white, red, black and cyan rings and the given marker size.
	 */
	GhostPointMarkerGraphOvrl(ImCanv canv, byte shape, double size) {
		// Four rings, painted from the innermost (white) outward.
		this(canv, shape, new Color[] { Color.white, Color.red,
				Color.black, Color.cyan}, size);
	}

	/**
	 * Creates a marker with the given ring colours and marker size.
	 */
	GhostPointMarkerGraphOvrl(ImCanv canv, byte shape, Color[] colors, double size) {
		super(canv);
		
		this.shape = shape;
		this.colors = colors;
		setSize(size);
	}
	
	private void setSize(double size) {
		this.size = size;
		radius = this.size * 0.5;
	}

	// Setting functions .........................................................................
	
	final void setShape(byte shape) { this.shape = shape; }
	final void setCrosshair(boolean crosshair) { this.crosshair = crosshair; }
	
	final void setPoint(Point2D p) { this.point = p; }
	final Point2D getPoint() { return point; }

	// Impl. of GraphOvrl ...................................................................

	/**
	 * Paint the shape into the image canvas.
	 * <p>
	 * <b>Implementation note:</b> the shape will be painted at the location defined by the
	 * user (setPoint method) multiplied by the zoom factor which can be different from 1.0.
	 */
	@Override
	public final void paint(BufferedImage img, Graphics2D g) {
		if (point != null && isActive()) {
			float ratio = canvas.getScale();

			double x = point.getX();
			double y = point.getY();
			
			// Point coordinates are in image space; the marker is drawn in zoomed canvas space.
			if (ratio != 1.0) {
				x = x*ratio;
				y = y*ratio;
			}

			// Shift to the top-left corner so the shape is centred on the point.
			x -= radius;
			y -= radius;
			
			double xTranslation, yTranslation;
			
			final int p = colors.length;
			final double size = this.size;
			// Shape 1 is a rectangle, anything else an ellipse
			final boolean rect = shape == 1;
			final boolean filled = this.filled;
			final boolean crosshair = this.crosshair;
			
			if (xorMode) g.setXORMode(Cols.shiftColour(Color.gray));
			
			// Ring i grows by one pixel on each side, e.g. with size 4 ring 2 starts 2 pixels
			// further out and is 8 wide.
			for (int i = 0; i < p; i++) {
				double xy = 2*i;
				Shape s;
				
				xTranslation = x - i;
				yTranslation = y - i;
				
				if (rect) s = new Rectangle2D.Double(xTranslation, yTranslation,
						size + xy, size + xy);
				else s = new Ellipse2D.Double(xTranslation, yTranslation,
						size + xy, size + xy);
				
				g.setColor(colors[i]);
				
				// When filled, only the innermost ring is filled, one pixel larger so the fill
				// covers the outline area.
				if (filled && i == 0) {
					RectangularShape fillShape;
					if (rect) fillShape = new Rectangle2D.Double(xTranslation, yTranslation,
							size + xy + 1, size + xy + 1);
					else fillShape = new Ellipse2D.Double(xTranslation, yTranslation,
							size + xy + 1, size + xy + 1);
					g.fill(fillShape);
				}
				else g.draw(s);
				
				// Crosshair arms are added once, after the outermost ring, using its bounds.
				if (crosshair && i == p - 1) {
					Rectangle2D r = s.getBounds2D();
					final double cx = r.getCenterX(), cy = r.getCenterY();
					final double maxSx = cx, maxEx = cx, maxSy = cy, maxEy = cy;
					final double minSx = cx, minEx = cx, minSy = cy, minEy = cy;
					final double ext = size*1.5;
					
					Stroke oldStroke = g.getStroke();
					
					// k=1 uses the second-last colour with the first dash phase, k=2 the last
					// colour with the shifted phase, so colours alternate along each arm; needs at
					// least two colours.
					for (int k = 1; k <= 2; k++) {
						g.setColor(colors[p - (3 - k)]);
						g.setStroke(dashStrokes[k - 1]);
						g.draw(new Line2D.Double(maxSx, r.getMinY(),
								maxEx, r.getMinY() - ext));
						g.draw(new Line2D.Double(minSx, r.getMaxY(),
								minEx, r.getMaxY() + ext));
						g.draw(new Line2D.Double(r.getMinX(), minSy,
								r.getMinX() - ext, minEy));
						g.draw(new Line2D.Double(r.getMaxX(), maxSy,
								r.getMaxX() + ext, maxEy));
					}
					
					g.setStroke(oldStroke);
				}
			}
			
			// Restore paint mode so later drawing on the shared graphics is not XORed.
			if (xorMode) g.setPaintMode();
		}
	}

	/**
	 * Unsupported for this overlay; only reports the call.
	 */
	@Override
	public final void paintOverlayImage(Graphics2D g, BufferedImage img) {
		System.err.println("Unsupported call to " + this.getClass().getName()
				+ " paintOverlayImageToGraphicsWithoutEffectingUnderlyingImage");
	}

	/**
	 * Unsupported for this overlay; only reports the call.
	 */
	@Override
	public final void paintWithOffset(BufferedImage img, Graphics2D g, int x, int y) {
		System.err.println("Unsupported call to " + this.getClass().getName() + " paintGraphicWithOffset");
	}
	
	/**
	 * This graphic overlay accepts user interaction.
	 */
	@Override
	public final boolean isInteractive() { return true; }
	
	// Impl. of Animatable ..................................................................

	public final void moveBy(int x, int y) {
		// A zero move leaves both the offset and the point unchanged.
		if (x != 0 || y != 0) {
			offsetX += x;
			offsetY += y;

			point.setLocation(point.getX()+x, point.getY()+y);
		}
	}

	// Custom methods ................................................................................

	final boolean contains(double x, double y) {
		if (isActive()) {
			float zoomRatio;
			
			// A zoom of zero or less cannot be divided by, so nothing is hit.
			if ((zoomRatio = canvas.getScale()) <= 0) return false;

			double rx = point.getX();
			double ry = point.getY();
			double size;
			
			// The hit area covers the outermost ring: radius plus one pixel per extra ring,
			// converted from canvas pixels back to image units by dividing by the zoom.
			size = (radius + (colors.length - 1))/zoomRatio;
			ry -= size;
			rx -= size;
			size *= 2.0;
			
			Shape p = shape == 1 ?
					new Rectangle2D.Double(rx, ry, size, size) :
					new Ellipse2D.Double(rx, ry, size, size);

			return p.contains(x, y);
		}
		else return false;
	}
}
