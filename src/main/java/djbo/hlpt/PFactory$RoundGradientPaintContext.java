package djbo.hlpt;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Paints concentric circles: start color within radius, blending to the end color at the end
 * point's distance from the center.
 */
class PFactory$RoundGradientPaintContext extends PFactory$ShapedGradientPaintContext {

    PFactory$RoundGradientPaintContext(Point2D center, double radius,
                                       Color gc1, Point2D endPoint, Color gc2,
                                       boolean cyclic) {
        super(center, radius, gc1, endPoint, gc2, cyclic);
    }

    @Override
    final Raster colorRaster(int x, int y, int w, int h) {
        Point2D center = this.center;
        // deltaDistance is the blend width; e.g. end point 30 away with radius 10 gives 20, so a
        // pixel 20 from center gets ww = 0.5.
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

        WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
        int _pixels[] = new int[w * h * 4];
        // A zero distance leaves no direction or width for the blend, so the tile takes the end
        // color.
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
                    // Distance from the pixel to the center, in device coordinates.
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
                        // negative, giving ww as infinity or negative.
                        ww = p / deltaDistance;
                        if (ww > 1) {
                            if (!cyclic) {
                                ww = 1;
                            } else {
                                // fold the position back into [0, 1], reflecting every other period
                                if (ww > 2) {
                                    int www = (int) ww;
                                    // Removes an even number of periods; e.g. 5.25 becomes 1.25,
                                    // then reflects to 0.75.
                                    ww -= www - www % 2;
                                }
                                if (ww > 1) {
                                    ww = 1 - (ww - 1);
                                }
                            }
                        }
                        int base = (base2 + i) * 4;
                        _pixels[base] = (int) (startRed + ww * deltaRed);
                        _pixels[base + 1] = (int) (startGreen + ww * deltaGreen);
                        _pixels[base + 2] = (int) (startBlue + ww * deltaBlue);
                        _pixels[base + 3] = (int) (startAlpha + ww * deltaAlpha);
                    }
                }
            }
        }
        raster.setPixels(0, 0, w, h, _pixels);
        return raster;
    }

    @Override
    final Raster grayRaster(int x, int y, int w, int h) {
        // Gray version of colorRaster: red stands for all three equal channels.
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
        int _pixels[] = new int[w * h];
        if (distance == 0) {
            // Masked to the 8-bit range of the gray band.
            Arrays.fill(_pixels, endRed & 0xff);
        } else {
            for (int j = 0; j < h; ++j) {
                double p0 = y + j;
                int base2 = j * w;
                for (int i = 0; i < w; ++i) {
                    p = center.distance(x + i, p0);
                    if (p <= radius) {
                        _pixels[base2 + i] = startRed;
                    } else {
                        p -= radius;
                        ww = p / deltaDistance;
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
