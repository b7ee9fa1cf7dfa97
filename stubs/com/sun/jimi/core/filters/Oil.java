// Stand-in for the Jimi library's Oil filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

/**
 * Oil paint effect: each channel of a pixel becomes the most frequent value of that channel
 * among the non-transparent pixels in the square neighbourhood of the given radius.
 * The whole image is gathered first and sent on when the source reports it complete.
 */
public class Oil extends ImageFilter {

  private final int radius;
  private int width, height;
  private int[] pixels;

  /** The producer is the source the filter will be used with; radius is the strength (at least 1). */
  public Oil(ImageProducer source, int radius) {
    this.radius = Math.max(1, radius);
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
      int[] out = paint();
      consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), out, 0, width);
    }
    super.imageComplete(status);
  }

  private int[] paint() {
    int[] out = new int[pixels.length];
    int[] cr = new int[256], cg = new int[256], cb = new int[256];
    for (int y = 0; y < height; y++) {
      int y0 = Math.max(0, y - radius), y1 = Math.min(height - 1, y + radius);
      for (int x = 0; x < width; x++) {
        int x0 = Math.max(0, x - radius), x1 = Math.min(width - 1, x + radius);
        int centre = pixels[y * width + x];
        int br = -1, bg = -1, bb = -1, nr = 0, ng = 0, nb = 0;
        for (int v = y0; v <= y1; v++) {
          for (int u = x0; u <= x1; u++) {
            int p = pixels[v * width + u];
            if ((p >>> 24) == 0) continue;
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            if (++cr[r] > nr) { nr = cr[r]; br = r; }
            if (++cg[g] > ng) { ng = cg[g]; bg = g; }
            if (++cb[b] > nb) { nb = cb[b]; bb = b; }
          }
        }
        if (br < 0) {
          out[y * width + x] = centre;
          continue;
        }
        // Counts are cleared by undoing the same increments.
        for (int v = y0; v <= y1; v++) {
          for (int u = x0; u <= x1; u++) {
            int p = pixels[v * width + u];
            if ((p >>> 24) == 0) continue;
            cr[(p >> 16) & 0xff]--;
            cg[(p >> 8) & 0xff]--;
            cb[p & 0xff]--;
          }
        }
        out[y * width + x] = (centre & 0xff000000) | (br << 16) | (bg << 8) | bb;
      }
    }
    return out;
  }
}
