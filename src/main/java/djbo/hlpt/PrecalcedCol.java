/*
 * Caches a Color's packed RGB, channels and alpha-derived floats; all fields keep default values
 * until setColor runs.
 */
package djbo.hlpt;

import java.awt.Color;

final class PrecalcedCol {
   Color color;
   int rgb;
   int alpha;
   int red;
   int green;
   int blue;
   float alphaFraction;
   float inverseAlpha;
   float premulRed;
   float premulGreen;
   float premulBlue;

   final void setColor(Color col) {
      this.color = col;
      this.rgb = col.getRGB();
      this.red = col.getRed();
      this.green = col.getGreen();
      this.blue = col.getBlue();
      this.alpha = col.getAlpha();
      // Alpha 128 gives about 0.502, so inverseAlpha is about 0.498 and red 200 premultiplies to
      // about 100.4.
      this.alphaFraction = 1.0F * (float)this.alpha / 255.0F;
      this.inverseAlpha = 1.0F - this.alphaFraction;
      this.premulRed = this.alphaFraction * (float)this.red;
      this.premulGreen = this.alphaFraction * (float)this.green;
      this.premulBlue = this.alphaFraction * (float)this.blue;
   }
}
