/*
 * Builds the program's paints: linear gradients through the library GradientPaint, round and
 * rectangular gradients through ShapedGradientPaint and its two paint contexts, a star gradient
 * baked into a texture, and greyscale checkerboard textures. ShapedGradientPaint only keeps its
 * points and colours; for each render it maps them to device space and builds a context, and that
 * context then fills each requested raster tile pixel by pixel. The two contexts share one blend
 * rule: 0 inside the inner shape, rising linearly to 1 at the end point, then either held at 1 or
 * folded back and forth when cyclic.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Makes the paints of the program: gradients (linear, radial, conical and star), the checkerboard
 * shown under transparent pixels, and the default texture.
 */
final class PFactory {

    // Size and colours of the squares of the transparency checkerboard, as on the canvas
    private static final int CHECK_SIZE = 8;
    /**
     * Built once when the class loads and shared by every caller of transparencyPattern; alpha 255
     * makes the checkerboard fully opaque.
     */
    private static final TexturePaint TRANSPARENCY_PATTERN = createTexture(0xff, 0xcc, 255);

    /** Utility class */
    private PFactory() {
    }

    /**
     * A gradient from c1 at (x1, y1) to c2 at (x2, y2); cyclic repeats it back and forth beyond the
     * two points, otherwise the end colours continue.
     */
    static Paint createLinearPaint(float x1, float y1, Color c1, float x2, float y2, Color c2,
                                   boolean cyclic) {
        return new GradientPaint(x1, y1, c1, x2, y2, c2, cyclic);
    }

    /**
     * Concentric circles around center: c1 within radius, blending to c2 at the end point's
     * distance.
     */
    static Paint createRadialPaint(Point2D center, double radius, Color c1, Point2D endPoint,
                                   Color c2, boolean cyclic) {
        // Same parameters as the conical paint; only the last flag differs, and it picks the round
        // paint context.
        return new ShapedGradientPaint(center, radius, c1, endPoint, c2, cyclic, false);
    }

    /**
     * Concentric rectangles around center, with corners on the line through the end point: c1
     * within the rectangle reaching radius, blending to c2 at the rectangle through the end point.
     */
    static Paint createConicalPaint(Point2D center, double radius, Color c1, Point2D endPoint,
                                    Color c2, boolean cyclic) {
        // The true flag makes ShapedGradientPaint build a RectangularGradientPaintContext instead
        // of the round one.
        return new ShapedGradientPaint(center, radius, c1, endPoint, c2, cyclic, true);
    }

