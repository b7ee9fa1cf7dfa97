/*
 * Tints an area of the canvas with a precomputed paint colour at a fixed alpha. The area is either
 * a vector shape or a mask built from another overlay's image. The constructor copies that
 * overlay's position, size and shift, so this object keeps no reference to it. paintAt installs a
 * temporary Composite that uses only the source's coverage and blends the paint colour into each
 * covered destination pixel. It then draws the shape or mask under the optional shift and restores
 * the Graphics state. The overlay reports itself opaque only after markDone.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/** Graphical overlay containing image */
class ClrImGraphOvrl extends AbstractGraphOvrl {
 // note the lack of any reference to the parent ImGraphOvrl
 private HShape shape;
 private BufferedImage image;
 private int x, y, translateX, translateY;
 private float alpha;
 private PrecalcedPnt precalc;
 private int width, height;
 private boolean done;
	
 ClrImGraphOvrl(ImGraphOvrl ovrl, HShape shape, float alpha, PrecalcedPnt precalc, ImCanv canv) {
  super(canv);
  // The shape takes precedence: the mask is built only when no shape is given, so exactly one of
  // shape and image is set.
  if(shape != null) this.shape = shape;
  else this.image = ImUtils.toBinaryMask(ovrl.getImage());
	this.width = ovrl.getWidth2();
	this.height = ovrl.getHeight();
  this.x = ovrl.getPosX();
  this.y = ovrl.getPosY();
  this.translateX = ovrl.getShiftX();
  this.translateY = ovrl.getShiftY();
  this.alpha = alpha;
  this.precalc = precalc;
 }

	public final Rectangle getBounds() {
	 return new Rectangle(x, y, width, height);
	}
	
	@Override
	public final boolean isInteractive() { return false; }
 @Override
 public final boolean isOpaque() { return done; }
 
	public final void markDone() {
	 done = true;
	}
	
	@Override
	public final void paint(BufferedImage image, Graphics2D g) {
	 paintAt(g, x, y);
	}
	
	@Override
	public final void paintWithOffset(BufferedImage image, Graphics2D g, int x2, int y2) {
	 // The offset is subtracted from the stored position, e.g. x = 50 with x2 = 20 paints at 30.
	 paintAt(g, x - x2, y - y2);
	}
	
	final void paintAt(Graphics2D g, int x, int y) { 
	 if(!isActive()) return;
	 g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
  // The current paint is saved because setColor replaces it; it is put back at the end.
  Paint paint = g.getPaint();
  g.setColor(Color.white); // the composite below only looks at source coverage, not its colour
  Composite oldComposite = g.getComposite();
  g.setComposite(new Composite() {
	  public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
	   return new CompositeContext() {
	    public void dispose() {
 	   }
	    // blends the precalculated paint colour into every destination pixel the source covers
	    public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		   // The complement of alpha is the weight handed to Cols.blendChannels, e.g. alpha 0.25
		   // gives 0.75.
		   final float InAlpha = 1f - alpha;
	     // These are the last valid indices of the overlap of source and destination tiles, and
	     // the loops count down to 0 inclusive; e.g. tiles 64 and 60 wide give columns 59 to 0.
	     int width = Math.min(src.getWidth(), dstIn.getWidth()) - 1, height = Math.min(src.getHeight(), dstIn.getHeight()) - 1;
		    int[] dstInPix = new int[4];
		    int[] acolors = null;
	    boolean needsPos;
	    // When the colour does not depend on position, its components are fetched once here rather
	    // than per pixel.
	    if(!(needsPos = precalc.needsPosition)) acolors = precalc.toComponents();
	    for(int i = width; i >= 0; i--) {
		    for(int j = height; j >= 0; j--) {
	      int srcVal = src.getSample(i, j, 0);
	      // Only band 0 of the source is tested, and pixels where it is zero are not written to
	      // dstOut at all.
	      if(srcVal > 0) {
	       dstIn.getPixel(i, j, dstInPix);
        if(needsPos) {
	        // The tile-local indices i and j are what computeAt receives, not canvas coordinates.
	        precalc.computeAt(i, j);
         acolors = precalc.toComponents();
	       }
		      Cols.blendChannels(dstInPix, acolors, InAlpha);
	 	     dstOut.setPixel(i, j, dstInPix);
       } } } } };
	  } });
	 // The shift is applied only around the draw call and undone afterwards, so later painters see
	 // the original transform.
	 if(translateX != 0 || translateY != 0) g.translate(translateX, translateY);
	 if(shape != null) g.fill(shape.getShape());
	 else g.drawImage(image, x, y, null);
	 if(translateX != 0 || translateY != 0) g.translate(-translateX, -translateY);
  g.setComposite(oldComposite);
  g.setPaint(paint);
	}
	
 @Override
 public final void paintOverlayImage(Graphics2D g, BufferedImage image) {
	 if(!isActive()) return;
 }
}
