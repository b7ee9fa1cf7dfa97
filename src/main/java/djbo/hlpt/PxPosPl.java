/*
 * Shows the cursor position in an image as a 1-based label above an enlarged view of the pixels
 * around it. showPosition stores the position in the canvas and updates the label. setImage then
 * renders the neighbourhood of that stored position into an offscreen buffer, which paint copies
 * to the screen. So setImage must follow showPosition for the view to match the label. clearImage
 * releases the buffer graphics, and the next render creates them again.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class PxPosPl extends JPanel {	// Position panel
    private PxPosCnv canvas;
    private JLabel label;

    PxPosPl(int rows, int cols, int cellSize) {
        canvas = new PxPosCnv(rows, cols, cellSize);
        label = new JLabel();
        JPanel p1, p2;
        (p1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 1, 1))).add(label);
        (p2 = new JPanel(new BorderLayout())).add(p1, BorderLayout.CENTER);
        p2.add(canvas, BorderLayout.SOUTH);
        setLayout(new BorderLayout());
        add(p2, BorderLayout.SOUTH);
    }

    final void showPosition(BufferedImage icon, int curX, int curY) {
        canvas.setSelection(curX, curY);

        if (curX >= 0 && curX < icon.getWidth() && curY >= 0 && curY < icon.getHeight()) {
            label.setText((curX + 1) + "," + (curY + 1));	// Starts at (1,1)
        } else {
            // A single space keeps the label from collapsing to zero height, as empty JLabel text
            // would.
            label.setText(" ");
        }
    }

    final void refresh() {
        label.revalidate();
    }

    final void setImage(BufferedImage icon) {
        // Renders an image to the canvas

        canvas.renderPixels(icon);
    }

    final void clearImage() {
        canvas.disposeGraphics();
    }

    // Canvas showing the pixels around the selected position as enlarged cells
    private static final class PxPosCnv extends Canvas {
        private int rows, cols, halfRows, halfCols, canvasWidth, canvasHeight, cellWidth, cellHeight;
        private int selX, selY;
        private BufferedImage buffer;
        private Graphics2D bufferGraphics;

        PxPosCnv(int rows, int cols, int cellSize) {
            this.rows = rows;
            this.cols = cols;
            cellWidth = cellSize;
            cellHeight = cellSize;
            halfRows = this.rows / 2;
            halfCols = this.cols / 2;
            // One extra pixel fits the right and bottom border lines of the last cells: 9 cells of
            // 10 pixels give a 91-pixel canvas.
            canvasWidth = (cellWidth * cols) + 1;
            canvasHeight = (cellHeight * rows) + 1;
            setSize(canvasWidth, canvasHeight);
            buffer = ImUtils.createArgb(canvasWidth, canvasHeight);
            bufferGraphics = buffer.createGraphics();
            setFocusable(false);
        }

        final void setSelection(int x, int y) {
            selX = x;
            selY = y;
        }

        final void renderPixels(BufferedImage img) {
            int x = selX;
            int y = selY;
            Graphics2D g2;
            // Created again here after clearImage has disposed it.
            if (bufferGraphics == null) bufferGraphics = buffer.createGraphics();
            (g2 = bufferGraphics).setColor(Color.white);
            g2.fillRect(0, 0, canvasWidth, canvasHeight);
            int imW = img.getWidth();
            int imH = img.getHeight();

            if (x >= 0 && x < imW && y >= 0 && y < imH) {
                int sx, sy, ex, ey, ax, ay;
                // Top-left image pixel of the window around the selection, clamped to the image;
                // ax and ay are the matching cell indices. With 9 by 9 cells and x = 1, sx is -3
                // and is clamped to 0, and ax starts at 0 + 4 - 1 = 3, leaving cells 0 to 2 white.
                sx = x - halfRows;
                sy = y - halfCols;
                ex = sx + cols;
                ey = sy + rows;
                if (sx < 0) sx = 0;
                if (ex >= imW) ex = imW - 1;
                if (sy < 0) sy = 0;
                if (ey >= imH) ey = imH - 1;
                ay = sy + halfRows - y;

                for (int v = sy; v <= ey; v++) {
                    ax = sx + halfCols - x;

                    for (int u = sx; u <= ex; u++) {
                        // Alpha is kept, so translucent pixels blend with the white background.
                        Color col = (new Color(img.getRGB(u, v), true));
                        g2.setColor(col);
                        g2.fillRect(ax * cellWidth, ay * cellHeight, cellWidth, cellHeight);
                        g2.setColor(Color.black);
                        g2.drawRect(ax * cellWidth, ay * cellHeight, cellWidth, cellHeight);
                        ax++;
                    }
                    ay++;
                }
                Color col;
                int brightness;

                // Mark the selected pixel, in white on dark pixels:
                if ((brightness = (col = new Color(img.getRGB(x, y))).getRed() + col.getGreen() + col.getBlue()) < 320) {
                    g2.setColor(Color.white);
                }
                // Two nested rectangles around the center cell make the mark two pixels thick.
                g2.drawRect(halfRows * cellWidth, halfCols * cellHeight, cellWidth, cellHeight);
                g2.drawRect(halfRows * cellWidth + 1, halfCols * cellHeight + 1, cellWidth - 2, cellHeight - 2);
            }
            repaint();
        }

        /**
         * Skips the default clearing of this heavyweight canvas, since the buffer covers it fully,
         * so repaints do not flash the background.
         */
        @Override
        public final void update(Graphics g) {
            paint(g);
        }

        @Override
        public final void paint(Graphics g) {
            g.drawImage(buffer, 0, 0, this);
        }

        private void disposeGraphics() {
            if (bufferGraphics != null) {
                bufferGraphics.dispose();
                bufferGraphics = null;
            }
        }
    }
}
