package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Helpers shared by the whole program: memory use and a graphics context for measuring text. */
final class HP {

   /** Measures fonts and text; it is never drawn on. */
   static final Graphics2D measureGraphics =
      new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).createGraphics();

   private HP() {
      // prevent any instances from being made
   }

   /**
    * The heap in use as a fraction of the largest heap the JVM may grow to, 0 to 1.
    */
   static double getMemoryUsage() {

      Runtime runtime = Runtime.getRuntime();
      // maxMemory can exceed totalMemory, so the result stays below 1 until the heap has grown to
      // its limit. The cast keeps the division from truncating to 0.
      return ( runtime.totalMemory() - runtime.freeMemory() ) / (double) runtime.maxMemory();
   }
}
