package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;

/**
 * Bounding box of pixels changed by a paint operation. The box is empty while minX is
 * Integer.MAX_VALUE.
 */
final class PntOpAffArea {
	
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private PntOperable operable;
	
	PntOpAffArea(PntOperable pntOperable) {
		operable = pntOperable;
		reset();
	}
	
	/**
	 * Inverted sentinels, so the first included point sets all four bounds.
	 */
	final void reset() {
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		maxY = Integer.MIN_VALUE;
	}
	
	/**
	 * Points outside the operable are ignored.
	 */
	final void include(int x, int y) {
		if (operable.isInside(x, y)) {
			if (x < minX) minX = x;
			if (y < minY) minY = y;
			if (x > maxX) maxX = x;
			if (y > maxY) maxY = y;
		}
	}
	
	/**
	 * Only the end point of each segment is included, so curve control points do not widen the
	 * box.
	 */
	final void includeShape(Shape shape) {
		if (shape != null) {
			PathIterator pathIterator = shape.getPathIterator(null);
			double[] coords = new double[6];
			while (!pathIterator.isDone()) {
				int type = pathIterator.currentSegment(coords);
				int i = type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 4 : 0;
				if (type != PathIterator.SEG_CLOSE) {
					include((int) Math.round(coords[i]), (int) Math.round(coords[i + 1]));
				}
				pathIterator.next();
			}
		}
	}
	
	final void setFull() {
		minX = 0;
		minY = 0;
		maxX = operable.getImageWidth() - 1;
		maxY = operable.getImageHeight() - 1;
	}
	
	/**
	 * Not clipped to the operable here; toRectangle clips later.
	 */
	final void includeRect(Rectangle rect) {
		// if rectangle is valid
		if ( rect . width > 0 && rect . height > 0 ) {
			int x1 = rect.x;
			int x2 = rect.x + rect.width-1;
			int y1 = rect.y;
			int y2 = rect.y + rect.height-1;
			
			if (x1 < minX) minX = x1;
			if (y1 < minY) minY = y1;
			if (x1 > maxX) maxX = x1;
			if (y1 > maxY) maxY = y1;
			
			if (x2 < minX) minX = x2;
			if (y2 < minY) minY = y2;
			if (x2 > maxX) maxX = x2;
			if (y2 > maxY) maxY = y2;
		}
	}
	
	/**
	 * Bounds of pixels where getImage differs from getMask. A size mismatch marks everything
	 * changed; no difference leaves the box empty.
	 */
	final void computeChanged() {
		reset();
		
		BufferedImage image = operable.getImage();
		BufferedImage backup = operable.getMask();
		
		final int w1 = image.getWidth();
		final int h1 = image.getHeight();
		final int w2 = backup.getWidth();
		final int h2 = backup.getHeight();
		
		// if images are the same size
		if (w1 == w2 && h1 == h2) {
			// compute image bounds
			int x1 = Integer.MAX_VALUE;
			int y1 = Integer.MAX_VALUE;
			int x2 = Integer.MIN_VALUE;
			int y2 = Integer.MIN_VALUE;
			
			int wm = w2 - 1;
			int hm = h2 - 1;
			
			// get corners
			int pixel1 = image.getRGB(0, 0);
			int pixel2 = backup.getRGB(0, 0);
			int pixel3 = image.getRGB(wm, hm);
			int pixel4 = backup.getRGB(wm, hm);
			
			// if paint bounds are not the whole image
			if (pixel1 == pixel2 || pixel3 == pixel4) {
				
				// use edges to narrow the big box
				
				// get top edge
				for (int x = wm; x >= 0; --x) {
					pixel1 = image.getRGB(x, 0);
					pixel2 = backup.getRGB(x, 0);
					if (pixel1 != pixel2) {
						y1 = 0;
						if (x < x1) { x1 = x; }
						if (x > x2) { x2 = x; }
					}
				}
				
				// get bottom edge
				for (int x = wm; x >= 0; --x) {
					pixel1 = image.getRGB(x, hm);
					pixel2 = backup.getRGB(x, hm);
					if (pixel1 != pixel2) {
						y2 = hm;
						if (x < x1) { x1 = x; }
						if (x > x2) { x2 = x; }
					}
				}
				
				// get left edge
				for (int y = hm; y >= 0; --y) {
					pixel1 = image.getRGB(0, y);
					pixel2 = backup.getRGB(0, y);
					if (pixel1 != pixel2) {
						x1 = 0;
						if (y < y1) { y1 = y; }
						if (y > y2) { y2 = y; }
					}
				}
				
				// get right edge
				for (int y = hm; y >= 0; --y) {
					pixel1 = image.getRGB(wm, y);
					pixel2 = backup.getRGB(wm, y);
					if (pixel1 != pixel2) {
						x2 = wm;
						if (y < y1) { y1 = y; }
						if (y > y2) { y2 = y; }
					}
				}
				
				// in case any sides stayed untouched
				if (x1 != 0 || y1 != 0 || x2 != wm || y2 != hm) {
					
					int xbounds = wm-1;
					int ybounds = hm-1;
					// look inside for possibly-narrower paint bounds
					for (int x = xbounds; x > 0; --x) {
						for (int y = ybounds; y > 0; --y) {
							pixel1 = image.getRGB(x,y);
							pixel2 = backup.getRGB(x,y);
							if (pixel1 != pixel2) {
								if (x < x1) { x1 = x; }
								if (x > x2) { x2 = x; }
								
								if (y < y1) { y1 = y; }
								if (y > y2) { y2 = y; }
							}
						}
					}
				}
			} else {
				// both corners changed, so the whole image is taken as changed
				x1 = 0;
				y1 = 0;
				x2 = wm;
				y2 = hm;
			}
			
			minX = x1;
			minY = y1;
			maxX = x2;
			maxY = y2;
		} else {
			setFull();
		}
	}
	
	final Rectangle toRectangle() {
		// if some part of the image has changed
		if (minX != Integer.MAX_VALUE) {
			
			// Bounds are inclusive, e.g. minX 2 and maxX 5 give width 4.
			Rectangle paintRect = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
			Rectangle imageRect = new Rectangle(0, 0, operable.getImageWidth(), operable.getImageHeight());
			Rectangle drawRect = imageRect.intersection(paintRect);
			
			// if the paint rectangle is valid
			if (drawRect.width > 0 && drawRect.height > 0) {
				return drawRect;
			}
		}
		// Null when nothing changed or the box lies wholly outside the image.
		return null;
	}
	
}
