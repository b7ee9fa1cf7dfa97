// Part of the stand-ins for the Jimi library's filters, written for this project from their callers.
package com.sun.jimi.core.filters;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageFilter;

/**
 * Gathers the whole image from the producer, runs the given BufferedImageOp on it when the source
 * reports it complete and sends the result on in the default RGB colour model.
 */
class OpFilter<T extends BufferedImageOp> extends ImageFilter {

  final T op;
  private BufferedImage image;
  private int[] pixels;

  OpFilter(T op) {
    this.op = op;
  }

  @Override
  public void setDimensions(int w, int h) {
    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    consumer.setDimensions(w, h);
  }

  @Override
  public void setColorModel(ColorModel model) {
    consumer.setColorModel(ColorModel.getRGBdefault());
  }

  @Override
  public void setHints(int hints) {
    // Always sends fixed hints, unlike ImageFilter, which passes on the hints of the source.
    consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | SINGLEFRAME);
  }

  @Override
  public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] px, int off, int scan) {
    for (int j = 0; j < h; j++)
      for (int i = 0; i < w; i++)
        pixels[(y + j) * image.getWidth() + x + i] = model.getRGB(px[off + j * scan + i] & 0xff);
  }

  @Override
  public void setPixels(int x, int y, int w, int h, ColorModel model, int[] px, int off, int scan) {
    for (int j = 0; j < h; j++)
      for (int i = 0; i < w; i++)
        pixels[(y + j) * image.getWidth() + x + i] = model.getRGB(px[off + j * scan + i]);
  }

  @Override
  public void imageComplete(int status) {
    if (status != IMAGEERROR && status != IMAGEABORTED && image != null) {
      int w = image.getWidth(), h = image.getHeight();
      int[] out = op.filter(image, null).getRGB(0, 0, w, h, null, 0, w);
      consumer.setPixels(0, 0, w, h, ColorModel.getRGBdefault(), out, 0, w);
    }
    super.imageComplete(status);
  }
}
