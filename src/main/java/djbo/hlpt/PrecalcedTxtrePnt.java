package djbo.hlpt;

import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Paint that takes its colors from the image of a TexturePaint, tiled from (0, 0).
 */

final class PrecalcedTxtrePnt
    extends PrecalcedComplexPnt
{

    // Texture image and its size.
    private BufferedImage image;
    private int width;
    private int height;

    // Key of the texture:
    String textureKey;

    PrecalcedTxtrePnt(Paint paint,
                      Object key)
    {
        super(paint);
        image = ((TexturePaint) paint).getImage();
        width = image.getWidth();
        height = image.getHeight();
        textureKey = (String) key;
    }

    final TexturePaint getTexturePaint()
    {
        return (TexturePaint) paint;
    }

    @Override
    final PrecalcedPnt copy()
    {
        return new PrecalcedTxtrePnt(paint,
                                     textureKey);
    }

    @Override
    final void computeAt(int x,
                         int y)
    {
        // Tiling uses the remainder, so negative coordinates give negative indexes, which getRGB
        // rejects.
        setArgb(image.getRGB(x % width,
                             y % height));
    }

    @Override
    final void computeAtAlpha(int x,
                              int y,
                              float alpha)
    {
        // Alpha is ignored; compute as usual.
        computeAt(x,
                  y);
    }

}
