package djbo.hlpt;

import java.awt.geom.Point2D;

/**
 * Defines a cubic Bezier curve as a y-value relative to an x-value.
 */
final class CubicBezCurve {
   final Point2D start, end; // start/end points which coincide with curve
   private final CSpln xSpline, ySpline; // spline classes for x and y coords separately

   /**
    * @param start start point (coinciding with curve itself)
    * @param ctrl1 first control point (not on curve)
    * @param end end point (coinciding with curve itself)
    * @param ctrl2 second control point (not on curve)
    */
   CubicBezCurve(Point2D start, Point2D ctrl1, Point2D end, Point2D ctrl2) {
      this.start = start;
      this.end = end;
      double[] xCoords = new double[4];
      double[] yCoords = new double[4];
      // placing control points between start/end points
      xCoords[0] = start.getX();
      xCoords[1] = ctrl1.getX();
      xCoords[2] = ctrl2.getX();
      xCoords[3] = end.getX();
      yCoords[0] = start.getY();
      yCoords[1] = ctrl1.getY();
      yCoords[2] = ctrl2.getY();
      yCoords[3] = end.getY();
      // basis matrix for cubic Bezier curve
      xSpline = new CSpln(CSpln.BASIS, xCoords);
      ySpline = new CSpln(CSpln.BASIS, yCoords);
   }

   /** Returns the y-value for a given x-value based on this curve. */
   final double yForX(double atX) {
      // Two steps are needed because x depends on t as a cubic: find t where x(t) equals atX, then
      // read y at that same t.
      double t = xSpline.solveT(atX);
      return ySpline.evaluate(t);
   }

   // Cubic spline equation is:
   // spline = a(x)^3 + b(x)^2 + c(x) + d
   // and a, b, c and d are calculated with an equational system:
   // spline = x (P_coords matrix) (Q_basis matrix)
   // where P_coords is an array of x-,y-... coordinate values
   // and Q_basis is a 4*4 matrix of basis coefficients (basis matrix)
   static class CSpln {
      // basis matrix for Bezier curve
      static final double[][] BASIS = {
          {-1, 3, -3, 1},
          {3, -6, 3, 0},
          {-3, 3, 0, 0},
          {1, 0, 0, 0}
      };
      private double
            a, // cubic
            b, // quadratic
            c, // linear
            d; // constant

      /**
       * P_coords must hold four values in the order start, ctrl1, ctrl2, end; with BASIS, a =
       * -P0+3P1-3P2+P3 and d = P0.
       */
      CSpln(double[][] Q_basisForType, double[] P_coords) {
         a = b = c = d = 0;
         for (int coefInP = 0; coefInP < 4; coefInP++) {
            a += Q_basisForType[0][coefInP] * P_coords[coefInP];
            b += Q_basisForType[1][coefInP] * P_coords[coefInP];
            c += Q_basisForType[2][coefInP] * P_coords[coefInP];
            d += Q_basisForType[3][coefInP] * P_coords[coefInP];
         }
      }

      /** Finds the value of the spline for the given t-value (0-1). */
      final double evaluate(double t) {
         // Horner form of a*t^3 + b*t^2 + c*t + d; for example a=1, b=0, c=0, d=2 and t=0.5 give
         // 2.125.
         return d + t * (c + t * (b + t * a));
      }

      /**
       * Cardano's method on the depressed cubic; p, q and disc all divide by a, so a = 0 is
       * solved as a quadratic or linear equation instead.
       */
      final double solveT(double x) {
         double t = 0, p, q, disc;
         double dShifted = d - x; // solving "d + t * (c + t * (b + t * a)) = x" as "d + t * (c + t * (b + t * a)) - x = 0"
         if (a == 0) {
            if (b == 0)
               return -dShifted / c;
            double s = Math.sqrt(c * c - 4 * b * dShifted);
            return nearerUnit((-c + s) / (2 * b), (-c - s) / (2 * b));
         }
         p = (3 * c / a - (b * b) / (a * a)) / 3;
         q = (2 * ((b * b * b) / (a * a * a)) - 9 * b * c / (a * a) + 27 * (dShifted / a)) / 27;
         disc = (q * q) / 4 + (p * p * p) / 27;
         if (disc > 0) { // has one real root
            double u = -(q / 2) + Math.sqrt(disc);
            // Math.pow yields NaN for a negative base, so the cube root is taken of the magnitude
            // and the sign is put back afterwards.
            double is_negU = u < 0 ? -1 : 1;
            double v = -(q / 2) - Math.sqrt(disc);
            double is_negV = v < 0 ? -1 : 1;
            t = Math.pow(is_negU * u, 1.0 / 3) * is_negU + Math.pow(is_negV * v, 1.0 / 3) * is_negV - b / (3 * a);
         } else if (disc <= 0) { // has three real roots
            double theta, r;
            // With disc <= 0 this equals sqrt(-p^3/27), so r is never negative.
            r = Math.sqrt((q * q) / 4 - disc);
            double is_negR = r < 0 ? -1 : 1;
            theta = Math.acos(-(q) / (2 * r));
            // All three trigonometric roots are computed and the one nearest to 0..1 is kept.
            double m = 2 * Math.pow(is_negR * r, 1.0 / 3) * is_negR;
            t = m * Math.cos(theta / 3) - b / (3 * a);
            t = nearerUnit(t, m * Math.cos((theta + 2 * Math.PI) / 3) - b / (3 * a));
            t = nearerUnit(t, m * Math.cos((theta + 4 * Math.PI) / 3) - b / (3 * a));
         }
         // Special case that returns the cube root of -dShifted/a, which ignores b and c, and it
         // overrides t from the branches above.
         if (p + q + disc == 0) {
            double root = 0;
            if (dShifted < 0)
               root = Math.pow(-dShifted / a, 1.0 / 3);
            if (dShifted >= 0)
               root = -Math.pow(dShifted / a, 1.0 / 3);
            t = root;
         }
         return t;
      }

      /** Returns whichever of s and t lies nearer to (or more inside) the range 0 to 1. */
      private static double nearerUnit(double s, double t) {
         return Math.max(-s, s - 1) <= Math.max(-t, t - 1) ? s : t;
      }
   }
}
