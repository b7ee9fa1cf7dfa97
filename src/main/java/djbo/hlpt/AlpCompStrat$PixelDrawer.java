package djbo.hlpt;

/**
 * Supplies an ImgAndGraph buffer for given bounds and draws pixels onto the graphics it is handed.
 */
interface AlpCompStrat$PixelDrawer {

	/**
	 * Create a buffer for the given bounds of the canvas.
	 * 
	 * @param canvasGraphicsBounds
	 *            The dimensions of the area to cover.
	 * @param canvasImage
	 *            the image canvas.
	 */
		ImgAndGraph createBuffer(java.awt.Dimension canvasGraphicsBounds,
			djbo.hlpt.ImCanv canvasImage);

	/**
	 * 
	 * @param newG
	 *            the graphics to draw the pixels with.
	 */
	void drawPixels(java.awt.Graphics2D newG);
}
