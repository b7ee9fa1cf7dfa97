package djbo.hlpt;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

/**
 * Base paint context for shaped gradients; holds the color ends and picks a gray or RGBA raster
 * layout.
 */
abstract class PFactory$ShapedGradientPaintContext implements PaintContext {

    final Point2D center;
    final double radius;
    final Point2D endPoint;
    final int startRed, startGreen, startBlue, startAlpha;
    final int endRed, endGreen, endBlue, endAlpha;
    final boolean cyclic;
    final boolean isGray;
    final ColorModel colorModel;

    /**
     * Colors are split into 0-255 channels once so raster fills need no Color calls.
     */
    PFactory$ShapedGradientPaintContext(Point2D center, double radius,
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
        // The gray model is one 8-bit opaque band, matching the one-int-per-pixel arrays from
        // grayRaster.
        if (isGray) {
            colorModel = new ComponentColorModel(
                    ColorSpace.getInstance(ColorSpace.CS_GRAY),
                    new int[]{8}, false, false, Transparency.OPAQUE,
                    DataBuffer.TYPE_BYTE);
        } else {
            // Default ARGB model; colorRaster writes four ints per pixel for it.
            colorModel = ColorModel.getRGBdefault();
        }
    }

    /**
     * No resources are held, so there is nothing to release.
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
        if (isGray) {
            return grayRaster(x, y, w, h);
        }
        return colorRaster(x, y, w, h);
    }

    abstract Raster colorRaster(int x, int y, int w, int h);

    abstract Raster grayRaster(int x, int y, int w, int h);
}
