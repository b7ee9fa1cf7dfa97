package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Interface for any graphic overlay to be drawn by the ImCanv class.
 * <p>
 * Implementing classes usually extend <code>AbstractGraphOvrl</code>, which has a
 * constructor taking an ImCanv.
 */
interface GraphOvrl extends Animatable {

	// Paint methods ..............................................................................

	/**
	 * Paint this overlay to the canvas image and draw into its graphics context.
	 */
	void paint(BufferedImage dst, Graphics2D g);

	/**
	 * Paint this overlay to the image with additional offset to be applied to any
	 * x/y coordinates in the overlay coordinate system.
	 */
	void paintWithOffset(BufferedImage dst, Graphics2D g, int x, int y);

	// Indicator methods .......................................................................
	
	boolean isInteractive(); // Whether this overlay will accept any user interaction
	/**
	 * Painting queries for overlay state.
	 */
	boolean isVisible();
	boolean isOpaque();
	String getName();
	
	/**
	 * Paints at the given zoom, limited to the image region, visible region and clip.
	 */
	void paintScaled(Graphics2D g, float zoomRatio, Rectangle imRoi, Rectangle visibleRoi, Rectangle clip);
	void paintOverlayImage(Graphics2D g, BufferedImage img);
}
