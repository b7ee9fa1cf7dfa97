/*
 * Computes a brightened version of an image pixel at each requested position. The source paint,
 * read at the same image position, sets a factor for each channel. Each RGB channel then moves
 * toward 255 by that amount, and the pixel's alpha is kept. The paint needs the position and is
 * written directly, without blending.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

final class PrecalcedBrightHlightPnt
    extends PrecalcedComplexPnt
{

    // Paint whose color, weighted by its alpha, sets how much each channel of the image is brightened.
    private final PrecalcedPnt source;

    // Image whose pixels are brightened.
    private BufferedImage image;

    // Position of the image and its last valid coordinates.
    private int originX;
    private int originY;
    private int maxX;
    private int maxY;

    PrecalcedBrightHlightPnt(PrecalcedPnt source,
                             BufferedImage image,
                             int originX,
                             int originY)
    {
        super(null);
        needsPosition = true;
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
        return new PrecalcedBrightHlightPnt(source,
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
        // The coordinates are moved into image space before the bounds test and before the source
        // paint is read.
        x -= originX;
        y -= originY;
        // A point outside the image gives 0. Because the paint is direct, paintPixel with an alpha
        // argument writes that 0 unchanged.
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
        // The caller's alpha is multiplied by the source's alpha fraction, so a half-transparent
        // source halves the effect.
        alpha = alpha * src.alphaFraction;
        // At full alpha, a source red of 255 gives a factor of 0, so red becomes 255, while a
        // source red of 0 gives a factor of 1 and leaves red as it is. For example, a pixel red of
        // 100 with factor 0.5 becomes 255 - 155 * 0.5 = 177.5, which rounds to 178.
        double factorR = (255.0F - alpha * (src.argb >> 16 & 255)) / 255.0F;
        double factorG = (255.0F - alpha * (src.argb >> 8 & 255)) / 255.0F;
        double factorB = (255.0F - alpha * (src.argb & 255)) / 255.0F;
        pixel = image.getRGB(x,
                             y);
        // The alpha bits are taken from the image pixel. Each channel is 255 minus its distance
        // from 255, scaled by that channel's factor.
        setArgb(pixel & 0xFF000000 |
                (int) Math.round(255.0 - (255 - ((pixel >> 16) & 255)) * factorR) << 16 |
                (int) Math.round(255.0 - (255 - ((pixel >> 8) & 255)) * factorG) << 8 |
                (int) Math.round(255.0 - (255 - (pixel & 255)) * factorB));
    }

}
