/*
 * Pairs a BufferedImage with a Graphics2D in two final fields, as canvas.prepareImage returns
 * them.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class ImgAndGraph {

  final BufferedImage image;
  final Graphics2D graphics;

  ImgAndGraph(BufferedImage image, Graphics2D graphics) {
    this.image = image;
    this.graphics = graphics;
  }
}
