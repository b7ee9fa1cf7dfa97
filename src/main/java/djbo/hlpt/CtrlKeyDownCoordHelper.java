/*
 * Holds up to two anchor points for constraining pointer positions to straight lines while
 * constraint is requested. With one anchor, a point is snapped by Geo.snapToAxis relative to it;
 * with two, it is snapped by Geo.snapToGuide to the line through both. Callers store anchors
 * through setAnchor or setPoint, as signalled by the code constrainPoint returns, and a call with
 * requested false forgets both.
 */
package djbo.hlpt;

import java.awt.Point;
import java.awt.geom.Point2D;

final class CtrlKeyDownCoordHelper {

    private Point anchor;
    private Point secondAnchor;

    final void reset() {
        this.anchor = null;
        this.secondAnchor = null;
    }

    final void setAnchor(final int x, final int y) {
        this.anchor = new Point(x, y);
    }

    // returns 1 when no anchor is set yet, 2 when the first constraint line was just fixed, else 0
    final byte constrainPoint(final boolean requested, final Point point) {
        // point is changed in place; the byte only tells the caller which anchor to record next.
        byte result = 0;
        if (requested) {
            // With no anchor yet, point is left unchanged.
            if (this.anchor == null) {
                result = 1;
            } else if (this.secondAnchor == null) {
                // With only the first anchor, every call that moves off it returns 2 until
                // setPoint(2, ...) stores the second. A point equal to the anchor is left as it is
                // and gives 0.
                if ((this.anchor.x != point.x) || (this.anchor.y != point.y)) {
                    Point2D buffer = Geo.snapToAxis(this.anchor.x, this.anchor.y, point.x, point.y);
                    point.x = ((int) Math.round(buffer.getX()));
                    point.y = ((int) Math.round(buffer.getY()));
                    result = 2;
                }
            } else {
                Point2D buffer = Geo.snapToGuide(this.anchor.x, this.anchor.y, this.secondAnchor.x,
                        this.secondAnchor.y, point.x, point.y);
                point.x = ((int) Math.round(buffer.getX()));
                point.y = ((int) Math.round(buffer.getY()));
            }
        } else {
            this.anchor = null;
            this.secondAnchor = null;
        }
        return result;
    }

    /**
     * Same rules as constrainPoint, passing the coordinates to Geo as doubles.
     */
    final byte constrainPointPrecise(final boolean requested, final Point point) {
        byte result = 0;
        if (requested) {
            if (this.anchor == null) {
                result = 1;
            } else if (this.secondAnchor == null) {
                if ((this.anchor.x != point.x) || (this.anchor.y != point.y)) {
                    Point2D buffer = Geo.snapToAxis((double) this.anchor.x, (double) this.anchor.y,
                            (double) point.x, (double) point.y);
                    point.x = ((int) Math.round(buffer.getX()));
                    point.y = ((int) Math.round(buffer.getY()));
                    result = 2;
                }
            } else {
                Point2D buffer = Geo.snapToGuide((double) this.anchor.x, (double) this.anchor.y,
                        (double) this.secondAnchor.x, (double) this.secondAnchor.y, (double) point.x,
                        (double) point.y);
                point.x = ((int) Math.round(buffer.getX()));
                point.y = ((int) Math.round(buffer.getY()));
            }
        } else {
            this.anchor = null;
            this.secondAnchor = null;
        }
        return result;
    }

    final void setPoint(final int ind, final int x, final int y) {
        // Any index other than 1 or 2 is ignored.
        if (ind == 1)
            this.anchor = new Point(x, y);
        else if (ind == 2)
            this.secondAnchor = new Point(x, y);
    }

    /**
     * Shifts the stored anchors in place by dx, dy; null anchors stay null.
     */
    final void translate(final int dx, final int dy) {
        if (this.anchor != null)
            this.anchor.translate(dx, dy);
        if (this.secondAnchor != null)
            this.secondAnchor.translate(dx, dy);
    }
}
