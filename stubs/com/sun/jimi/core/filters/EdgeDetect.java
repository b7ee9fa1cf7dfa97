// Stand-in for the Jimi library's EdgeDetect filter, written for this project from its callers.
package com.sun.jimi.core.filters;

import com.jhlabs.image.EdgeFilter;
import java.awt.image.ImageProducer;

/** Edge detection (JH Labs EdgeFilter, Sobel): edges bright, flat areas black. */
public class EdgeDetect extends OpFilter<EdgeFilter> {

  /** The producer is the source the filter will be used with. */
  public EdgeDetect(ImageProducer source) {
    super(new EdgeFilter());
  }
}
