/*
 * Shows a small thumbnail of the image with a red and cyan box over the part currently visible,
 * and lets the user move the view by pressing or dragging on the thumbnail. setImage scales the
 * image to fit a fixed 100 by 65 canvas and records the scale and centring offsets. paint maps
 * frame.getViewRect() through that scale to draw the box and stores its bounds. The mouse handlers
 * test against those stored bounds and turn positions into fractions passed to
 * frame.scrollToFraction. Drawing goes through an off-screen buffer whose graphics releaseGraphics
 * disposes, and key events are forwarded to the frame.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

final class ZmPosPl extends JPanel // image zoom position panel
{

    private _ZmPosCnv canvas;
    private HFrm frame;


    ZmPosPl(final HFrm frame)
    {
        this.frame = frame;
        canvas = new _ZmPosCnv();
        this.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        add(canvas);
    }

    /**
     * Repaints so the box follows the frame's current view rectangle.
     */
    final void refresh()
    { canvas.repaint(); }

    final void setImage(final BufferedImage image) { canvas.setImage(image); }

    final void releaseGraphics() { canvas.disposeGraphics(); }


    // shows a thumbnail of the image and a box marking the visible area
    private final class _ZmPosCnv extends Canvas
            implements MouseListener, MouseMotionListener, KeyListener
    {
        private Color overlayColor = new Color(0, 0, 0, 128);  // 128 is the alpha

        private Image scaledImage;
        private BufferedImage buffer;
        private Graphics2D bufferGraphics;

        private int offsetX, offsetY; // where the scaled image is on the canvas
        /**
         * Thumbnail pixels per image pixel, set by setImage and used by paint to map the view
         * rectangle.
         */
        private double scale;

        /**
         * These bounds are inclusive and are updated at the end of each paint, so hit tests use
         * the box as last drawn.
         */
        private int boxX, boxRight, boxY, boxBottom; // bounds of the box marking the visible area


        private _ZmPosCnv()
        {
            // Canvas and off-screen buffer share the fixed 100 by 65 size; paint clears and draws
            // within those bounds.
            setSize(100, 65);
            buffer = ImUtils.createRgb(100, 65);
            bufferGraphics = buffer.createGraphics();

            // The canvas listens to its own mouse and key events.
            addMouseListener(this);
            addMouseMotionListener(this);
            addKeyListener(this);
        }

        /**
         * Inclusive test against the box bounds stored by the last paint; before any paint all
         * four are zero, so only (0,0) is inside.
         */
        private boolean isInside(final int x, final int y) {
                if(x < boxX || x > boxRight)
                    return false;
                if(y < boxY || y > boxBottom)
                    return false;
                return true;
        }

        // keeps the box from being placed out of the image
        private Point clampOrigin(final int x, final int y)
            {
                // Returns the top-left corner that centres the box on (x, y), pushed back inside
                // the thumbnail area. E.g. with offsetX 0, canvas width 100 and a box 20 wide, a
                // press at x 95 gives 85; its right edge 104 exceeds 99, so xdest becomes
                // 100-1-0-20 = 79.
                int xdest;
                int ydest;
                final int width = getWidth();
                final int height = getHeight();
		final int w = boxRight - boxX + 1;
		final int h = boxBottom - boxY + 1;

                // calc like centralising (xdest, ydest)
                xdest = x - w / 2;
                ydest = y - h / 2;

                // clamping it depending on where it is already and if off canvas + offset
                if(xdest < offsetX)
                    xdest = offsetX;
                else if(xdest + w - 1 > width  - 1 - offsetX)
                    xdest = width - 1 - offsetX - w;

                if(ydest < offsetY)
                    ydest = offsetY;
                else if(ydest + h - 1 > height - 1 - offsetY)
                    ydest = height - 1 - offsetY - h;

                return new Point(xdest, ydest);
            }

            private Point grabOffset;  // offset of the pressed point within the box while dragging

            public final void mousePressed(final MouseEvent e)
            {
                final int x = e.getX();
                final int y = e.getY();

                // pressed inside the box: remember where it was grabbed
                if(isInside(x, y)) {
                    // Keeps the grab point relative to the box, so a following drag moves the box
                    // without jumping.
                    grabOffset = new Point(x - boxX, y - boxY);
                    return;
                }

                // if outside shape, teleport the shape to center a point
                frame.busyController.setSavedCursor(HFrm.moveCursor);
                // Size of the thumbnail image area: the canvas minus the centring margin on both
                // sides.
                final int width = (int)(1.0f * (getWidth() - 2 * offsetX));
                final int height = (int)(1.0f * (getHeight() - 2 * offsetY));

                // get center position out clamped
                final Point c;
                c = clampOrigin(x, y);
                grabOffset = new Point(x - c.x, y - c.y);

                // Box corner as a fraction of the thumbnail area; e.g. corner 25 in an area 100
                // wide gives 0.25 as the new horizontal view position.
                final float xoff = (1.0f * c.x - offsetX) / width;
                final float yoff = (1.0f * c.y - offsetY) / height;

                frame.scrollToFraction(xoff, yoff);
            }

            public final void mouseClicked(final MouseEvent evt) {}

            public final void mouseReleased(final MouseEvent evt)
            {
                // Ending the press ends any drag; mouseDragged ignores events until the next
                // press.
                grabOffset = null;
            }

            public final void mouseEntered(final MouseEvent evt)
            {
                if(grabOffset != null)
                    frame.busyController.setSavedCursor(HFrm.moveCursor); // THIS JUST FOR CURSOR

                // While a drag is in progress, re-entering the canvas continues the drag from this
                // event; otherwise it only updates the cursor as mouseMoved does.
                if(grabOffset == null) {
                    mouseMoved(evt);
                    return;
                }

                mouseDragged(evt);
            }

            public final void mouseExited(final MouseEvent evt)
            {
                // The cursor is only reset when no drag is active, so a drag that leaves the
                // canvas keeps the move cursor.
                if(grabOffset == null)
                    frame.busyController.setSavedCursor(HFrm.defaultCursor); // just cursor
            }

            public final void mouseMoved(final MouseEvent evt)
            {
                // Move cursor over the box, default cursor elsewhere.
                if(isInside(evt.getX(), evt.getY())) {
                    frame.busyController.setSavedCursor(HFrm.moveCursor);
                    return;
                }
                frame.busyController.setSavedCursor(HFrm.defaultCursor);
            }

            public final void mouseDragged(final MouseEvent e)
            {
                if(grabOffset == null)
                    return;

                final int x = e.getX();
                final int y = e.getY();

                // New box corner relative to the thumbnail area, keeping the grab offset. Unlike a
                // press outside the box, this is not clamped, so dragging past an edge passes
                // fractions below 0 or above 1.
                final int boxLeft = x - offsetX - grabOffset.x;
                final int boxTop = y - offsetY - grabOffset.y;

                final int width = (int)(1.0f * (getWidth() - 2 * offsetX));
                final int height = (int)(1.0f * (getHeight() - 2 * offsetY));

                final float xoff = (1.0f * boxLeft / width);

                final float yoff = (1.0f * boxTop / height);


                frame.scrollToFraction(xoff, yoff);
            }

            /**
             * Key events are forwarded to the frame, so its key handling still works while the
             * thumbnail has focus.
             */
            public final void keyTyped(final KeyEvent evt)
            { frame.keyTyped(evt); }

            public final void keyPressed(final KeyEvent evt)
            {
                frame.keyPressed(evt);
            }

            public final void keyReleased(final KeyEvent evt)
            {
                frame.keyReleased(evt);
            }

            private void setImage(final BufferedImage input)
            {
                // Scales to fit: the side with the larger image-to-canvas ratio is fitted, and
                // passing -1 scales the other side proportionally. E.g. a 400 by 200 image has
                // ratios 4 and about 3.08, so it is fitted to width 100; with a height of 50,
                // scale is 0.25, offsetX 0 and offsetY (65-50)/2 = 7.
                final int w = getWidth(), h = getHeight();
                final int iw = input.getWidth();
                final int ih = input.getHeight();

                int adjWidth, adjHeight;
                if(1.0f * iw / w > 1.0f * ih / h) {// width ratio > height ratio, so fit to the width

                    scaledImage = input.getScaledInstance(w, -1, Image.SCALE_FAST);
                    adjWidth = scaledImage.getWidth(null);
                    adjHeight = scaledImage.getHeight(null);
                    scale = 1.0 * adjWidth / iw;
                } else {
                    scaledImage = input.getScaledInstance(-1, h, Image.SCALE_FAST);
                    adjWidth = scaledImage.getWidth(null);
                    adjHeight = scaledImage.getHeight(null);
                    scale = 1.0 * adjHeight / ih;
                }

                offsetX = (w - adjWidth) / 2; // offset: - what left spare so half left & half right
                offsetY = (h - adjHeight) / 2;

                repaint();
            }

            /**
             * update is overridden to paint directly, skipping AWT's default background clear,
             * since paint covers the whole canvas from the buffer.
             */
            @Override
            public final void update(final Graphics graphics) { paint(graphics); }

            @Override
            public final void paint(final Graphics gX)
            {
                final Graphics2D g = (Graphics2D)gX;
                final int w = getWidth();
                final int h = getHeight();

                final Rectangle2D viewRect;

                // visible area scaled onto the thumbnail
                int x = (int)Math.floor((viewRect = frame.getViewRect()).getX() * scale) + offsetX;
                int y = (int)Math.floor(viewRect.getY() * scale) + offsetY;
                int ww = (int)Math.floor(viewRect.getWidth() * scale) ;
                int wh = (int)Math.floor(viewRect.getHeight() * scale);

                // The box is kept at least 4 pixels each way so it stays visible and grabbable at
                // high zoom, and it grows around its centre: e.g. ww 1 shifts x left by (4-1)/2 =
                // 1 and becomes 4.
                if(ww < 4) {
                    x -= (4-ww)/2;
                    ww = 4;
                }

                if(wh < 4) {
                    y -= (4-wh)/2;
                    wh = 4;
                }

                // Everything is drawn into the off-screen buffer first: background, the thumbnail
                // at its centring offset, a translucent border, then the red box with a cyan box
                // one pixel inside it.
                final Graphics2D g2 = bufferGraphics;
                g2.setBackground(getBackground());
                g2.clearRect(0, 0, w, h);

                if(scaledImage != null)
                    g2.drawImage(scaledImage, offsetX, offsetY, this);

                g2.setColor(overlayColor);
                g2.drawRect(0, 0, w - 1, h - 1);

                g2.setColor(Color.red);
                g2.drawRect(x, y, ww - 1, wh - 1);

                g2.setColor(Color.cyan);
                g2.drawRect(x + 1, y + 1, ww - 3 , wh - 3);


                // this is painting the buffer onto the canvas
                g.setComposite(AlphaComposite.Src);
                g.drawImage(buffer, 0, 0, this);

                // remember the box for hit testing
                boxX = x;
                boxRight = x + ww - 1;
                boxY = y;
                boxBottom = y + wh - 1;

            }


            /**
             * Disposes the buffer's Graphics2D and clears the reference, so a second call does
             * nothing.
             */
            private void disposeGraphics()
            {
                if(bufferGraphics != null) {
                    bufferGraphics.dispose();
                    bufferGraphics = null;
                }

            }
    }
	
}
