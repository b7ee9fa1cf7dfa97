/*
 * Computes a darkened version of an image pixel at each requested position. Each RGB channel is
 * multiplied by a factor between 1 and the source paint's channel divided by 255, weighted by the
 * combined alpha. The pixel's alpha is kept. The paint is written directly, and points outside the
 * image give 0.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

final class PrecalcedDarkenHlightPnt
    extends PrecalcedComplexPnt
{

    // Paint whose color, weighted by its alpha, sets how much each channel of the image is darkened.
    private final PrecalcedPnt source;

    // Image whose pixels are darkened.
    private BufferedImage image;

    // Position of the image and its last valid coordinates.
    private int originX;
    private int originY;
    private int maxX;
    private int maxY;

    PrecalcedDarkenHlightPnt(PrecalcedPnt source,
                             BufferedImage image,
                             int originX,
                             int originY)
    {
        super(null);
        // needsPosition is left as PrecalcedComplexPnt sets it, which is true.
        isDirect = true;
        this.source = source;
        this.image = image;
        this.originX = originX;
        this.originY = originY;
        maxX = image.getWidth() - 1;
        maxY = image.getHeight() - 1;
    }

    @Override
    final PrecalcedPnt copy()
    {
        return new PrecalcedDarkenHlightPnt(source,
                                            image,
                                            originX,
                                            originY);
    }

    @Override
    final void computeAt(int x,
                         int y)
    {
        computeAtAlpha(x,
                       y,
                       1.0F);
    }

    @Override
    final void computeAtAlpha(int x,
                              int y,
                              float alpha)
    {
        // The coordinates are moved into image space, and the source paint is read at those image
        // coordinates.
        x -= originX;
        y -= originY;
        if (x < 0 ||
            y < 0 ||
            x > maxX ||
            y > maxY)
        {
            // Outside the image.
            setArgb(0);
            return;
        }
        PrecalcedPnt src;
        int pixel;
        (src = source).computeAt(x,
                                 y);
        // The caller's alpha is multiplied by the source's alpha fraction.
        alpha = alpha * src.alphaFraction;
        float inverseAlpha = 1.0F - alpha;
        // At alpha 1, a source red of 128 gives a factor of about 0.502, so a pixel red of 200
        // becomes round(100.4) = 100. At alpha 0, every factor is 1 and the pixel is unchanged.
        double factorR = (inverseAlpha + (1.0 *
                                         ((src.argb >> 16) & 255) / 255.0) *
                         alpha);
        double factorG = (inverseAlpha + (1.0 * ((src.argb >> 8) &
                                                255) / 255.0) *
                         alpha);
        double factorB = (inverseAlpha + (1.0 *
                                         (src.argb & 255) / 255.0) *
                         alpha);
        pixel = image.getRGB(x,
                             y);
        int alphaRgb = pixel & 0xFF000000;
        int rgbR = (int) Math.round(((pixel >> 16) & 255) * factorR) << 16;
        int rgbG = (int) Math.round(((pixel >> 8) & 255) * factorG) << 8;
        int rgbB = (int) Math.round((pixel & 255) * factorB);
        setArgb(alphaRgb | rgbR | rgbG | rgbB);
    }

}
