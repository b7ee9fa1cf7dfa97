/*
 * Maps a position (weight) from 0 to range onto a value that moves between offset and multiplier,
 * with the shape chosen by an int code in forType. Each factory returns an anonymous subclass that
 * works out its constants once in an initializer, so valueAt is plain arithmetic. The bezier shape
 * instead builds a CubicBezCurve and wraps it in Bezier, which solves for the curve parameter on
 * every call. The constructor stores only range and offset; the factories read multiplier
 * themselves.
 */
package djbo.hlpt;

import java.awt.geom.Point2D;

abstract class Curve {
   final float range, offset;

   Curve(float range, float offset, float multiplier) {
      this.range = range;
      this.offset = offset;
   }

   /** Returns the value of this curve at the given position. */
   abstract float valueAt(float weight);

   /**
    * Codes: 1 circle, 2 reverse circle, 3 bezier, 4 stepped, 5 flat; 0, negative or any other code
    * gives linear.
    */
   static Curve forType(int type, float range, float offset, float multiplier) {
      if (type == 1) {
         return circleCurve(range, offset, multiplier);
      } else if (type == 2) {
         return reverseCircleCurve(range, offset, multiplier);
      } else if (type == 3) {
         return bezierCurve(range, offset, multiplier);
      } else if (type == 5) {
         return flatCurve(range, offset, multiplier);
      } else if (type == 4) {
         return steppedCurve(range, offset, multiplier);
      } else {
         return linearCurve(range, offset, multiplier); // default
      }
   }

   static Curve linearCurve(float range, float offset, final float multiplier) {
      return new Curve(range, offset, multiplier) {
         private final float m;

         {
            // With range 100, offset 10 and multiplier 60, m = 0.5, so weight 0 gives 10, weight
            // 40 gives 30 and weight 100 gives 60.
            m = (multiplier - offset) / range; // slope
         }

         @Override
         final float valueAt(float weight) {
            return weight * m + offset;
         }
      };
   }

   static Curve circleCurve(float range, float offset, final float multiplier) {
      return new Curve(range, offset, multiplier) {
         private final float r2, m;
         private final boolean goingUp;
         private final float minY;

         {
            r2 = range * range; // squared
            m = (Math.abs((offset - multiplier))) / range;
            goingUp = multiplier > offset;
            minY = goingUp ? offset : multiplier;
         }

         @Override
         final float valueAt(float weight) {
            // Quarter circle from offset at weight 0 to multiplier at weight range. Rising, with
            // range 100, offset 0 and multiplier 50: weight 0 flips to 100, and sqrt 0 gives 0;
            // weight 100 flips to 0, and sqrt 10000 * 0.5 gives 50. Falling skips the flip. A
            // weight outside -range..range makes the root NaN.
            if (goingUp) // flip for upward drawing
               weight = this.range - weight;
            return (float) Math.sqrt(r2 - weight * weight) * m + minY;
         }
      };
   }

   static Curve reverseCircleCurve(float range, float offset, final float multiplier) {
      return new Curve(range, offset, multiplier) {
         private final float r2, m;
         private final boolean goingUp;
         private final float minY, maxY;

         {
            r2 = range * range; // squared
            m = (Math.abs((offset - multiplier))) / range;
            goingUp = multiplier > offset;
            maxY = Math.max(multiplier, offset);
            minY = goingUp ? offset : multiplier;
         }

         @Override
         final float valueAt(float weight) {
            // There is no flip here, so the output always rises from minY at weight 0 to the
            // larger of offset and multiplier at weight range. With range 100 and the values 0 and
            // 50 in either order, weight 0 gives (100 - 100) * 0.5 + 0 = 0 and weight 100 gives
            // 50.
            float y = (float) Math.sqrt(r2 - weight * weight);
            // y is a distance on the range scale, so it is taken from range before scaling by m.
            return (this.range - y) * m + minY;
         }
      };
   }

   static Curve bezierCurve(float range, float offset, float multiplier) {
      // Each control point sits 75% of range in from its own end, at that end's height, so the
      // curve leaves offset and reaches multiplier with flat tangents. For range 100 the points
      // are (0, offset), (75, offset), (100, multiplier) and (25, multiplier), in CubicBezCurve's
      // order start, ctrl1, end, ctrl2.
      double xDist = range * 0.75;
      Point2D.Double p1 = new Point2D.Double(0, offset);
      Point2D.Double ctrlPtl1 = new Point2D.Double(xDist, offset);
      Point2D.Double p2 = new Point2D.Double(range, multiplier);
      Point2D.Double ctrlPtl2 = new Point2D.Double(range - xDist, multiplier);
      CubicBezCurve cubicBezCurve = new CubicBezCurve(p1, ctrlPtl1, p2, ctrlPtl2);
      return new Bezier(new CubicBezCurve[]{cubicBezCurve});
   }

   static Curve flatCurve(float range, float offset, final float multiplier) {
      return new Curve(range, offset, multiplier) {
         @Override
         final float valueAt(float weight) {
            // Weight, range, offset and multiplier are all ignored, so every position maps to 0.
            return 0;
         }
      };
   }

   static Curve steppedCurve(float range, float offset, final float multiplier) {
      return new Curve(range, offset, multiplier) {
         private final float step, mult;

         {
            // Step width comes from range; weight 0 gives ceil 0, so the result is
            // exactly offset.
            step = range / 5; // width of one step
            mult = (multiplier - offset) / 5; // height of one step
         }

         @Override
         final float valueAt(float weight) {
            // With range 100, offset 0 and multiplier 50, step is 20 and mult is 10: weight 30 is
            // ceil(1.5) = 2 steps, giving 20; any weight just above 0 already rises one step;
            // weight 100 gives 50.
            int stepFactor = (int) Math.ceil(weight / step); // round up
            return mult * stepFactor + offset;
         }
      };
   }

   /** Wraps one or more {@link CubicBezCurve} objects. */
   static final class Bezier extends Curve {
      private final CubicBezCurve[] curves;

      Bezier(CubicBezCurve[] curves) {
         // On a Bezier the range and offset fields therefore read -1.
         super(-1, -1, -1); // irrelevant params
         this.curves = curves;
      }

      @Override
      final float valueAt(float weight) {
         CubicBezCurve curve = null;
         double dist = Double.MAX_VALUE;
         // The first curve whose x span contains weight, in either direction, wins at once.
         // Otherwise the curve with the nearest endpoint is kept, and earlier curves win ties
         // because the test is strict. An empty array leaves curve null, so the final call throws
         // NullPointerException.
         for (int i = 0; i < curves.length; i++) {
            CubicBezCurve c = curves[i];
            // in this block check if the value to find falls exactly with a curve
            if (c.start.getX() <= c.end.getX() && c.start.getX() <= weight && c.end.getX() >= weight ||
                c.end.getX() <= c.start.getX() && c.end.getX() <= weight && c.start.getX() >= weight) {
               curve = c;
               break;
            }
            // calculate closest distance between X-value and beginning/end of segment
            double closeness = Math.min(Math.abs(c.start.getX() - weight), Math.abs(c.end.getX() - weight));
            if (closeness < dist) {
               curve = c;
               dist = closeness;
            }
         }
         return (float) curve.yForX(weight);
      }
   }
}
