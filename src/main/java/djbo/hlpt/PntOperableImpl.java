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
     * Shorthand for getting pixel RGB from the mask, the image as it was before the current operation.
     */
    final int argbAt(int x,
                     int y)
    {
        // Blending reads the image as it was before the operation, so overlapping dabs of one
        // stroke do not build up.
        return getMask().getRGB(x,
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

    public final PntOpAffArea getAffectedArea()
    {
        return affArea;
    }

    /**
     * Marks the whole image as affected by painting.
     */
    public final void affectWholeArea()
    {
        affArea.setFull();
    }

    /**
     * Returns <TT>true</TT> if an area affected by painting has been recorded.
     */
    public final boolean hasArea()
    {
        // A null bounds rectangle means nothing has been painted since the area was last reset or
        // cleared.
        if (getAffectedArea().toRectangle() != null)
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
     * Copies the recorded area of the image into the mask, so that the next operation blends over
     * the painted pixels.
     */
    final void applyArea()
    {
        Rectangle area = getAffectedArea().toRectangle();
        getMask().setRGB(area.x,
                         area.y,
                         area.width,
                         area.height,
                         getImage().getRGB(area.x,
                                           area.y,
                                           area.width,
                                           area.height,
                                           null,
                                           0,
                                           area.width),
                         0,
                         area.width);
    }

    /**
     * Makes the mask a copy of the whole image.
     */
    abstract void refreshCachedImage();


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
            // The next operation blends over what this one painted.
            if (forceWholeImageApply || areaChanged)
            {
                refreshCachedImage();
            }
            else
            {
                applyArea();
            }
            canvas.applyBuffer(forceWholeImageApply,
                               true,
                               justChecking);
            applied = true;
        }
        // The area is cleared whether or not the buffer was applied, so the next operation starts
        // with no recorded area.
        getAffectedArea().reset();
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
        BufferedImage image = getImage();
        // Bounds are checked against the target image, so coordinates outside it are silently
        // skipped rather than throwing from setRGB.
        if (pixelX >= 0 &&
            pixelY >= 0 &&
            pixelX < image.getWidth() &&
            pixelY < image.getHeight() &&
            isInside(pixelX,
                        pixelY))
        {
            // Position-dependent paints are computed in offset coordinates, so a panel shifted by
            // its offset samples the paint where it lies on the image.
            if (paint.needsPosition)
            {
                paint.computeAt(pixelX + getOverlayX(),
                                pixelY + getOverlayY());
            }
            // The background comes from argbAt, which may read a different image than the one
            // written to.
            int backgroundARGB = argbAt(pixelX,
                                        pixelY);
            image.setRGB(pixelX,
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
        BufferedImage image = getImage();
        if (pixelX >= 0 &&
            pixelY >= 0 &&
            pixelX < image.getWidth() &&
            pixelY < image.getHeight() &&
            isInside(pixelX,
                        pixelY))
        {
            int backgroundARGB = argbAt(pixelX,
                                        pixelY);
            image.setRGB(pixelX,
                           pixelY,
                           frame.compositor.blend(argb,
                                                  backgroundARGB));
        }
    }

    /**
     * Paints a pixel with the given paint and alpha. Direct paints set their color without blending.
     */
    public final void paintPixel(int pixelX,
                                      int pixelY,
                                      PrecalcedPnt paint,
                                      float alpha)
    {
        BufferedImage image = getImage();
        if (pixelX >= 0 &&
            pixelY >= 0 &&
            pixelX < image.getWidth() &&
            pixelY < image.getHeight() &&
            isInside(pixelX,
                        pixelY))
        {
            if (paint.needsPosition)
            {
                // The alpha is handed to the paint here; the blend below also receives it.
                paint.computeAtAlpha(pixelX + getOverlayX(),
                                     pixelY + getOverlayY(),
                                     alpha);
            }
            // Direct paints already hold the final pixel value, so the background is not read and
            // no blend is done.
            if (paint.isDirect)
            {
                image.setRGB(pixelX,
                               pixelY,
                               paint.argb);
            }
            else
            {
                int backgroundARGB = argbAt(pixelX,
                                            pixelY);
                image.setRGB(pixelX,
                               pixelY,
                               frame.compositor.blendAlpha(paint,
                                                           backgroundARGB,
                                                           alpha));
            }
        }
    }

    /**
     * Lowers the alpha of a pixel by factor, for example sourceAlpha 200 with factor 0.5
     * gives 100. The pixel is written only when the new alpha is lower than the current one, so
     * repeated calls never raise alpha. A factor of 1 or more does nothing.
     */
    public final void setPixelAlpha(int x, int y, float factor) {
        BufferedImage image = getImage();
        if (!(factor >= 1.0F) && x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() && isInside(x, y)) {
            int sourcePixel = argbAt(x, y);
            int sourceAlpha = sourcePixel >> 24 & 255;
            int currentPixel = image.getRGB(x, y);
            int currentAlpha = currentPixel >> 24 & 255;
            int newAlpha = Math.round((float) sourceAlpha * factor);
            if (newAlpha >= currentAlpha) {
                return;
            }

            // An adjusted value of exactly 0 is written as 0x00010101 instead, with alpha still 0 but
            // a non-zero int, so the pixel never equals the all-zero value.
            int adjustedPixel = newAlpha << 24 | sourcePixel & 16777215;
            if (adjustedPixel == 0) {
                adjustedPixel = 65793;
            }

            image.setRGB(x, y, adjustedPixel);
        }

    }

    public final BufferedImage createBlankImage(int width, int height) {
        return ImUtils.createArgb(width, height);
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
            originPaint.computeAt(pixelX + getOverlayX(),
                                  pixelY + getOverlayY());
        }
        int blended = frame.compositor.blend(originPaint.argb,
                                          argb);
        // Integer.MAX_VALUE marks an unchanged color; callers must treat that value as a flag
        // rather than a color.
        if (excludeEqualColors && blended == argb)
        {
            blended = Integer.MAX_VALUE;
        }
        return blended;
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
            originPaint.computeAt(pixelX + getOverlayX(),
                                  pixelY + getOverlayY());
        }
        // Identical to matchPixel with excludeEqualColors false.
        return frame.compositor.blend(originPaint.argb,
                                      argb);
    }

}
