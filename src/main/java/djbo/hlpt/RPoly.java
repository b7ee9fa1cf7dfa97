package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A Shape that follows the outline of another shape,
 * with the corners between its line segments rounded.
 */

final class RPoly implements Shape {

  /* We encapsulate a GeneralPath object to which we apply the outline
   * stored in a provided Shape. */
  private GeneralPath path;

  /**
   * Constructor
   * @param shape the Shape to create the outline from.
   * @param curveRadius the radius in pixels with which to construct the outline.
   */
  RPoly(Shape shape, float curveRadius) {
    // The outline is built once here, so later changes to the source shape are not reflected.
    // Every Shape method below answers from this path.
    path = new GeneralPath();
    buildOutline(shape, curveRadius, path);
  }

  public final Rectangle getBounds() {
    return path.getBounds();
  }

  public final Rectangle2D getBounds2D() {
    return path.getBounds2D();
  }

  public final boolean contains(double a, double b) {
    return path.contains(a, b);
  }

  public final boolean contains(Point2D p) {
    return path.contains(p);
  }

  public final boolean intersects(double a, double b, double c, double d) {
    return path.intersects(a, b, c, d);
  }

  public final boolean intersects(Rectangle2D r) {
    return path.intersects(r);
  }

  public final boolean contains(double a, double b, double c, double d) {
    return path.contains(a, b, c, d);
  }

  public final boolean contains(Rectangle2D r) {
    return path.contains(r);
  }

  public final PathIterator getPathIterator(AffineTransform at) {
    return path.getPathIterator(at);
  }

  public final PathIterator getPathIterator(AffineTransform at,
                                            double flatness) {
    return path.getPathIterator(at, flatness);
  }


  /**
   * Draws the supplied Shape's outline with rounded corners.
   * @param shape the Shape for which to draw the outline.
   * @param curveRadius the radius in pixels of the rounded corners
   * @param path the path to which the outline is added.
   */
  private void buildOutline(Shape shape, float curveRadius, GeneralPath path) {

    // We use a PathIterator to get the path's coordinates.
    PathIterator pi = shape.getPathIterator(new AffineTransform());

    // The start coordinates of the path.
    Point2D.Float  firstPoint = new Point2D.Float(0, 0);

    // The first line-to point of the path, used for the last corner.
    Point2D.Float secondPoint = null;

    // The previous point.
    Point2D.Float previousPoint = new Point2D.Float(0, 0);

    // The next point.
    Point2D.Float nextPoint = null;

    // The 3rd point (after the next point)
    Point2D.Float nextPoint2 = null;

    // The array in which to store the current segments's coordinates.
    float[] coords = new float[6];

    // Parse the path segments.
    while (!pi.isDone()) {
      // Get the segment's type, start and end points.
      int type;
      // A move-to only records the start and previous point; nothing is drawn until line segments
      // arrive.
      if ((type = pi.currentSegment(coords)) == PathIterator.SEG_MOVETO) {
        // A move-to after line segments starts a new subpath, so the one before it is closed first.
        if (nextPoint != null) {
          this.addRoundedCorner(path, previousPoint, nextPoint, firstPoint, curveRadius);
          this.addRoundedCorner(path, nextPoint, firstPoint, secondPoint, curveRadius);
          path.closePath();
          nextPoint = null;
          nextPoint2 = null;
        }
        previousPoint.x = coords[0];
        previousPoint.y = coords[1];
        // Store the start coordinates of the path.
        firstPoint.x = coords[0];
        firstPoint.y = coords[1];
      }
      // A line back to the start point is left to the closing corners below.
      else if (type == PathIterator.SEG_LINETO && (coords[0] != firstPoint.x || coords[1] != firstPoint.y)) {
        /* If nextPoint is null, this is the first line segment.
         * We store its end coordinates in nextPoint
         * and move on to the next coordinates. */
        if (nextPoint == null) {
          nextPoint = new Point2D.Float(coords[0], coords[1]);
          // Drawing starts curveRadius away from the first point along the first segment. This
          // leaves room for the corner at that point, which is drawn last.
          if (nextPoint2 == null) {
            /* Start drawing at the curve radius from the first point,
             * towards the end of the first segment. */
            secondPoint = new Point2D.Float(coords[0], coords[1]);
            Point2D.Float realEndPoint = pointTowards(secondPoint, firstPoint, curveRadius);
            path.moveTo(realEndPoint.x, realEndPoint.y);
          }
        }
        else {
          // Each further line-to completes a triple of vertices, and the corner is rounded at the
          // middle one, nextPoint.
          nextPoint2 = new Point2D.Float(coords[0], coords[1]);
          // Draw the rounded corner using the computed coordinates.
          this.addRoundedCorner(path, previousPoint, nextPoint, nextPoint2, curveRadius);
          // Move on to the next pair of points.
          previousPoint = nextPoint;
          nextPoint = nextPoint2;
        }
      }
      else if (type == PathIterator.SEG_QUADTO) {
        // Curves are copied unchanged, from the start point when no line has been drawn yet.
        if (path.getCurrentPoint() == null) path.moveTo(firstPoint.x, firstPoint.y);
        path.quadTo(coords[0], coords[1], coords[2], coords[3]);
      }
      else if (type == PathIterator.SEG_CUBICTO) {
        // Same as above.
        if (path.getCurrentPoint() == null) path.moveTo(firstPoint.x, firstPoint.y);
        path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
      }
      pi.next();
    }
    // Round the corner at the last point, leading back to the start point, and the corner at the
    // start point; a shape of curves alone has no corners.
    if (nextPoint != null) {
      this.addRoundedCorner(path, previousPoint, nextPoint, firstPoint, curveRadius);
      this.addRoundedCorner(path, nextPoint, firstPoint, secondPoint, curveRadius);
    }
    // Close the path.
    path.closePath();
  }


