// Stand-in for the Jimi library's Oil filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import com.jhlabs.image.OilFilter;
import java.awt.image.ImageProducer;

/** Oil paint effect, handed on to the JH Labs OilFilter; the radius is the strength. */
public class Oil extends OpFilter<OilFilter> {

  /** The producer is the source the filter will be used with. */
  public Oil(ImageProducer source, int radius) {
    super(new OilFilter());
    op.setRange(radius);
  }
}
