package djbo.hlpt;

import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;

/**
 * Simple collection wrapper.
 */
final class EdgePoints {
   /**
    * Raw collection; addPoint expects EdgePoint elements, and the caller owns it
    * because it is not copied.
    */
   Collection points;

   EdgePoints(Collection edgePoints) {
      this.points = edgePoints;
   }

   final void addPoint(EdgePoint edgePoint) {
      points.add(edgePoint);
   }

   final int size() {
      return points.size();
   }

   final Iterator iterator() {
      return points.iterator();
   }

   /**
    * An edge pixel with flags for its sides that border a transparent pixel or the image border:
    * 1 north, 2 east, 4 south, 8 west. Equal by location, like any Point.
    */
   static final class EdgePoint extends Point {
      final byte edges;

      EdgePoint(int x, int y, byte edges) {
         super(x, y);
         this.edges = edges;
      }
   }
}
