// Stand-in for the Jimi library's Gray filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import java.awt.image.RGBImageFilter;

/** Turns each pixel into its grey luminance, keeping its alpha. */
public class Gray extends RGBImageFilter {

  public Gray() {
    canFilterIndexColorModel = true;
  }

  @Override
  public int filterRGB(int x, int y, int rgb) {
    int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
    int l = (r * 299 + g * 587 + b * 114 + 500) / 1000;
    return (rgb & 0xff000000) | (l << 16) | (l << 8) | l;
  }
}
