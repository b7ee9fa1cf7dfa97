/*
 * Static factory methods that each build a ColChannelBar, or a value-range bar, and then set its
 * range. Each bar gets an anonymous StripImagePainter that fills the bar's strip image. The
 * painters orient their drawing by horiz: gradients run along the bar's length, and some fills
 * vary across its thickness instead. Each painter casts its Object argument to the same shape as
 * the colour array passed to the constructor, Color[] or Color[][], or ignores it when null was
 * passed.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

/** Creator of ColChannelBars and their images */
final class ColChannelBFactory {
 static ColChannelBar gradientBar(int w, int h, boolean horiz, Color c1, Color c2, double lbound, double ubound, double init,
   byte alignment, Color high, Color low, double bgInitVal, JLabel caption) {
	 final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, new Color[] { c1, c2 }, high, low, caption, new StripImagePainter() {
	  @Override
	  final void paintStrip(BufferedImage im, Object cols) {
	   // dx and dy give the gradient's end point: the last column for a horizontal bar, otherwise
	   // the last row; e.g. w = 100 horizontal gives (0,0) to (99,0).
	   int w = im.getWidth(), h = im.getHeight(), dx = horiz ? w - 1 : 0, dy = horiz ? 0 : h - 1;
	   Paint p = PFactory.createLinearPaint(0f, 0f, ((Color[]) cols)[0], dx, dy, ((Color[]) cols)[1], false);
    Graphics2D g = im.createGraphics();
    g.setPaint(p);
    g.fillRect(0, 0, w, h);
    g.dispose();
	  }
	});
		// The range is set only after construction, from the bounds, the initial value and
		// bgInitVal.
		b.setRange(lbound, ubound, init, bgInitVal);
		return b;
	}
 
 static ColChannelBar multiGradientBar(int w, int h, final boolean horiz, final Color[] allCols, double lbound, double ubound,
		 double init, byte alignment, double bgInitVal, JLabel caption) {
	 final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, allCols, Color.black, Color.white, caption, new StripImagePainter() {
		 @Override
		 final void paintStrip(BufferedImage im, Object cols) {
		  Color[] cols2 = (Color[]) cols;
		  int w = im.getWidth(), h = im.getHeight(), dx = horiz ? w - 1 : 0, dy = horiz ? 0 : h - 1;
		  // The length is split evenly among colCount - 1 segments, e.g. w = 100 with 5 colours
		  // gives 25 px each. At least two colours are required, since one makes the divisor zero.
		  // Pixels left over by the integer division at the far end are not covered by the loop.
		  int colCount = cols2.length, coloursWidth = horiz ? w / (colCount - 1) : h / (colCount - 1), x0 = 0, x1 = coloursWidth;
		  Graphics2D g = im.createGraphics();
		  for(int i = 0; i < colCount - 1; i++) {
		   // Each segment's gradient runs from x0 to x1 along the bar's axis, blending colour i
		   // into colour i + 1.
		   Paint p = PFactory.createLinearPaint(horiz ? x0 : 0, horiz ? 0 : x0, cols2[i], horiz ? x1 : dx, horiz ? dy : x1,
				   cols2[i + 1], false);
		   g.setPaint(p);
		   // The extent passed is x1 rather than the segment length, so each rectangle reaches
		   // past its segment. The next iteration paints over the excess, and the last rectangle
		   // is clipped at the image edge.
		   g.fillRect(horiz ? x0 : 0, horiz ? 0 : x0, horiz ? x1 : w, horiz ? h : x1);
		   x0 = x1;
		   x1 += coloursWidth;
		  }
		  g.dispose();
		 }
		});
		b.setRange(lbound, ubound, init, bgInitVal);
		return b;
	}
 
 static ColChannelBar gradientStripsBar(int w, int h, final boolean horiz, Color[] startCols, Color[] endCols, double lbound,
		 double ubound, double init, byte alignment, double bgInitVal, JLabel caption) {
	 final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, new Color[][] { startCols, endCols }, Color.white, null, caption, new StripImagePainter() {
		 @Override
		 final void paintStrip(BufferedImage im, Object colors) {
		  int w = im.getWidth(), h = im.getHeight(), dx = horiz ? w - 1 : 0, dy = horiz ? 0 : h - 1;
		  Color[][] cols2 = (Color[][]) colors;
		  // Entries are stacked across the bar's thickness, e.g. a horizontal bar with h = 30 and
		  // 3 entries gets three rows 10 px tall.
		  int entryCount = cols2[0].length, entryWidth = horiz ? h / entryCount : w / entryCount;
		  Graphics2D g = im.createGraphics();
		  for(int i = 0; i < entryCount; i++) {
		   // Every row uses the same full-length gradient direction, from start colour i to end
		   // colour i.
		   Paint p = PFactory.createLinearPaint(0f, 0f, cols2[0][i], dx, dy, cols2[1][i], false);
		   g.setPaint(p);
		   g.fillRect(horiz ? 0 : i * entryWidth, horiz ? i * entryWidth : 0, horiz ? w : entryWidth, horiz ? entryWidth : h);
		  }
    g.dispose();
		 }
		});
		b.setRange(lbound, ubound, init, bgInitVal);
		return b;
	}
 
 static ColChannelBar alphaBar(int w, int h, boolean horiz, final boolean reversed, double lbound, double ubound, double init,
   byte alignment, double bgInitVal, JLabel caption) {	 
		final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, null, Color.red, null, caption, new StripImagePainter() {
		 @Override
		 final void paintStrip(BufferedImage im, Object col) {
		  int w = im.getWidth(), h = im.getHeight(), dx = horiz ? w - 1 : 0, dy = horiz ? 0 : h - 1;
		  // The transparency pattern is drawn first. A white gradient that goes from fully
		  // transparent to opaque is then laid over it, or opaque to transparent when reversed, so
		  // the pattern shows through toward the transparent end.
		  Paint checkPaint = PFactory.transparencyPattern(), alphaPaint = PFactory.createLinearPaint(0f, 0f, reversed ? Color.white : new Color(255, 255, 255, 0),
		    dx, dy, reversed ? new Color(255, 255, 255, 0) : Color.white, false);
  		Graphics2D g = im.createGraphics();
  		g.setPaint(checkPaint);
  		g.fillRect(0, 0, w, h);
		  g.setPaint(alphaPaint); 
		  g.fillRect(0, 0, w, h);
		  g.dispose();
		 }
		});
		b.setRange(lbound, ubound, init, bgInitVal);
		return b;
	}
 
 static ColChannelBar greyBar(int w, int h, boolean horiz, double lbound, double ubound, double init,
   byte alignment, double bgInitVal, JLabel caption) {
  final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, null, Color.cyan, null, caption, new StripImagePainter() {
 	 @Override
 	 final void paintStrip(BufferedImage im, Object cols) {
 	  int w = im.getWidth(), h = im.getHeight(), dx = horiz ? w - 1 : 0, dy = horiz ? 0 : h - 1;
 	  // A black-to-white gradient along the bar's length.
 	  Paint p = PFactory.createLinearPaint(0f, 0f, Color.black, dx, dy, Color.white, false);
 	  Graphics2D g = im.createGraphics();
 	  g.setPaint(p);
 	  g.fillRect(0, 0, w, h);
 	  g.dispose();
 	 }
 	});
 	b.setRange(lbound, ubound, init, bgInitVal);
 	return b;
 }
 
 static ColChannelBar hueBar(int w, int h, boolean horiz, double lbound, double ubound, double init,
	  byte alignment, double bgInitVal, JLabel caption) {
 	 final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, null, Color.black, Color.white, caption, new StripImagePainter() {
 	  @Override
 	  final void paintStrip(BufferedImage im, Object cols) {
 	   int w = im.getWidth(), h = im.getHeight();
 	   float hue = 0f, step;
 	   Graphics2D g = im.createGraphics();
 	   if(horiz) {
 	    // Hue advances by 1 / w per column, so one full hue cycle spans the length; e.g. w = 360
 	    // adds 1/360 per column.
 	    step = 1f / w;
 	    for(int i = 0; i < w; i++) {
 		   	g.setColor(new Color(Color.HSBtoRGB(hue, 1f, 1f)));
 	     g.drawLine(i, 0, i, h);
 	     hue += step;
 	    }
 	   } else {
 	    step = 1f / h;
 	    for(int i = 0; i < h; i++) {
 		   	g.setColor(new Color(Color.HSBtoRGB(hue, 1f, 1f)));
 	     g.drawLine(0, i, w, i);
 	     hue += step;
 	    }
 	   }
	   g.dispose();
  	}
 	 });
 	 b.setRange(lbound, ubound, init, bgInitVal);
 	 return b;
 }
 
 static ColChannelBar crossHueBar(int w, int h, boolean horiz, double lbound, double ubound, double init,
	  byte alignment, double bgInitVal, JLabel caption) {
 	 final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, null, Color.white, null, caption, new StripImagePainter() {
 	  @Override
 	  final void paintStrip(BufferedImage im, Object cols) {
 	   int w = im.getWidth(), h = im.getHeight();
 	   float hue = 0f, step;
 	   Graphics2D g = im.createGraphics();
 	   if(horiz) {
 	    // Unlike hueBar, the hue sweep runs across the bar's thickness, one line per row of a
 	    // horizontal bar.
 	    step = 1f / h;
 	    for(int i = 0; i < h; i++) {
 		   	g.setColor(new Color(Color.HSBtoRGB(hue, 1f, 1f)));
 	     g.drawLine(0, i, w, i);
 	     hue += step;
 	    }
 	   } else {
 	    step = 1f / w;
 	    for(int i = 0; i < w; i++) {
 		   	g.setColor(new Color(Color.HSBtoRGB(hue, 1f, 1f)));
 	     g.drawLine(i, 0, i, h);
 	     hue += step;
 	    }
 	   }
	   g.dispose();
  	}
 	 });
 	 b.setRange(lbound, ubound, init, bgInitVal);
 	 return b;
 }
 
 static ColChannelBar hsbFieldBar(int w, int h, boolean horiz, double lbound, double ubound, double init,
	  byte alignment, double bgInitVal, JLabel caption) {
 	 final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, null, Color.white, null, caption, new StripImagePainter() {
 	  @Override
 	  final void paintStrip(BufferedImage im, Object cols) {
 	   int w = im.getWidth(), h = im.getHeight();
 	   // Hue varies across the thickness and restarts at 0 for each line. Along the length,
 	   // saturation rises from 0 toward 1 and brightness from 0.5 toward 1. Pixels are written
 	   // with setRGB, so no Graphics is created.
 	   float hue, sat = 0f, brightness = 0.5f, hStep, sStep, bStep;
 	   if(horiz) {
 	    sStep = 1f / w;
 	    // Brightness gains only half a unit over the whole length, e.g. w = 200 gives sStep 0.005
 	    // and bStep 0.0025.
 	    bStep = 0.5f / w;
 	    hStep = 1f / h;
 	    for(int i = 0; i < w; i++) {
 	     hue = 0f;
 	     for(int c = 0; c < h; c++) {
 	      im.setRGB(i, c, Color.HSBtoRGB(hue, sat, brightness));
 		  	 hue += hStep;
 	     }
 	     sat += sStep;
 	     brightness += bStep;
 	    }
 	   } else {
 	    sStep = 1f / h;
 	    bStep = 0.5f / h;
 	    hStep = 1f / w;
 	    for(int c = 0; c < h; c++) {
 	     hue = 0f;
 	     for(int i = 0; i < w; i++) {
 	      im.setRGB(i, c, Color.HSBtoRGB(hue, sat, brightness));
 		  	 hue += hStep;
 	     }
 	     sat += sStep;
 	     brightness += bStep;
 	    }
 	   }
  	}
 	 });
 	 b.setRange(lbound, ubound, init, bgInitVal);
 	 return b;
 }
 
 /** Bar showing a triangle of the second colour over the first, with a small sign near one end */
 static ColChannelBar triangleBar(int w, int h, boolean horiz, Color c1, Color c2, double lbound, double ubound, double init,
   byte alignment, double bgInitVal, JLabel caption) {
	 final ColChannelBar b = new ColChannelBar(w, h, horiz, alignment, new Color[] { c1, c2 }, Color.cyan, null, caption, new StripImagePainter() {
	  @Override
	  final void paintStrip(BufferedImage im, Object cols) {
	   int w = im.getWidth(), h = im.getHeight();
	   Graphics2D g = im.createGraphics();
	   // The background is colour 0. The triangle in colour 1 has its point at the start of the
	   // bar and its base on the far edge.
	   g.setColor(((Color[]) cols)[0]);
	   g.fillRect(0, 0, w, h);
	   g.setColor(((Color[]) cols)[1]);
	   g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	   GeneralPath p = new GeneralPath();
	   if(horiz) {
	    p.moveTo(w, 0f);
	    p.lineTo(0f, h * 0.5f);
	    p.lineTo(w, h);
	   } else {
	    p.moveTo(0f, h);
	    p.lineTo(w * 0.5f, 0f);
	    p.lineTo(w, h);
	   }
	   g.fill(p);
	   g.setColor(((Color[]) cols)[0]);
	   if(horiz) {
	    // A plus sign in colour 0 is cut into the wide end; e.g. w = 100, h = 30 gives a 10x2 bar
	    // at (82,14) and a 2x10 bar at (86,10), both centred on x = 87.
	    g.fillRect(w - 20 + 2, h / 2 - 1, 10, 2);
	    g.fillRect(w - 20 + 5 + 1, (h - 10) / 2, 2, 10);
	   } else {
	    g.fillRect(w / 2 - 1, h - 20 + 2, 2, 10);
	    g.fillRect((w - 10) / 2, h - 20 + 5 + 1, 10, 2);
	   }
	   g.dispose();
	  }
	 });
		b.setRange(lbound, ubound, init, bgInitVal);
		return b;
	}
 
 /** Value range bar between two colours */
 static ColChannelValueRangeBar valueRangeBar(int w, int h, boolean horiz, Color c1, Color c2, double lbound, double ubound,
   double innerLowerBound, double innerUpperBound, JLabel caption, HFrm frm, StripImagePainter stripPainter) {
  // The caller supplies the strip painter, and null is passed for the other colour slots. The
  // range takes inner lower and upper bounds instead of an initial and a background value.
  final ColChannelValueRangeBar b = new ColChannelValueRangeBar(w, h, horiz, null, c1, null, c2, null, caption, frm, stripPainter);
	 b.setRange(lbound, ubound, innerLowerBound, innerUpperBound);
	 return b;
	}
}
