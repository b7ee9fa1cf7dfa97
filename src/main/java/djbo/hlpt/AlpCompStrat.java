package djbo.hlpt;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Compositing strategy: how paint, images and drawn pixels are combined with the pixels they are
 * put over. The frame's current strategy is frame.compositor.
 */
abstract class AlpCompStrat {

	/**
	 * Supplies an ImgAndGraph buffer for given bounds and draws pixels onto the graphics it is handed.
	 */
	interface PixelDrawer {

		/**
		 * Create a buffer for the given bounds of the canvas.
		 * 
		 * @param canvasGraphicsBounds
		 *            The dimensions of the area to cover.
		 * @param canvasImage
		 *            the image canvas.
		 */
		ImgAndGraph createBuffer(Dimension canvasGraphicsBounds,
				ImCanv canvasImage);

		/**
		 * 
		 * @param newG
		 *            the graphics to draw the pixels with.
		 */
		void drawPixels(Graphics2D newG);
	}

	/**
	 * PixelDrawer whose buffer is a transparent ARGB image set up like the canvas graphics; the data
	 * set before each use is what drawPixels draws.
	 */
	abstract static class BasePixelDrawer implements PixelDrawer {

		Object data;

		/**
		 * Set before each use of the drawer; drawPixels reads it.
		 */
		final void setData(Object data) {
			this.data = data;
		}

		public ImgAndGraph createBuffer(Dimension canvasGraphicsBounds, ImCanv canvasImage) {
			// The buffer has the width and height of the canvas graphics bounds.
			BufferedImage image = ImUtils.createArgb(canvasGraphicsBounds.width, canvasGraphicsBounds.height);
			Graphics2D graphics = image.createGraphics();
			// The buffer graphics is set up by the canvas, so pixels drawn into it come out as
			// they would on the canvas.
			canvasImage.setUpGraphics(graphics);
			return new ImgAndGraph(image, graphics);
		}
	}

	/**
	 * Blends an ARGB src pixel with an ARGB dest pixel.
	 */
	abstract int blend(int src, int dest);

	/**
	 * Blends the paint's current colour, its alpha scaled by alpha, with the dest pixel.
	 */
	int blendAlpha(PrecalcedPnt paint, int dest, float alpha) {
		// The paint's alpha (0..255) is scaled by alpha, which keeps it in 0..255 while alpha is
		// within 0..1. For example, paint alpha 200 at 0.5 gives 100.
		int scaledAlpha = Math.round(paint.alpha * alpha);
		// The paint's own alpha byte is masked off and replaced by the scaled one; the RGB bits
		// are kept as they are.
		return blend((scaledAlpha << 24) | (paint.argb & 0xFFFFFF), dest);
	}

	/**
	 * Draws src onto dst through gr; destSameAsSrc is set when dst is the selected area.
	 */
	abstract void drawImage(BufferedImage src, BufferedImage dst, Graphics2D gr, boolean destSameAsSrc);

	/**
	 * Lets the drawer draw onto dest through gr.
	 */
	abstract void drawPixels(PixelDrawer drawer, BufferedImage dest, Graphics2D gr, boolean destSameAsSrc, ImCanv canv);

	/**
	 * Fills the whole of dest with the paint.
	 */
	abstract void fillPaint(BufferedImage dest, Graphics2D gr, PrecalcedPnt pnt, boolean destSameAsSrc);
}
