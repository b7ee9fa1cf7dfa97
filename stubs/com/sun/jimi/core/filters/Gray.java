// Stand-in for the Jimi library's Gray filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import com.jhlabs.image.GrayscaleFilter;

/** Turns each pixel into its grey luminance, keeping its alpha (JH Labs GrayscaleFilter). */
public class Gray extends OpFilter<GrayscaleFilter> {

  public Gray() {
    super(new GrayscaleFilter());
  }
}
