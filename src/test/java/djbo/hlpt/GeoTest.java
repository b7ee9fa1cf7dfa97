package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.junit.Test;

public class GeoTest {

    private static void assertPoint(double x, double y, Point2D p) {
        // 1e-9 absorbs the rounding of sine and cosine.
        assertEquals("x", x, p.getX(), 1e-9);
        assertEquals("y", y, p.getY(), 1e-9);
    }

    @Test
    public void snapToAxisKeepsTheLongerAxisOfTheDrag() {
        // mostly sideways: stays on the anchor's row
        assertPoint(20, 10, Geo.snapToAxis(10, 10, 20, 13));
        // mostly up or down: stays on the anchor's column
        assertPoint(10, -5, Geo.snapToAxis(10, 10, 12, -5));
        // left and down too
        assertPoint(4, 10, Geo.snapToAxis(10, 10, 4, 12));
        // Moved 8 left but 20 down, so the anchor's column is kept.
        assertPoint(10, 30, Geo.snapToAxis(10, 10, 2, 30));
    }

    @Test
    public void pointAtGoesAlongTheAngleWithYDown() {
        Point2D p = new Point2D.Double(1, 2);
        assertPoint(6, 2, Geo.pointAt(p, 5, 0));
        assertPoint(1, 7, Geo.pointAt(p, 5, 90));
        assertPoint(-4, 2, Geo.pointAt(p, 5, 180));
        // At -45 degrees, a length of 3 * sqrt(2) gives 3 right and, with y down, 3 up.
        assertPoint(1 + 3, 2 - 3, Geo.pointAt(p, 3 * Math.sqrt(2), -45));
    }

    /** A shape drawn once into a mask, as the magic wand's outline is, still answers right after it is moved. */
    @Test
    public void cachedShapeMovedContainsThePointsOfItsNewPlace() {
        HShape shape = new HShape(new Rectangle(0, 0, 10, 10), true, false);
        shape.translate(5, 5);
        assertTrue(shape.contains(12, 12));
        assertTrue(shape.contains(5, 5));
        // (3, 3) lay inside the shape before the move, so false here shows the mask moved with it.
        assertFalse(shape.contains(3, 3));
    }
}
