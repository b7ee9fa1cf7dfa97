/*
 * Takes each pixel's color from a SelAra's blended pixel at an offset position. The alpha of that
 * color is scaled by a fixed value, and any alpha passed to computeAtAlpha is ignored. copy builds
 * a new paint over the same SelAra, offsets and alpha value.
 */
package djbo.hlpt;

final class PrecalcedSelAreaOverMainImageCopyPnt
    extends PrecalcedComplexPnt
{

    private int offsetX;
    private int offsetY;

    private SelAra selection;
    private float alphaValue;

    PrecalcedSelAreaOverMainImageCopyPnt(SelAra selArea,
                                         int offsetX,
                                         int offsetY,
                                         float alphaValue)
    {
        // isDirect stays false, so paintPixel blends the result over the background rather than
        // writing it as is.
        super(null);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.selection = selArea;
        this.alphaValue = alphaValue;
    }

    @Override
    final PrecalcedPnt copy()
    {
        return new PrecalcedSelAreaOverMainImageCopyPnt(selection,
                                                        offsetX,
                                                        offsetY,
                                                        alphaValue);
    }

    @Override
    final void computeAt(int x,
                         int y)
    {
        // The offsets map this paint's coordinates onto the SelAra's. For example, an offset of
        // (10, -5) makes the pixel at (3, 8) read from (13, 3).
        int xOffset = x + offsetX;
        int yOffset = y + offsetY;
        setArgb(Cols.scaleAlpha(selection.getBlendedPixel(xOffset,
                                                          yOffset),
                                alphaValue));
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
