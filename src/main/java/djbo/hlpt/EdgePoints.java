package djbo.hlpt;

import java.util.Collection;
import java.util.Iterator;

/**
 * Simple collection wrapper.
 */
final class EdgePoints {
   /**
    * Raw collection; addPoint expects EdgePoints$EdgePoint elements, and the caller owns it
    * because it is not copied.
    */
   Collection points;

   EdgePoints(Collection edgePoints) {
      this.points = edgePoints;
   }

   final void addPoint(EdgePoints$EdgePoint edgePoint) {
      points.add(edgePoint);
   }

   final int size() {
      return points.size();
   }

   final Iterator iterator() {
      return points.iterator();
   }
}