    /**
     * A five-pointed star around center, with one point towards the end point: c1 within radius,
     * blending to c2 at the end point's distance. It covers an image of the given image's size,
     * from 0, 0, and repeats beyond it.
     */
    static Paint createShapePaint(Point2D center, double radius, Color c1, Point2D endPoint,
                                  Color c2, BufferedImage image) {
        // The image is read only for its size. The star is computed in the image's pixel
        // coordinates with no transform, so the paint lines up only when it fills an area of that
        // image from its origin.
        int w = image.getWidth(), h = image.getHeight();
        // ARGB keeps the alpha of both colours in the baked star.
        BufferedImage star = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        double cx = center.getX(), cy = center.getY();
        double endDistance = endPoint.distance(center);
        double endAngle = Math.atan2(endPoint.getY() - cy, endPoint.getX() - cx);
        int rgb1 = c1.getRGB(), rgb2 = c2.getRGB();
        // The outline star has its points at 1 and its inner corners at 0.5, 36 degrees on; edgeX
        // and edgeY run from a point to the next inner corner.
        double halfSector = Math.PI / 5;
        // Solving the ray at angle theta against the edge line from (1, 0) along (edgeX, edgeY)
        // gives the outline radius edgeY / (cos(theta) * edgeY - sin(theta) * edgeX). At theta 0
        // this is 1 and at 36 degrees it is 0.5. edgeX is negative because 0.5 * cos(36 degrees)
        // is below 1, so for theta in 0..36 degrees both terms are positive and the denominator is
        // never zero.
        double edgeX = 0.5 * Math.cos(halfSector) - 1, edgeY = 0.5 * Math.sin(halfSector);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx, dy = y - cy;
                // The angle from the nearest point, folded into 0..36 degrees, gives the outline's
                // radius there; the distance is measured in units of it.
                double theta = Math.atan2(dy, dx) - endAngle;
                // Star points repeat every 72 degrees, so subtracting the nearest multiple of 72
                // degrees leaves -36..36 and abs folds that to 0..36. For example, 100 degrees
                // becomes 100 - 72 = 28, and -50 becomes |-50 + 72| = 22. At the center pixel
                // atan2(0, 0) is 0, the distance is 0, and p equals -radius.
                theta = Math.abs(theta - 2 * halfSector * Math.rint(theta / (2 * halfSector)));
                double outline = edgeY / (Math.cos(theta) * edgeY - Math.sin(theta) * edgeX);
                // Dividing by the outline stretches distances towards the inner corners. With
                // radius 10, a pixel 12 away towards a point gives p = 2, while one 12 away
                // towards an inner corner gives 24 - 10 = 14.
                double p = Math.sqrt(dx * dx + dy * dy) / outline - radius;
                // The end point lies on a point's direction, where the outline is 1, so the end
                // point itself gives p = endDistance - radius and ww = 1. For example, radius 10
                // and end distance 30 give ww 0.5 at star distance 20. When endDistance is at or
                // within radius, every pixel outside radius gets weight 1.
                double ww = p <= 0 ? 0
                        : endDistance <= radius ? 1 : Math.min(1, p / (endDistance - radius));
                // ww is passed as the blend weight with c2 given first and c1 second, so it runs
                // from 0 inside radius to 1 at the end point's distance.
                star.setRGB(x, y, Cols.blendTwoColours(rgb2, rgb1, (float) ww));
            }
        }
        // Anchoring the tile at 0, 0 with the image's size puts each pixel of the baked star over
        // the same image pixel; beyond the image the star repeats.
        return new TexturePaint(star, new Rectangle(0, 0, w, h));
    }

    /** The white and light grey checkerboard shown under transparent pixels. */
    static TexturePaint transparencyPattern() {
        return TRANSPARENCY_PATTERN;
    }

    /** The default texture: a white and black checkerboard of the given alpha (0..255). */
    static TexturePaint createTexture(int alpha) {
        return createTexture(0xff, 0x00, alpha);
    }

    /** A checkerboard of two greys, with CHECK_SIZE squares. */
    private static TexturePaint createTexture(int light, int dark, int alpha) {
        BufferedImage image = new BufferedImage(CHECK_SIZE * 2, CHECK_SIZE * 2,
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < CHECK_SIZE * 2; y++) {
            for (int x = 0; x < CHECK_SIZE * 2; x++) {
                // The 16-pixel tile holds four 8-pixel squares, and the parity of the square
                // column plus the square row picks the grey. For example, x 3 and y 10 give 0 + 1
                // = 1, which is odd, so the pixel is dark.
                int grey = ((x / CHECK_SIZE + y / CHECK_SIZE) & 1) == 0 ? light : dark;
                // Packs alpha, red, green and blue into one ARGB int with all three colour
                // channels equal. alpha and grey are expected in 0..255.
                image.setRGB(x, y, alpha << 24 | grey << 16 | grey << 8 | grey);
            }
        }
        return new TexturePaint(image, new Rectangle(0, 0, CHECK_SIZE * 2, CHECK_SIZE * 2));
    }

    /**
     * Paint for the round and rectangular gradient contexts. The points and radius are in user
     * space and are taken to device space for each context.
     */
    static final class ShapedGradientPaint implements Paint {
        /**
         * User-space geometry and colours; each context derives its device-space copies from
         * these, so the paint itself never changes after construction.
         */
        private final Point2D center;
        private final double radius;
        private final Color c1;
        private final Point2D endPoint;
        private final Color c2;
        private final boolean cyclic;
        private final boolean rectangular;

        ShapedGradientPaint(Point2D center, double radius, Color c1, Point2D endPoint, Color c2,
                            boolean cyclic, boolean rectangular) {
            // Cloned points keep later changes to the caller's Point2D objects from moving a paint
            // that has already been made.
            this.center = (Point2D) center.clone();
            this.radius = radius;
            this.c1 = c1;
            this.endPoint = (Point2D) endPoint.clone();
            this.c2 = c2;
            this.cyclic = cyclic;
            this.rectangular = rectangular;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                          AffineTransform xform, RenderingHints hints) {
            // Passing null makes transform return a new point, so the stored user-space points are
            // left untouched.
            Point2D deviceCenter = xform.transform(center, null);
            Point2D deviceEnd = xform.transform(endPoint, null);
            // The square root of the determinant's magnitude is the average linear scale of the
            // transform. A uniform scale of 2 has determinant 4, which doubles the radius. A
            // non-uniform scale still yields a circle, not an ellipse.
            double deviceRadius = radius * Math.sqrt(Math.abs(xform.getDeterminant()));
            if (rectangular) {
                return new RectangularGradientPaintContext(deviceCenter, deviceRadius, c1, deviceEnd,
                        c2, cyclic);
            }
            // The round context is the default whenever rectangular is false, which covers the
            // radial paint.
            return new RoundGradientPaintContext(deviceCenter, deviceRadius, c1, deviceEnd, c2, cyclic);
        }

        @Override
        public int getTransparency() {
            // The paint reports OPAQUE only when both colours have alpha 255, even if most of the
            // gradient would lie in one colour.
            return c1.getAlpha() == 255 && c2.getAlpha() == 255 ? Transparency.OPAQUE
                    : Transparency.TRANSLUCENT;
        }
    }

    /**
     * Shared state and raster dispatch for the round and rectangular gradients. The constructor
     * takes device-space geometry, unpacks both colours into channels once, and picks a colour
     * model. getRaster then sends every tile to the gray or colour filler chosen by that model, so
     * the two fillers must produce samples in the layout of their model.
     */
    static abstract class ShapedGradientPaintContext implements PaintContext {

        final Point2D center;
        final double radius;
        final Point2D endPoint;
        final int startRed, startGreen, startBlue, startAlpha;
        final int endRed, endGreen, endBlue, endAlpha;
        final boolean cyclic;
        final boolean isGray;
        final ColorModel colorModel;

        ShapedGradientPaintContext(Point2D center, double radius,
                                            Color gc1, Point2D endPoint, Color gc2,
                                            boolean cyclic) {
            this.center = center;
            this.radius = radius;
            this.endPoint = endPoint;
            startRed = gc1.getRed();
            startGreen = gc1.getGreen();
            startBlue = gc1.getBlue();
            startAlpha = gc1.getAlpha();
            endRed = gc2.getRed();
            endGreen = gc2.getGreen();
            endBlue = gc2.getBlue();
            endAlpha = gc2.getAlpha();
            this.cyclic = cyclic;
            // opaque gray-to-gray gradients are rendered into a single-band gray raster
            isGray = startRed == startGreen
                    && startRed == startBlue
                    && endRed == endGreen
                    && endRed == endBlue
                    && startAlpha == 255
                    && endAlpha == 255;
            if (isGray) {
                // One 8-bit grey band per pixel, so grayRaster supplies one sample per pixel
                // instead of four.
                colorModel = new ComponentColorModel(
                        ColorSpace.getInstance(ColorSpace.CS_GRAY),
                        new int[]{8}, false, false, Transparency.OPAQUE,
                        DataBuffer.TYPE_BYTE);
            } else {
                // For the default ARGB model the compatible raster has four bands in red, green,
                // blue, alpha order, and colorRaster writes its samples in that order.
                colorModel = ColorModel.getRGBdefault();
            }
        }

        /**
         * The contexts hold no native or pooled resources; each raster is created fresh and left
         * to the caller.
         */
        @Override
        public void dispose() {
        }

        @Override
        public final ColorModel getColorModel() {
            return colorModel;
        }

        @Override
        public final Raster getRaster(int x, int y, int w, int h) {
            // x and y are the device coordinates of the tile's top-left pixel; w and h are its
            // size in pixels.
            if (isGray) {
                return grayRaster(x, y, w, h);
            }
            return colorRaster(x, y, w, h);
        }

        abstract Raster colorRaster(int x, int y, int w, int h);

        abstract Raster grayRaster(int x, int y, int w, int h);
    }

    static class RoundGradientPaintContext extends ShapedGradientPaintContext {

        RoundGradientPaintContext(Point2D center, double radius,
                                           Color gc1, Point2D endPoint, Color gc2,
                                           boolean cyclic) {
            super(center, radius, gc1, endPoint, gc2, cyclic);
        }

        @Override
        final Raster colorRaster(int x, int y, int w, int h) {
            // Fields are copied to locals before the per-pixel loops; the loops read only these
            // locals.
            Point2D center = this.center;
            double ww, p,
                    distance = endPoint.distance(center),
                    radius = this.radius,
                    deltaDistance = distance - radius;
            int startRed = this.startRed;
            int startGreen = this.startGreen;
            int startBlue = this.startBlue;
            int startAlpha = this.startAlpha;
            int endRed = this.endRed;
            int endGreen = this.endGreen;
            int endBlue = this.endBlue;
            int endAlpha = this.endAlpha;
            int deltaRed = endRed - startRed;
            int deltaGreen = endGreen - startGreen;
            int deltaBlue = endBlue - startBlue;
            int deltaAlpha = endAlpha - startAlpha;
            boolean cyclic = this.cyclic;

            // A new raster and sample array are made for every tile, so tiles share no buffers.
            WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
            int _pixels[] = new int[w * h * 4];
            // An end point at the center leaves no distance to blend over, so the whole tile takes
            // the end colour, including pixels within radius.
            if (distance == 0) {
                for (int j = 0; j < h; ++j) {
                    int offset = j * w;
                    for (int i = 0; i < w; ++i) {
                        int base = (offset + i) * 4;
                        _pixels[base] = endRed;
                        _pixels[base + 1] = endGreen;
                        _pixels[base + 2] = endBlue;
                        _pixels[base + 3] = endAlpha;
                    }
                }
            } else {
                for (int j = 0; j < h; ++j) {
                    double p0 = y + j;
                    int base2 = j * w;
                    for (int i = 0; i < w; ++i) {
                        // Each pixel is sampled at its integer device coordinates, which is the
                        // top-left corner of the pixel, not its middle.
                        p = center.distance(x + i, p0);
                        if (p <= radius) {
                            int base = (base2 + i) * 4;
                            _pixels[base] = startRed;
                            _pixels[base + 1] = startGreen;
                            _pixels[base + 2] = startBlue;
                            _pixels[base + 3] = startAlpha;
                        } else {
                            p -= radius;
                            // If the end point is at or inside radius, deltaDistance is zero or
                            // negative, so the pixel takes the end color.
                            ww = deltaDistance <= 0 ? 1 : p / deltaDistance;
                            if (ww > 1) {
                                if (!cyclic) {
                                    ww = 1;
                                } else {
                                    // fold the position back into [0, 1], reflecting every other period
                                    if (ww > 2) {
                                        int www = (int) ww;
                                        // Subtracting the largest even whole number below ww
                                        // leaves a value in 0..2; for example, 3.4 loses 2 and
                                        // becomes 1.4, and 2.3 becomes 0.3. A value over 1 is then
                                        // mirrored, so 1.4 becomes 0.6. Odd periods therefore run
                                        // back from the end colour to the start colour.
                                        ww -= www - www % 2;
                                    }
                                    if (ww > 1) {
                                        ww = 1 - (ww - 1);
                                    }
                                }
                            }
                            int base = (base2 + i) * 4;
                            // ww is now in 0..1, so each channel stays between its start and end
                            // values; the int cast truncates the fraction.
                            _pixels[base] = (int) (startRed + ww * deltaRed);
                            _pixels[base + 1] = (int) (startGreen + ww * deltaGreen);
                            _pixels[base + 2] = (int) (startBlue + ww * deltaBlue);
                            _pixels[base + 3] = (int) (startAlpha + ww * deltaAlpha);
                        }
                    }
                }
            }
            // The array holds w * h * 4 samples, row by row, matching the four-band raster
            // exactly.
            raster.setPixels(0, 0, w, h, _pixels);
            return raster;
        }

        @Override
        final Raster grayRaster(int x, int y, int w, int h) {
            Point2D center = this.center;
            double ww, p,
                    distance = endPoint.distance(center),
                    radius = this.radius,
                    deltaDistance = distance - radius;
            int startRed = this.startRed;
            int endRed = this.endRed;
            int deltaRed = endRed - startRed;
            boolean cyclic = this.cyclic;

            WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
            // One sample per pixel, matching the single grey band.
            int _pixels[] = new int[w * h];
            if (distance == 0) {
                // The grey fill covers every pixel, including pixels within radius, exactly as in
                // colorRaster.
                Arrays.fill(_pixels, endRed & 0xff);
            } else {
                for (int j = 0; j < h; ++j) {
                    double p0 = y + j;
                    int base2 = j * w;
                    for (int i = 0; i < w; ++i) {
                        p = center.distance(x + i, p0);
                        if (p <= radius) {
                            // For grey colours, red equals green and blue, so the red channel
                            // alone is the grey level.
                            _pixels[base2 + i] = startRed;
                        } else {
                            p -= radius;
                            ww = deltaDistance <= 0 ? 1 : p / deltaDistance;
                            if (ww > 1) {
                                if (!cyclic) {
                                    ww = 1;
                                } else {
                                    if (ww > 2) {
                                        int www = (int) ww;
                                        ww -= www - www % 2;
                                    }
                                    if (ww > 1) {
                                        ww = 1 - (ww - 1);
                                    }
                                }
                            }
                            _pixels[base2 + i] = (int) (startRed + ww * deltaRed);
                        }
                    }
                }
            }
            raster.setPixels(0, 0, w, h, _pixels);
            return raster;
        }
    }

    static class RectangularGradientPaintContext
            extends ShapedGradientPaintContext {

        RectangularGradientPaintContext(Point2D center, double radius,
                                                 Color gc1, Point2D endPoint, Color gc2,
                                                 boolean cyclic) {
            super(center, radius, gc1, endPoint, gc2, cyclic);
        }

        @Override
        final Raster colorRaster(int x, int y, int w, int h) {
            Point2D center = this.center;
            double radius = this.radius;
            Point2D endPoint = this.endPoint;
            // edgePoint comes from Geo.pointAt with the center, the radius and the angle Geo.angle
            // gives from the center to the end point. Its offsets from the center serve as the
            // half sizes of the start-colour rectangle, and its offsets from the end point serve
            // as the blend widths.
            Point2D edgePoint = Geo.pointAt(center, radius,
                    Geo.angle(center.getX(), center.getY(), endPoint.getX(), endPoint.getY()));
            double centerX = center.getX(), centerY = center.getY();
            double cEndDeltaX = Math.abs(endPoint.getX() - center.getX());
            double cEndDeltaY = Math.abs(endPoint.getY() - center.getY());
            double eEndDeltaX = Math.abs(edgePoint.getX() - endPoint.getX());
            double eEndDeltaY = Math.abs(edgePoint.getY() - endPoint.getY());
            double cEdgeDeltaX = Math.abs(centerX - edgePoint.getX());
            double cEdgeDeltaY = Math.abs(centerY - edgePoint.getY());
            int startRed = this.startRed;
            int startGreen = this.startGreen;
            int startBlue = this.startBlue;
            int startAlpha = this.startAlpha;
            int endRed = this.endRed;
            int endGreen = this.endGreen;
            int endBlue = this.endBlue;
            int endAlpha = this.endAlpha;
            int deltaRed = this.endRed - this.startRed;
            int deltaGreen = this.endGreen - this.startGreen;
            int deltaBlue = this.endBlue - this.startBlue;
            int deltaAlpha = this.endAlpha - this.startAlpha;
            boolean cyclic = this.cyclic;

            WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
            int _pixels[] = new int[w * h * 4];
            // When the end point shares a row or column with the center, the rectangle's
            // proportions are undefined, so the whole tile takes the end colour.
            if (cEndDeltaX != 0 && cEndDeltaY != 0) {
                // The slope is the end point's x offset per unit of y offset, which traces the
                // diagonals from the center through the rectangle corners.
                double slope = cEndDeltaX / cEndDeltaY;
                for (int j = 0; j < h; ++j) {
                    double yy = y + j;
                    // Between minX and maxX the pixel is in the top or bottom sector. For example,
                    // with center (0, 0) and end (20, 10) the slope is 2; on row 5 the band is
                    // -10..10, so the pixel (15, 5) falls in a side sector.
                    double d2yy = Math.abs((yy - centerY) * slope);
                    double minX = centerX - d2yy;
                    double maxX = centerX + d2yy;
                    int offset = j * w;
                    for (int i = 0; i < w; ++i) {
                        double xx = x + i, ww, p;
                        // the diagonals through the center split the rectangle into horizontal and vertical sectors
                        if ((xx < minX) || (xx > maxX)) {
                            // The horizontal distance beyond the inner rectangle's side, measured
                            // against the horizontal gap between edgePoint and the end point. With
                            // a half width of 8 and an end x offset of 20, a pixel at x offset 14
                            // gives 6 / 12 = 0.5.
                            p = Math.abs(xx - centerX) - cEdgeDeltaX;
                            ww = p / eEndDeltaX;
                        } else {
                            p = Math.abs(yy - centerY) - cEdgeDeltaY;
                            ww = p / eEndDeltaY;
                        }
                        // A p of zero or less means the pixel is on or inside the inner rectangle,
                        // so it takes the start colour without blending.
                        if (p <= 0) {
                            int base = (offset + i) * 4;
                            _pixels[base] = startRed;
                            _pixels[base + 1] = startGreen;
                            _pixels[base + 2] = startBlue;
                            _pixels[base + 3] = startAlpha;
                        } else {
                            if (ww > 1) {
                                if (!cyclic) {
                                    ww = 1;
                                } else {
                                    // fold the position back into [0, 1], reflecting every other period
                                    if (ww > 2) {
                                        int www = (int) ww;
                                        // The same fold as in the round context, so cyclic
                                        // rectangles also reflect on every other period.
                                        ww -= www - (www % 2);
                                    }
                                    if (ww > 1) {
                                        ww = 1 - (ww - 1);
                                    }
                                }
                            }
                            int base = (offset + i) * 4;
                            _pixels[base] = (int) (startRed + ww * deltaRed);
                            _pixels[base + 1] = (int) (startGreen + ww * deltaGreen);
                            _pixels[base + 2] = (int) (startBlue + ww * deltaBlue);
                            _pixels[base + 3] = (int) (startAlpha + ww * deltaAlpha);
                        }
                    }
                }
            } else {
                // Degenerate geometry: every pixel gets the end colour.
                for (int j = 0; j < h; ++j) {
                    int offset = j * w;
                    for (int i = 0; i < w; ++i) {
                        int base = (offset + i) * 4;
                        _pixels[base] = endRed;
                        _pixels[base + 1] = endGreen;
                        _pixels[base + 2] = endBlue;
                        _pixels[base + 3] = endAlpha;
                    }
                }
            }
            raster.setPixels(0, 0, w, h, _pixels);
            return raster;
        }

        @Override
        final Raster grayRaster(int x, int y, int w, int h) {
            Point2D center = this.center;
            double radius = this.radius;
            Point2D endPoint = this.endPoint;
            Point2D edgePoint = Geo.pointAt(center, radius,
                    Geo.angle(center.getX(), center.getY(), endPoint.getX(), endPoint.getY()));
            // This repeats colorRaster's geometry and sector test, but writes one grey sample per
            // pixel taken from the red channel.
            double centerX = center.getX(), centerY = center.getY();
            double cEndDeltaX = Math.abs(endPoint.getX() - centerX);
            double cEndDeltaY = Math.abs(endPoint.getY() - centerY);
            double eEndDeltaX = Math.abs(endPoint.getX() - edgePoint.getX());
            double eEndDeltaY = Math.abs(endPoint.getY() - edgePoint.getY());
            double cEdgeDeltaX = Math.abs(centerX - edgePoint.getX());
            double cEdgeDeltaY = Math.abs(centerY - edgePoint.getY());
            int startRed = this.startRed;
            int endRed = this.endRed;
            int deltaRed = endRed - startRed;
            boolean cyclic = this.cyclic;

            WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
            int _pixels[] = new int[w * h];
            if (cEndDeltaX != 0 && cEndDeltaY != 0) {
                double slope = cEndDeltaX / cEndDeltaY;
                for (int j = 0; j < h; ++j) {
                    double yy = y + j;
                    double d2yy = Math.abs((yy - centerY) * slope);
                    double minX = centerX - d2yy;
                    double maxX = centerX + d2yy;
                    int offset = j * w;
                    for (int i = 0; i < w; ++i) {
                        double xx = x + i, ww, p;
                        if ((xx < minX) || (xx > maxX)) {
                            p = Math.abs(xx - centerX) - cEdgeDeltaX;
                            ww = p / eEndDeltaX;
                        } else {
                            p = Math.abs(yy - centerY) - cEdgeDeltaY;
                            ww = p / eEndDeltaY;
                        }
                        if (p <= 0) {
                            _pixels[offset + i] = startRed;
                        } else {
                            if (ww > 1) {
                                if (!cyclic) {
                                    ww = 1;
                                } else {
                                    if (ww > 2) {
                                        int www = (int) ww;
                                        ww -= www - (www % 2);
                                    }
                                    if (ww > 1) {
                                        ww = 1 - (ww - 1);
                                    }
                                }
                            }
                            _pixels[offset + i] = (int) (startRed + ww * deltaRed);
                        }
                    }
                }
            } else {
                // With the end point in line with the center horizontally or vertically, the
                // single grey band is filled with the end grey.
                Arrays.fill(_pixels, endRed & 0xff);
            }
            raster.setPixels(0, 0, w, h, _pixels);
            return raster;
        }
    }
}
