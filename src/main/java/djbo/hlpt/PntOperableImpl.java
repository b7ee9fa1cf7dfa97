package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Super class of panels on which paint operations are performed pixel by pixel. Pixels are only painted inside the 
 * image bounds and where the operable allows it; the area affected by painting is kept by a PntOpAffArea instance.
 */

abstract class PntOperableImpl
    extends JPanel
    implements PntOperable
{

    // Reference to main frame:
    HFrm frame;

    // Reference to image canvas:
    ImCanv canvas;

    /**
     * Shorthand for getting pixel RGB, from the frame's active buffer image if it exists or else from the source 
     * image.
     */
    final int argbAt(int x,
                     int y)
    {
        // The active layer image, when present, is read in preference to the source image, so
        // blending sees the pixels being edited rather than the original.
        BufferedImage targetImage;
        if ((targetImage = frame.layers.getActiveImage()) == null)
        {
            return getSourceImage().getRGB(x,
                                           y);
        }
        return targetImage.getRGB(x,
                                  y);
    }

    // Area affected by painting.
    private final PntOpAffArea affArea = new PntOpAffArea(this);

    /**
     * Clears the affected area by calling reset on it; the area instance itself is kept for the
     * panel's lifetime.
     */
    public final void resetArea()
    {
        affArea.reset();
    }

    public final PntOpAffArea getAffArea()
    {
        return affArea;
    }

    /**
     * Returns <TT>true</TT> if an area affected by painting has been recorded.
     */
    public final boolean hasArea()
    {
        Rectangle affectedArea;
        // A null bounds rectangle means nothing has been painted since the area was last reset or
        // cleared.
        if ((affectedArea = getAffArea().getBounds()) != null)
        {
            return true;
        }
        return false;
    }


    /**
     * Applies the recorded area, if there is one.
     */
    public final void applyAreaIfAny()
    {
        if (hasArea())
        {
            applyArea();
        }
    }


    /**
     * Ends an operation. The canvas buffer is applied when a whole image apply is forced, the area changed or there 
     * is a recorded area; the recorded area is cleared afterwards.
     * 
     * @return <TT>true</TT> if the canvas buffer was applied.
     */
    public final boolean endOperation(boolean forceWholeImageApply,
                                      boolean areaChanged,
                                      boolean justChecking)
    {
        boolean applied = false;
        // The buffer is applied if any one of the three conditions holds; with all false, nothing
        // is written to the canvas.
        if (forceWholeImageApply ||
            areaChanged ||
            hasArea())
        {
            canvas.applyBuffer(forceWholeImageApply,
                               true,
                               justChecking);
            applied = true;
        }
        // The area is cleared whether or not the buffer was applied, so the next operation starts
        // with no recorded area.
        getAffArea().clear();
        // Exactly one of the two hooks runs on each call, chosen by whether the buffer was
        // applied.
        if (!applied)
        {
            onOperationStart();
        }
        else
        {
            onOperationEnd();
        }
        return applied;
    }


    /**
     * Called when ending an operation applied nothing.
     */
    public abstract void onOperationStart();

    /**
     * Called when ending an operation applied the canvas buffer.
     */
    public abstract void onOperationEnd();


    /**
     * Paints a pixel with the given paint, blended over the current pixel color.
     */
    public final void paintPixel(int pixelX,
                                 int pixelY,
                                 PrecalcedPnt paint)
    {
        BufferedImage imgCopy = getTargetImage();
        // Bounds are checked against the target image, so coordinates outside it are silently
        // skipped rather than throwing from setRGB.
        if (pixelX >= 0 &&
            pixelY >= 0 &&
            pixelX < imgCopy.getWidth() &&
            pixelY < imgCopy.getHeight() &&
            isPaintable(pixelX,
                        pixelY))
        {
            // Position-dependent paints are computed in offset coordinates, so a panel shifted by
            // its offset samples the paint where it lies on the image.
            if (paint.needsPosition)
            {
                paint.computeAt(pixelX + getOffsetX(),
                                pixelY + getOffsetY());
            }
            // The background comes from argbAt, which may read a different image than the one
            // written to.
            int backgroundARGB = argbAt(pixelX,
                                        pixelY);
            imgCopy.setRGB(pixelX,
                           pixelY,
                           frame.compositor.blend(paint.argb,
                                                  backgroundARGB));
        }
    }

    /**
     * Paints a pixel with the given color, blended over the current pixel color.
     */
    public final void paintPixelRgb(int pixelX,
                                    int pixelY,
                                    int argb)
    {
        BufferedImage imgCopy = getTargetImage();
        if (pixelX >= 0 &&
            pixelY >= 0 &&
            pixelX < imgCopy.getWidth() &&
            pixelY < imgCopy.getHeight() &&
            isPaintable(pixelX,
                        pixelY))
        {
            int backgroundARGB = argbAt(pixelX,
                                        pixelY);
            imgCopy.setRGB(pixelX,
                           pixelY,
                           frame.compositor.blend(argb,
                                                  backgroundARGB));
        }
    }

    /**
     * Paints a pixel with the given paint and alpha. Direct paints set their color without blending.
     */
    public final void paintPixelAlpha(int pixelX,
                                      int pixelY,
                                      PrecalcedPnt paint,
                                      float alpha)
    {
        BufferedImage imgCopy = getTargetImage();
        if (pixelX >= 0 &&
            pixelY >= 0 &&
            pixelX < imgCopy.getWidth() &&
            pixelY < imgCopy.getHeight() &&
            isPaintable(pixelX,
                        pixelY))
        {
            if (paint.needsPosition)
            {
                // The alpha is handed to the paint here; the blend below also receives it.
                paint.computeAtAlpha(pixelX + getOffsetX(),
                                     pixelY + getOffsetY(),
                                     alpha);
            }
            // Direct paints already hold the final pixel value, so the background is not read and
            // no blend is done.
            if (paint.isDirect)
            {
                imgCopy.setRGB(pixelX,
                               pixelY,
                               paint.argb);
            }
            else
            {
                int backgroundARGB = argbAt(pixelX,
                                            pixelY);
                imgCopy.setRGB(pixelX,
                               pixelY,
                               frame.compositor.blendAlpha(paint,
                                                           backgroundARGB,
                                                           alpha));
            }
        }
    }

    /**
     * Blends the canvas paint, computed at the given pixel, over the given color.
     *
     * @param argb the color to blend over.
     * @param pixelX, pixelY the coordinates at which the paint is computed.
     * @param excludeEqualColors if set and the result equals <TT>argb</TT>, Integer.MAX_VALUE is returned instead.
     */
    public final int matchPixel(int argb,
                                int pixelX,
                                int pixelY,
                                boolean excludeEqualColors)
    {
        PrecalcedPnt originPaint;
        // This uses the canvas paint, not a paint argument, and may recompute it in place,
        // changing its argb for later callers.
        if ((originPaint = canvas.paint).needsPosition)
        {
            originPaint.computeAt(pixelX + getOffsetX(),
                                  pixelY + getOffsetY());
        }
        int diff = frame.compositor.blend(originPaint.argb,
                                          argb);
        // Integer.MAX_VALUE marks an unchanged color; callers must treat that value as a flag
        // rather than a color.
        if (excludeEqualColors && diff == argb)
        {
            diff = Integer.MAX_VALUE;
        }
        return diff;
    }


    /**
     * Same as matchPixel() without the equal color check.
     */
    public final int matchPixelRaw(int argb,
                                   int pixelX,
                                   int pixelY)
    {
        PrecalcedPnt originPaint;
        if ((originPaint = canvas.paint).needsPosition)
        {
            originPaint.computeAt(pixelX + getOffsetX(),
                                  pixelY + getOffsetY());
        }
        // Identical to matchPixel with excludeEqualColors false.
        return frame.compositor.blend(originPaint.argb,
                                      argb);
    }

}
