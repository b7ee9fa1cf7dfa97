// Stand-in for the Jimi library's Gamma filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import com.jhlabs.image.GammaFilter;
import java.awt.image.ImageProducer;

/** Gamma correction per channel (JH Labs GammaFilter): a gamma above 1 brightens, below 1 darkens. */
public class Gamma extends OpFilter<GammaFilter> {

  /** The producer is the source the filter will be used with; only the gamma values matter here. */
  public Gamma(ImageProducer source, double gammaRed, double gammaGreen, double gammaBlue) {
    super(new GammaFilter((float) gammaRed, (float) gammaGreen, (float) gammaBlue));
  }
}
