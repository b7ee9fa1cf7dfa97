package djbo.hlpt;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Paints concentric rectangles: pixels within the edge rectangle take the start color, then blend
 * toward the end color out to the end point.
 */
class PFactory$RectangularGradientPaintContext
        extends PFactory$ShapedGradientPaintContext {

    PFactory$RectangularGradientPaintContext(Point2D center, double radius,
                                             Color gc1, Point2D endPoint, Color gc2,
                                             boolean cyclic) {
        super(center, radius, gc1, endPoint, gc2, cyclic);
    }

    @Override
    final Raster colorRaster(int x, int y, int w, int h) {
        Point2D center = this.center;
        double radius = this.radius;
        Point2D endPoint = this.endPoint;
        // Edge point lies at distance radius from the center, in the direction given by the center
        // and end point.
        Point2D edgePoint = Geo.offset(this.center, radius, Geo.difference(center, endPoint));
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
        // A zero X or Y offset between center and end point would divide by zero below, so the
        // whole tile takes the end color.
        if (cEndDeltaX != 0 && cEndDeltaY != 0) {
            // The ratio cEndDeltaX / cEndDeltaY sets the diagonal slope; e.g. deltas 4 and 2 give
            // slope 2, so a row 3 units from center is vertical-sector for x within centerX ± 6.
            double slope = cEndDeltaX / cEndDeltaY;
            for (int j = 0; j < h; ++j) {
                double yy = y + j;
                double d2yy = Math.abs((yy - centerY) * slope);
                double minX = centerX - d2yy;
                double maxX = centerX + d2yy;
                int offset = j * w;
                for (int i = 0; i < w; ++i) {
                    double xx = x + i, ww, p;
                    // the diagonals through the center split the rectangle into horizontal and vertical sectors
                    if ((xx < minX) || (xx > maxX)) {
                        // Distance past the edge rectangle along X; zero or less means inside it.
                        p = Math.abs(xx - centerX) - cEdgeDeltaX;
                        ww = p / eEndDeltaX;
                    } else {
                        p = Math.abs(yy - centerY) - cEdgeDeltaY;
                        ww = p / eEndDeltaY;
                    }
                    if (p <= 0) {
                        int base = (offset + i) * 4;
                        _pixels[base] = startRed;
                        _pixels[base + 1] = startGreen;
                        _pixels[base + 2] = startBlue;
                        _pixels[base + 3] = startAlpha;
                    } else {
                        // Positions past the end point are either clamped to the end color or
                        // folded when cyclic.
                        if (ww > 1) {
                            if (!cyclic) {
                                ww = 1;
                            } else {
                                // fold the position back into [0, 1], reflecting every other period
                                if (ww > 2) {
                                    // E.g. ww = 3.4 gives www = 3, subtracting 2 to leave 1.4,
                                    // which the next step reflects to 0.6.
                                    int www = (int) ww;
                                    ww -= www - (www % 2);
                                }
                                if (ww > 1) {
                                    ww = 1 - (ww - 1);
                                }
                            }
                        }
                        int base = (offset + i) * 4;
                        // ww stays within [0, 1] here, so each channel stays between its start and
                        // end value.
                        _pixels[base] = (int) (startRed + ww * deltaRed);
                        _pixels[base + 1] = (int) (startGreen + ww * deltaGreen);
                        _pixels[base + 2] = (int) (startBlue + ww * deltaBlue);
                        _pixels[base + 3] = (int) (startAlpha + ww * deltaAlpha);
                    }
                }
            }
        } else {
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
        // Same geometry as colorRaster, but with one gray band, where red stands for all three
        // channels.
        Point2D edgePoint = Geo.offset(this.center, radius, Geo.difference(center, endPoint));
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
        // One int per pixel for the single 8-bit gray band.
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
            // Masking keeps the value within the 8-bit band.
            Arrays.fill(_pixels, endRed & 0xff);
        }
        raster.setPixels(0, 0, w, h, _pixels);
        return raster;
    }
}
