/*
 * Holds the ARGB of one Color, set once in the constructor, so computeAt and computeAtAlpha have
 * nothing to compute. An optional Boolean flag marks the paint as transparent, and then getColor
 * returns null.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;

/**
 * Paint of a single solid color.
 */

final class PrecalcedColorPaint
    extends PrecalcedPnt
{

    // Transparency flag:
    private boolean transparent;


    PrecalcedColorPaint(Paint paint,
                        Object transparent)
    {
        super(paint);
        setArgb(((Color) paint).getRGB());
        // A null flag means the paint is not transparent; any object other than a Boolean fails
        // the cast.
        this.transparent = (transparent != null && ((Boolean) transparent).booleanValue());
    }

    /**
     * Get the associated color, or <TT>null</TT> if this paint is transparent.
     */
    @Override
    final Color getColor()
    {
        if (transparent)
        {
            return null;
        }
        return (Color) paint;
    }

    /**
     * Read-only transparency flag.
     */
    @Override
    final boolean isTransparent()
    {
        return transparent;
    }

    @Override
    final PrecalcedPnt copy()
    {
        // The flag is boxed into a Boolean here, and the constructor reads it back.
        return new PrecalcedColorPaint(paint,
                                       transparent);
    }

    @Override
    final void computeAt(int x,
                         int y)
    {
    }

    @Override
    final void computeAtAlpha(int x,
                              int y,
                              float alpha)
    {
    }

}
