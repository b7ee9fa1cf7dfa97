// Stand-in for the Jimi library's EdgeDetect filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

/**
 * Edge detection: each channel becomes the Sobel gradient magnitude of that channel (edges bright,
 * flat areas black); alpha is kept. The whole image is gathered first and sent on when the source
 * reports it complete.
 */
public class EdgeDetect extends ImageFilter {

  private int width, height;
  private int[] pixels;

  /** The producer is the source the filter will be used with. */
  public EdgeDetect(ImageProducer source) {
  }

  @Override
  public void setDimensions(int w, int h) {
    width = w;
    height = h;
    pixels = new int[w * h];
    consumer.setDimensions(w, h);
  }

  @Override
  public void setColorModel(ColorModel model) {
    consumer.setColorModel(ColorModel.getRGBdefault());
  }

  @Override
  public void setHints(int hints) {
    consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | SINGLEFRAME);
  }

  @Override
  public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] px, int off, int scan) {
    for (int j = 0; j < h; j++)
      for (int i = 0; i < w; i++)
        pixels[(y + j) * width + x + i] = model.getRGB(px[off + j * scan + i] & 0xff);
  }

  @Override
  public void setPixels(int x, int y, int w, int h, ColorModel model, int[] px, int off, int scan) {
    for (int j = 0; j < h; j++)
      for (int i = 0; i < w; i++)
        pixels[(y + j) * width + x + i] = model.getRGB(px[off + j * scan + i]);
  }

  @Override
  public void imageComplete(int status) {
    if (status != IMAGEERROR && status != IMAGEABORTED && pixels != null) {
      int[] out = new int[pixels.length];
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          out[y * width + x] = (pixels[y * width + x] & 0xff000000)
              | (edge(x, y, 16) << 16) | (edge(x, y, 8) << 8) | edge(x, y, 0);
      consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), out, 0, width);
    }
    super.imageComplete(status);
  }

  /** Sobel magnitude of one channel at (x, y), with the border pixels repeated outward. */
  private int edge(int x, int y, int shift) {
    int a = at(x - 1, y - 1, shift), b = at(x, y - 1, shift), c = at(x + 1, y - 1, shift);
    int d = at(x - 1, y, shift), f = at(x + 1, y, shift);
    int g = at(x - 1, y + 1, shift), h = at(x, y + 1, shift), i = at(x + 1, y + 1, shift);
    int gx = (c + 2 * f + i) - (a + 2 * d + g);
    int gy = (g + 2 * h + i) - (a + 2 * b + c);
    return Math.min(255, (int) Math.sqrt(gx * gx + gy * gy));
  }

  private int at(int x, int y, int shift) {
    x = Math.max(0, Math.min(width - 1, x));
    y = Math.max(0, Math.min(height - 1, y));
    return (pixels[y * width + x] >> shift) & 0xff;
  }
}
