/*
 * Paints brush strokes by stamping a brush pixel map along the path between successive drag points
 * onto the canvas's active layer. drag starts a stroke with one stamp, then fills each later
 * segment with stamps about one pixel apart. stamp builds or reuses a cached map of coverage,
 * colour or pressure values, then paints each layer pixel only where that value beats the best
 * already recorded for the stroke in a byte buffer the size of the layer. onRelease closes the
 * operation and calls commitToHistory, which hands the buffer and the stroke's affected rectangle
 * to applyBuffer. onClick and clearState drop the buffers so they are rebuilt for the next
 * operable.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

abstract class BrshTl extends SizeableBmTl {

    /**
     * True from the first drag of a stroke until release; chooses between starting a stroke and
     * interpolating from the previous point.
     */
    private boolean drawing = false;
    /**
     * One byte per layer pixel, indexed y * width + x, holding the highest coverage painted so far
     * in the stroke; reallocated whenever the layer size differs from bufferSize.
     */
    private byte[] pixelBuffer;
    private Dimension bufferSize;
    /**
     * Affected area captured at release; commitToHistory passes it to applyBuffer and then clears
     * it.
     */
    private Rectangle dirtyRect;

    /**
     * Reused across stamps while its dimension, shape, blur radius and mask value all match, so a
     * stroke normally fills it once.
     */
    private CachedBrushPixelMap cachedPixelMap;

    /**
     * Top-left of the last stamp after lineLock adjustment; Integer.MIN_VALUE marks that no stamp
     * has been made since the last release.
     */
    int lastX = Integer.MIN_VALUE;
    int lastY = Integer.MIN_VALUE;
    // The image point the stroke reached last
    private int prevX;
    private int prevY;

    BrshTl(HFrm mainFrame, ImCanv imCanv) {
        super(mainFrame, imCanv);
    }

    /**
     * Stamps one brush per unit of distance along the segment from prevX, prevY to the new point.
     * From (0,0) to (3,4) the length is 5, the step is (0.6, 0.8) and steps 0 to 5 make six
     * stamps. With halfWidth 2 the first brush x is 0 + 0.5 - 2 = -1.5, floored to -2.
     */
    @Override
    void drag(PaintOpInfo mouseInfo, boolean drawAtOnce) {
        int imX, imY;
        Point imPt;
        {
            imPt = mouseInfo.getPoint();
            imX = imPt.x;
            imY = imPt.y;
        }
        if (drawing) {
            int lastImX, lastImY;
            {
                lastImX = prevX;
                lastImY = prevY;
            }
            {
                // The length is truncated, so a diagonal move of (1,1) gives length 1 and two
                // stamps one pixel apart on each axis; a zero-length move stamps nothing but still
                // updates prevX and prevY.
                int length = (int) Math.sqrt((imX - lastImX) * (imX - lastImX) + (imY - lastImY) *
                        (imY - lastImY));
                // Adding 0.5 centres the brush on the pixel, and subtracting the half size turns
                // that centre into the brush's top-left corner.
                float lastBrushX = lastImX + 0.5f - halfWidth;
                float lastBrushY = lastImY + 0.5f - halfHeight;
                if (length != 0) {
                    float brushIncX = (float) (imX - lastImX) / length;
                    float brushIncY = (float) (imY - lastImY) / length;
                    // Step 0 repeats the previous endpoint; stamp skips it because lastX and lastY
                    // already hold that position.
                    for (int step = 0; step <= length; step++) {
                        stamp(
                                (int) Math.floor(lastBrushX), (int) Math.floor(lastBrushY)
                        );
                        lastBrushX += brushIncX;
                        lastBrushY += brushIncY;
                    }
                }
                prevX = imX;
                prevY = imY;
            }
        } else {
            // A changed size or shape is built into the brush before the first stamp of a new
            // stroke.
            if (pending) {
                updateBrush();
            }
            {
                prevX = imX;
                prevY = imY;
            }
            // Set before the first stamp so the next drag interpolates from this point.
            drawing = true;
            {
                stamp(
                        (int) Math.floor(imX + 0.5d - halfWidth),
                        (int) Math.floor(imY + 0.5d - halfHeight)
                );
            }
        }
        canvas.repaint();
    }

    /**
     * Stamps the brush with its top-left corner at the given point, after lineLock may adjust
     * it. Each canvas pixel is painted only where this stamp's coverage exceeds the stroke's best
     * so far.
     */
    protected final void stamp(int brushXi, int brushYi) {
        PntOperable currentLayer;
        StampPixelMap stampPixelMap;
        Point newBrushPt;
        byte brushXYprevByte;
        Float pressure;
        // stamp brush pixel map onto canvas
        newBrushPt = new Point(brushXi, brushYi);
        // The returned byte and the final point are handed back to lineLock.setPoint, whether or
        // not the stamp is then skipped.
        brushXYprevByte = lineLock.constrainPoint(canvas.ctrlDown, newBrushPt);
        // constrainPoint may have moved the point, so the coordinates are read back from it.
        brushXi = newBrushPt.x;
        brushYi = newBrushPt.y;
        lineLock.setPoint(brushXYprevByte, brushXi, brushYi);
        // The point is still set when the stamp is skipped.
        if (lastX == brushXi && lastY == brushYi) {
            return; // same position as the previous stamp
        }
        lastX = brushXi;
        lastY = brushYi;
        currentLayer = canvas.getActiveOperable();
        int width = currentLayer.getImageWidth();
        pressure = getPressure();
        boolean supportsPressure = pressure != null;
        PrecalcedPnt drawingPaint = getPaint();
        PrecalcedPnt precalcedPaint = null;
        // A complex paint has its values reset before the copy that paintPixel later receives in
        // the non-Color path.
        if (drawingPaint != null) {
            if (drawingPaint instanceof PrecalcedComplexPnt) {
                ((PrecalcedComplexPnt) drawingPaint).resetValues();
            }
            precalcedPaint = drawingPaint.copy();
        }

        CachedBrushPixelMap pixelMap = this.cachedPixelMap;
        {
            // The shape's min and max bounds give the map dimension, and its row spans and edge
            // distances decide which map pixels get values.
            stampPixelMap =
                    getShapeAt(0, 0);
        }

        Dimension bpmDimension;
        bpmDimension = new Dimension(
                stampPixelMap.maxX - stampPixelMap.minX + 1,
                stampPixelMap.maxY - stampPixelMap.minY + 1
        );

        // The blur radius is the feather width only when feathering is on; zero selects the
        // hard-edged branches below.
        int blurRadius = (isFeathered() ? getFeatherWidth() : 0);

        int alphaPaint;
        int rgbPaint;
        int argbPaint;
        {
            alphaPaint = 0;
            rgbPaint = 0;
            argbPaint = 0;
            if (drawingPaint != null) {
                alphaPaint = drawingPaint.alpha;
                rgbPaint = drawingPaint.argb & 0xffffff;
                argbPaint = drawingPaint.argb;
            }
        }
        int[] pntRow = new int[2];
        float pressureF = pressure != null ? pressure : 0.0f;
        // Part of the cache key: with pressure it is 255 * (1 - pressure), so pressure 0.75 gives
        // round(63.75) = 64; without pressure it is the paint's ARGB, so a colour change rebuilds
        // the map.
        int maskValue = (supportsPressure ? Math.round(255 * (1.0f - pressureF)) : argbPaint);
        // A new map starts zero-filled, and pixels outside the shape's spans stay zero, which
        // every paint loop below skips.
        if (
                ((this.cachedPixelMap == null) || !this.cachedPixelMap.matches(
                        bpmDimension, getShape(), blurRadius, maskValue)
                )
        ) {
            this.cachedPixelMap = (this.new CachedBrushPixelMap(
                    bpmDimension,
                    getShape(),
                    blurRadius,
                    maskValue
            ));
            pixelMap = this.cachedPixelMap;

            int[] bpmPixes = pixelMap.pixels;

            float coverage;

            int xS = bpmDimension.width - 1;
            if (blurRadius > 0) {
                // Feathered coverage is (edgeDistance + 1) / (blurRadius + 1), capped at 1. With
                // blurRadius 3 and edge distance 1 it is 2 / 4 = 0.5.
                final double blurRad = blurRadius + 1.0;
                if (supportsPressure) {
                    for (int x = xS; x >= 0; x--) {
                        stampPixelMap.getRowSpan(x, pntRow);
                        int yStart = pntRow[0];
                        int yEnd = pntRow[1];
                        for (int y = yStart; y <= yEnd; y++) {
                            double shp = stampPixelMap.edgeDistance(
                                    (float) x, (float) y
                            ) + 1.0;
                            float val = (float) (shp / blurRad);
                            if (val > 1.0f) {
                                val = 1.0f;
                            }
                            coverage = val;
                            // Under pressure each map entry is a single 0 to 255 value, coverage
                            // times pressure, not an ARGB colour.
                            bpmPixes[bpmDimension.width * y + x] = Math.round(255 * (coverage * pressureF));
                        }
                    }
                } else {
                    for (int x = xS; x >= 0; x--) {
                        stampPixelMap.getRowSpan(x, pntRow);
                        int yStart = pntRow[0];
                        int yEnd = pntRow[1];
                        for (int y = yStart; y <= yEnd; y++) {
                            double shp = stampPixelMap.edgeDistance(
                                    (float) x, (float) y
                            ) + 1.0;
                            float val = (float) (shp / blurRad);
                            if (val > 1.0f) {
                                val = 1.0f;
                            }
                            coverage = val;
                            // The paint's alpha is scaled by coverage into the top byte; with
                            // alpha 200 and coverage 0.5 the top byte is 100, over the paint's
                            // RGB.
                            bpmPixes[bpmDimension.width * y + x] = (
                                    Math.round(alphaPaint * coverage)
                            ) << 24 | rgbPaint;
                        }
                    }
                }
            } else {
                if (supportsPressure) {
                    // Hard-edged with pressure: every pixel inside the shape gets the same value,
                    // 255 * pressure.
                    int selPixComp = Math.round(255 * pressureF);
                    for (int x = xS; x >= 0; x--) {
                        stampPixelMap.getRowSpan(x, pntRow);
                        int yStart = pntRow[0];
                        int yEnd = pntRow[1];
                        for (int y = yStart; y <= yEnd; y++) {
                            bpmPixes[bpmDimension.width * y + x] = selPixComp;
                        }
                    }
                } else {
                    for (int x = xS; x >= 0; x--) {
                        stampPixelMap.getRowSpan(x, pntRow);
                        int yStart = pntRow[0];
                        int yEnd = pntRow[1];
                        for (int y = yStart; y <= yEnd; y++) {
                            // Hard-edged without pressure: every pixel inside the shape holds the
                            // paint's ARGB unchanged.
                            bpmPixes[bpmDimension.width * y + x] = argbPaint;
                        }
                    }
                }
            }
        }
        // The row stride into the cached map is brushWidth, and the map is addressed from the
        // stamp's top-left corner.
        int newBrushXEnd = (brushXi + brushWidth - 1);
        int newBrushYEnd = (brushYi + brushHeight - 1);
        int bpmUseWidthAbs = newBrushXEnd - brushXi + 1;
        // The loops are clipped to the layer bounds; a brush wholly outside the layer makes the
        // ranges empty and paints nothing.
        int x1 = brushXi > 0 ? brushXi : 0;
        int x2 = newBrushXEnd < width - 1 ? newBrushXEnd : width - 1;
        int y1 = brushYi > 0 ? brushYi : 0;
        int y2 = newBrushYEnd < currentLayer.getImageHeight() - 1 ? newBrushYEnd : currentLayer.getImageHeight() - 1;
        PntOpAffArea imAffDim = currentLayer.getAffectedArea();

        // highest coverage already painted at each pixel during this stroke
        byte[] localPixelBuffer =
                pixelBuffer;
        if (localPixelBuffer == null || bufferSize.width != width || bufferSize.height != currentLayer.getImageHeight()) {
            localPixelBuffer = (new byte[width * currentLayer.getImageHeight()]);
            bufferSize = (
                    new Dimension(width, currentLayer.getImageHeight())
            );
            pixelBuffer = (localPixelBuffer);
        }
        int[] cachedPixels;
        cachedPixels = pixelMap.pixels;

        // With pressure, mapVal is compared with the stroke buffer, and the alpha passed is (255 -
        // mapVal) / 255, so mapVal 64 gives 191 / 255, about 0.749. Because the comparison is
        // strict, overlapping stamps of equal value do not build up within a stroke.
        if (supportsPressure) {
            for (int y = y1; y <= y2; y++) {
                int pixelY = y * width;
                int brushPixelY = (y - brushYi) * bpmUseWidthAbs;
                for (int x = x1; x <= x2; x++) {
                    int mapVal = cachedPixels[brushPixelY + (x - brushXi)];
                    if (mapVal > 0 && ((mapVal) > ((int) localPixelBuffer[pixelY + x] & 0xff))) {
                        currentLayer.setPixelAlpha(
                                x, y,
                                (255 - (mapVal)) / 255.0f
                        );
                        localPixelBuffer[pixelY + x] = ((byte) mapVal);
                        imAffDim.include(x, y);
                    }
                }
            }
        } else {
            // For a paint that is not a Color, the map's top byte is the coverage fraction passed
            // to paintPixel together with the copied paint.
            if (!(drawingPaint.paint instanceof Color)) {
                for (int y = y1; y <= y2; y++) {
                    int pixelY = y * width;
                    int brushPixelY = (y - brushYi) * bpmUseWidthAbs;
                    for (int x = x1; x <= x2; x++) {
                        int mapVal = cachedPixels[brushPixelY + (x - brushXi)];
                        if ((mapVal != 0) && (((mapVal >> 24 & 0xff) > ((int) localPixelBuffer[pixelY + x] & 0xff)))) {
                            currentLayer.paintPixel(
                                    x, y,
                                    precalcedPaint,
                                    (mapVal >> 24 & 0xff) / 255.0f
                            );
                            localPixelBuffer[pixelY + x] = ((byte) (mapVal >> 24 & 0xff));
                            imAffDim.include(x, y);
                        }
                    }
                }
            } else {
                // Feathered solid colour: the whole ARGB map value, alpha already scaled by
                // coverage, goes to paintPixelRgb.
                if (isFeathered() && getFeatherWidth() > 0) {
                    for (int y = y1; y <= y2; y++) {
                        int pixelY = y * width;
                        int brushPixelY = (y - brushYi) * bpmUseWidthAbs;
                        for (int x = x1; x <= x2; x++) {
                            int mapVal = cachedPixels[brushPixelY + (x - brushXi)];
                            if ((mapVal != 0) && (((mapVal >> 24 & 0xff) > ((int) localPixelBuffer[pixelY + x] & 0xff)))) {
                                currentLayer.paintPixelRgb(x, y, mapVal);
                                localPixelBuffer[pixelY + x] = ((byte) (mapVal >> 24 & 0xff));
                                imAffDim.include(x, y);
                            }
                        }
                    }
                } else {
                    // Hard-edged solid colour: any pixel not yet painted in this stroke gets the
                    // copied paint at full coverage.
                    for (int y = y1; y <= y2; y++) {
                        int pixelY = y * width;
                        int brushPixelY = (y - brushYi) * bpmUseWidthAbs;
                        for (int x = x1; x <= x2; x++) {
                            int mapVal = cachedPixels[brushPixelY + (x - brushXi)];
                            if ((mapVal != 0) && (((mapVal >> 24 & 0xff) > ((int) localPixelBuffer[pixelY + x] & 0xff)))) {
                                currentLayer.paintPixel(x, y, precalcedPaint);
                                localPixelBuffer[pixelY + x] = ((byte) (mapVal >> 24 & 0xff));
                                imAffDim.include(x, y);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning null selects the paint-based branches in stamp; a non-null value switches stamp to
     * the pressure mask and setPixelAlpha.
     */
    Float getPressure() {
        return null;
    }

    /**
     * Paint for the stroke; in stamp a null result leaves the alpha, RGB and ARGB values at zero.
     */
    abstract PrecalcedPnt getPaint();

    @Override
    void onRelease(PaintOpInfo mouseInfo) {
        if (drawing) {
            PntOperable operable = mouseInfo.getOperable();
            {
                // The stroke is finished in this order: applyAreaIfAny on the operable, then read
                // the affected area, then endOperation, then commitToHistory.
                operable.applyAreaIfAny();
            }
            drawing = false;
            {
                // Resetting the sentinel lets the next stroke's first stamp be painted even at the
                // same position as this stroke's last.
                lastX = Integer.MIN_VALUE;
                lastY = Integer.MIN_VALUE;
            }
            {
                // Captured before endOperation so commitToHistory receives this stroke's area.
                dirtyRect = operable.getAffectedArea().toRectangle();
                {
                    {
                        operable.endOperation(
                                false,
                                false,
                                true
                        );
                    }
                }

                commitToHistory();
            }
        }
    }

    @Override
    final void commitToHistory() {
        // The stroke buffer and the captured rectangle are applied before the superclass records
        // the history step; dirtyRect is cleared so it does not carry over.
        applyBuffer(pixelBuffer, dirtyRect);
        dirtyRect = null;
        super.commitToHistory();
    }

    @Override
    void clearState(PaintOpInfo paintOpInfo) {
        // Also drops the stroke buffer and the captured rectangle, so the next stamp allocates a
        // fresh buffer.
        super.clearState(paintOpInfo);
        pixelBuffer = null;
        dirtyRect = null;
        // The cached brush map is dropped here too. onClick keeps it.
        cachedPixelMap = null;
    }

    /**
     * The operable may have changed (refreshSelection), so the buffers sized for it are dropped.
     */
    @Override
    final void onClick(PaintOpInfo mouseInfo) {
        pixelBuffer = null;
        dirtyRect = null;
    }

    /**
     * Inner class created through this.new, so each instance belongs to one tool. Its pixels are
     * row-major with size.width * size.height entries.
     */
    private class CachedBrushPixelMap {
        private final int selectedIndex;
        private final int blurRadius;
        private final int color;
        private final Dimension size;
        final int[] pixels;

        CachedBrushPixelMap(
                Dimension size,
                int selectedIndex,
                int blurRadius,
                int color
        ) {
            this.size = size;
            this.selectedIndex = selectedIndex;
            this.blurRadius = blurRadius;
            this.color = color;
            this.pixels = (
                    new int[size.width * size.height]
            );
        }

        /**
         * A hit needs an equal width and height plus the same shape index, blur radius and colour
         * or mask value; any difference makes stamp rebuild the map.
         */
        final boolean matches(
                Dimension dimension,
                int selectedIndex,
                int blurRadius,
                int color
        ) {
            if (size.equals(dimension) && this.selectedIndex == selectedIndex && this.blurRadius == blurRadius && this.color == color) {
                return true;
            } else {
                return false;
            }
        }
    }
}
