package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;

/**
 * Pre-calculates some aspects relative to a paint prior to applying color to pixels, such as the A, R, G, B values 
 * of the color to apply.
 */

abstract class PrecalcedPnt
{

    // Source paint:
    Paint paint;

    // Current color, its alpha (0-255) and its alpha as a fraction of 255.
    int argb;
    int alpha;
    float alphaFraction;
    // Flag indicating if this paint needs to be computed in relation to current pixel position:
    boolean needsPosition;
    // Flag indicating that this paint's color is set directly on pixels, without blending.
    boolean isDirect;


    PrecalcedPnt(Paint paint)
    {
        this.paint = paint;
    }

    /**
     * Shorthand for getting color - if it is a color.
     */
    Color getColor()
    {
        return null;
    }

    /**
     * Make a copy of this paint.
     */
    abstract PrecalcedPnt copy();

    /**
     * Pre-calculate color for current location.
     */
    abstract void computeAt(int x,
                            int y);

    /**
     * Pre-calculate color for current location, with alpha (opacity) applied.
     */
    abstract void computeAtAlpha(int x,
                                 int y,
                                 float alpha);

    /**
     * Says if this paint is a fully transparent color.
     */
    boolean isTransparent()
    {
        return false;
    }

    /**
     * Sets argb and the derived alpha values.
     */
    final void setArgb(int argb)
    {
        this.argb = argb;
        // Alpha is the top byte, masked so the sign of argb does not leak in; 0x80000000 gives 128
        // and fraction about 0.502.
        alpha = 255 & (argb >> 24);
        alphaFraction = alpha / 255f;
    }

    final int[] toComponents()
    {
        // Components from current color.
        int[] components = new int[4];
        // Order is R, G, B, then A, not the ARGB order of the packed int.
        components[0] = 255 & (argb >> 16);
        components[1] = 255 & (argb >> 8);
        components[2] = 255 & argb;
        components[3] = 255 & (argb >> 24);
        return components;
    }

    /**
     * Factory method. Colors give a color paint, which takes the extra object as a transparency flag; any other paint 
     * gives a texture paint, which takes it as a texture key.
     */
    static PrecalcedPnt create(Paint paint,
                               Object isTransparent)
    {
        // Non-Color paints are assumed to be TexturePaint and a String or null key; anything else
        // fails on the casts.
        if (paint instanceof Color)
        {
            return new PrecalcedColorPaint(paint,
                                           isTransparent);
        }
        else
        {
            return new PrecalcedTxtrePnt(paint,
                                         isTransparent);
        }
    }

}
