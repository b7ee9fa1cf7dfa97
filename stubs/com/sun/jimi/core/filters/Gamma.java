// Stand-in for the Jimi library's Gamma filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

/**
 * Gamma correction per channel: out = 255 * (in / 255) ^ (1 / gamma), so a gamma above 1
 * brightens the channel and below 1 darkens it. Alpha is kept.
 */
public class Gamma extends RGBImageFilter {

  private final int[] red, green, blue;

  /** The producer is the source the filter will be used with; only the gamma values matter here. */
  public Gamma(ImageProducer source, double gammaRed, double gammaGreen, double gammaBlue) {
    red = table(gammaRed);
    green = table(gammaGreen);
    blue = table(gammaBlue);
    canFilterIndexColorModel = true;
  }

  private static int[] table(double gamma) {
    int[] t = new int[256];
    double e = 1.0 / gamma;
    for (int i = 0; i < 256; i++)
      t[i] = Math.min(255, (int) Math.round(255.0 * Math.pow(i / 255.0, e)));
    return t;
  }

  @Override
  public int filterRGB(int x, int y, int rgb) {
    return (rgb & 0xff000000) | (red[(rgb >> 16) & 0xff] << 16)
        | (green[(rgb >> 8) & 0xff] << 8) | blue[rgb & 0xff];
  }
}
