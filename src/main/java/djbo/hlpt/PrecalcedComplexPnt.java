package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;

/**
 * Generic paint that gets different pixel colors on demand instead of having a paint set in its argb.
 */

abstract class PrecalcedComplexPnt
    extends PrecalcedPnt
{


    PrecalcedComplexPnt(Paint paint)
    {
        super(paint);
        needsPosition = true;
        // Until computed, complex paints read as opaque white.
        resetValues();
    }

    final void resetValues()
    {
        argb = Color.white.getRGB();
        alpha = 255;
        alphaFraction = 1.0f;
    }

}