  /**
   * Invoked by buildOutline to add a rounded corner to the path being created.
   * We draw a line up to the point at distance 'radius' from point b towards
   * point a, then use the quadTo() method to join it to the point at distance
   * 'radius' from point b towards point c, using point b as the control point.
   *
   * @param path the path to which the rounded corner will be added.
   * @param a the first original vertex of the angle to round.
   * @param b the vertex of the angle to round.
   * @param c the third original vertex of the angle to round.
   * @param radius the radius in pixels of the corner's rounded arc.
   */
  private void addRoundedCorner(GeneralPath path, Point2D.Float a, Point2D.Float b, Point2D.Float c, float radius) {

    Point2D.Float arcPoint1 = pointTowards(a, b, radius);
    Point2D.Float arcPoint2 = pointTowards(c, b, radius);
    path.lineTo(arcPoint1.x, arcPoint1.y);
    // With b as the control point, the curve is tangent to both original segments at its ends.
    path.quadTo(b.x, b.y, arcPoint2.x, arcPoint2.y);
  }


  /**
   * Returns the coordinate of a point located on the line joining points a and b,
   * at distance 'dist' from point b, towards point a.
   */
  private static Point2D.Float pointTowards(Point2D.Float a, Point2D.Float b, float dist) {
    Point2D.Float c = new Point2D.Float();

    // The distance is rounded to a whole number before dividing. For example, a = (10, 0), b = (0,
    // 0) and dist = 2 give length 10 and the point (2, 0). Points less than 0.5 apart round to
    // length 0 and give b itself. If dist is larger than the length, the point falls beyond a.
    float length = Math.round(Math.sqrt(((a.x - b.x) * (a.x - b.x)) +
                                        ((a.y - b.y) * (a.y - b.y))));
    if (length == 0) return new Point2D.Float(b.x, b.y);
    if (a.x < b.x) c.x = b.x - dist * Math.abs(a.x - b.x) / length;
    else c.x = b.x + dist * Math.abs(a.x - b.x) / length;
    if (a.y < b.y) c.y = b.y - dist * Math.abs(a.y - b.y) / length;
    else c.y = b.y + dist * Math.abs(a.y - b.y) / length;
    return c;
  }

}
