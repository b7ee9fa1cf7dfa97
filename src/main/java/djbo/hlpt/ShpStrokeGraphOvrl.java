/*
 * Overlay that draws one Shape with the current stroke and the canvas paint, either filled or
 * outlined. getStrokedBounds gives the pixel box the outline covers. paintWithOffset draws through
 * the frame's compositor using a drawer built once, and getRepaintArea gives a slightly wider box
 * for repainting.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

final class ShpStrokeGraphOvrl extends GraphicOverlayWithLineStroke {
    private Shape shape;
    private boolean filled;
    private AlpCompStrat.BasePixelDrawer pixelDrawer;

    ShpStrokeGraphOvrl(ImCanv parent) {
        super(parent);
    }

    final void setShape(Shape shapeVal) {
        shape = shapeVal;
    }

    final Shape getShape() {
        return shape;
    }

    /**
     * Without a shape the result is an empty rectangle. An outline grows the shape bounds by half
     * the rounded-up line width, floored on the left and top and ceiled on the right and bottom:
     * bounds at 10,20 of size 5x5 with width 3 span 9 to 16, 8 pixels across. Filled shapes, and
     * bounds of zero width and height, keep the shape's own bounds.
     */
    public final Rectangle getStrokedBounds() {
        Shape shapeVal = shape;
        Rectangle bounds;
        if (shapeVal == null) {
            bounds = new Rectangle(0, 0, -1, -1);
        } else {
            bounds = shape.getBounds();
            if (!filled && (bounds.width > 0 || bounds.height > 0)) {
                double lineWidth = Math.ceil(getStroke().getLineWidth());
                int left = bounds.x;
                int top = bounds.y;
                int right = left + bounds.width - 1;
                int bottom = top + bounds.height - 1;
                final int adjustedLeft = (int) ((double) left - Math.floor(lineWidth * 0.5D));
                final int adjustedTop = (int) ((double) top - Math.floor(lineWidth * 0.5D));
                final int adjustedRight = (int) ((double) right + Math.ceil(lineWidth * 0.5D));
                final int adjustedBottom = (int) ((double) bottom + Math.ceil(lineWidth * 0.5D));
                bounds = new Rectangle(adjustedLeft, adjustedTop, adjustedRight - adjustedLeft + 1, adjustedBottom - adjustedTop + 1);
            }
        }

        return bounds;
    }

    final void setFilled(boolean filledValue) {
        filled = filledValue;
    }

    final boolean isFilled() {
        return filled;
    }

    @Override
    public final void paintWithOffset(BufferedImage targetImg, Graphics2D targetGraphics, int offsetX, int offsetY) {
        if (!isVisible()) {
            return;
        }

        if (this.shape != null && !getStrokedBounds().isEmpty()) {
            targetGraphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            if (pixelDrawer == null) {
                // Built once and reused; each paint passes its offset through setData, which the
                // drawer reads back as an int pair.
                pixelDrawer = new AlpCompStrat.BasePixelDrawer() {
                    public final void drawPixels(Graphics2D graphics) {
                        int[] offset = (int[]) this.data;
                        // Shifts by the negative offset before drawing and back afterwards, and
                        // restores the stroke, so the passed Graphics2D ends in its original
                        // state.
                        if (offset[0] != 0 || offset[1] != 0) {
                            graphics.translate(-offset[0], -offset[1]);
                        }

                        Stroke originalStroke = graphics.getStroke();
                        graphics.setStroke(ShpStrokeGraphOvrl.this.getStroke());
                        graphics.setPaint(ShpStrokeGraphOvrl.this.canvas.paint.paint);
                        if (ShpStrokeGraphOvrl.this.filled) {
                            graphics.fill(ShpStrokeGraphOvrl.this.shape);
                        } else {
                            graphics.draw(ShpStrokeGraphOvrl.this.shape);
                        }

                        graphics.setStroke(originalStroke);
                        if (offset[0] != 0 || offset[1] != 0) {
                            graphics.translate(offset[0], offset[1]);
                        }

                    }
                };
            }

            pixelDrawer.setData(new int[]{offsetX, offsetY});
            // The flag tells the compositor whether the active operable is the selection.
            frame.compositor.drawPixels(pixelDrawer, targetImg, targetGraphics, canvas.getActiveOperable() instanceof SelAra, canvas);
        }

    }

    /**
     * Bounds of the outline drawn with a stroke 2 units wider, keeping cap and join but no dash.
     * Returns null when the shape's width or height is zero; a shape must be set.
     */
    final Shape getRepaintArea() {
        Shape shapeVal = shape;
        Rectangle bounds = shapeVal.getBounds();
        if (bounds.width > 0 && bounds.height > 0) {
            BasicStroke baseStroke = getStroke();
            BasicStroke expandedStroke = new BasicStroke(baseStroke.getLineWidth() + 2.0F, baseStroke.getEndCap(), baseStroke.getLineJoin(), 10.0F, null, 0.0F);
            Shape expandedShape = expandedStroke.createStrokedShape(shapeVal);
            return expandedShape.getBounds();
        } else {
            return null;
        }
    }
}
