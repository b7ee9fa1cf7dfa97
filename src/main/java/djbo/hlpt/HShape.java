/*
 * Wraps a Shape together with its bounds and, optionally, a one-bit raster of the filled shape, so
 * that contains can use a pixel lookup instead of a geometric test. Polygons can be normalised and
 * extended through Geo, and translate keeps the shape, the bounds and the raster offsets aligned.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

final class HShape {
    private Shape shape;

    private Rectangle bounds;

    private BufferedImage image;

    private boolean cached;

    private int offsetX;

    private int offsetY;

    HShape(Shape s, boolean cache, boolean stepWidthTo1) {
        shape = s;
        Rectangle originalBounds = s.getBounds();
        bounds = originalBounds;

        // Grows the bounds by 1 in each direction. Geo.extend is then called on both axes, on one
        // axis, or not at all, depending on which sides of the normalised polygon collapsed to 1
        // from a different original size.
        if (stepWidthTo1 && s instanceof Polygon) {
            shape = Geo.normalize(s);
            Rectangle r = shape.getBounds();
            bounds = new Rectangle(originalBounds.x, originalBounds.y, originalBounds.width + 1,
                    originalBounds.height + 1);
            boolean fixW = false;
            boolean fixH = false;
            if (shape != s) {
                if ((originalBounds.width != 1)
                        && (r.width == 1))
                    fixW = true;
                if ((originalBounds.height != 1)
                        && (r.height == 1))
                    fixH = true;
            }
            else
                shape = Geo.toPath(shape);
            if (!(fixW && fixH)) {
                if (fixW)
                    shape = Geo.extend(shape, true, false, 0);
                else if (fixH)
                    shape = Geo.extend(shape, false, true, 0);
                else
                    shape = Geo.extend(shape, true, true, 0);
            }
        }

        if (cache) {
            // Bounds with no width or height leave cached false, so contains falls back to
            // Shape.contains.
            if ((bounds.width > 0) && (bounds.height > 0)) {
                // rasterise the shape once so contains() can use a pixel lookup
                cached = true;

                image = new BufferedImage(bounds.width, bounds.height,
                        BufferedImage.TYPE_BYTE_BINARY);

                Graphics2D g2 = image.createGraphics();

                offsetX = -bounds.x;
                offsetY = -bounds.y;
                g2.translate(offsetX, offsetY);

                g2.fill(shape);
                g2.dispose();
            }
        }
    }

    final boolean contains(int x, int y) {
        if (!bounds.contains(x, y))
            return false;
        if (cached) {
            // A sample of 1 marks a pixel that the fill covered; anything outside the shape stays
            // 0.
            return image.getRaster().getSample(x + offsetX, y + offsetY, 0) == 1;
        }
        if (shape.contains(x, y))
            return true;
        else
            return false;
    }

    final Rectangle getBounds() {
        return bounds;
    }

    final void translate(int x, int y) {
        shape = Geo.translate(shape, x, y);
        // The bounds are moved in place, so a Rectangle returned earlier by getBounds moves too.
        // The offsets shift the other way: with bounds.x 10 and offsetX -10, translating by 5
        // gives bounds.x 15 and offsetX -15, so x 15 still maps to raster column 0.
        bounds.translate(x, y);
        if (cached) {
            offsetX -= x;
            offsetY -= y;
        }
    }

    final Shape getShape() {
        return shape;
    }
}
