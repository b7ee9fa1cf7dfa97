/*
 * Compositing strategy that only blends colours through Cols.blendTwoColours; its three drawing
 * steps are empty.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class EraseToColorStrat extends AlpCompStrat {

   @Override
   final int blendAlpha(
         PrecalcedPnt paint,
         int noAlphaBackgroundColor, float alpha
   ) {
      // Mixes the paint's ARGB with the background colour, weighted by alpha.
      return Cols.blendTwoColours( paint.argb, noAlphaBackgroundColor, alpha );
   }
   @Override
   final int blend( int col, int color ) {
      // The same blend as blendAlpha, with the weight fixed at 1f.
      return Cols.blendTwoColours( col, color, 1f );
   }

   // the drawing steps do nothing for this strategy:

   @Override
   final void drawPixels(
         PixelDrawer drawer,
         BufferedImage undoBuffer, Graphics2D undoBufferGraphics, boolean constrainXY, ImCanv externalGraphics
   ){
   }
   @Override
   final void drawImage(
         BufferedImage offScreenImage,
         BufferedImage imageToPaintOver, Graphics2D gr, boolean constrainXY
   ){
   }
   @Override
   final void fillPaint(
         BufferedImage undoBuffer, Graphics2D undoBufferGraphics, PrecalcedPnt pnt,
         boolean constrainXY
   ) {
   }

}
