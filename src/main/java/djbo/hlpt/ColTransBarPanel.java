/*
 * Paints a fixed-size white panel crossed by black 5-pixel column and row bars, then covers it all
 * with the fill colour, so a translucent colour shows the grid beneath it. setFillColor stores the
 * colour and repaints.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

final class ColTransBarPanel extends JPanel {
   private final int width;
   private final int height;
   private final int columns;
   private final int rows;
   private final int cellWidth;
   private final int cellHeight;
   private Color fillColor;

   ColTransBarPanel(int wi, int he, int co, int ro) {
      this.width = wi;
      this.height = he;
      this.columns = co;
      this.rows = ro;
      // 5 px wide bars split the panel into (bars + 1) equal cells
      this.cellWidth = (this.width - this.columns * 5) / (this.columns + 1);
      this.cellHeight = (this.height - this.rows * 5) / (this.rows + 1);
      this.setPreferredSize(new Dimension(this.width, this.height));
      this.setFocusable(false);
   }

   final void setFillColor(Color filCol) {
      this.fillColor = filCol;
      this.repaint();
   }

   protected final void paintComponent(Graphics g) {
      g.setColor(Color.white);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(Color.black);

      for (int c = 1; c <= this.columns; ++c) {
         // Bar c starts after c cells and c - 1 earlier bars, so cell width 21 puts bars at x =
         // 21, 47 and 73.
         g.fillRect(this.cellWidth * c + 5 * (c - 1), 0, 5, this.height);
      }

      for (int r = 1; r <= this.rows; ++r) {
         g.fillRect(0, this.cellHeight * r + 5 * (r - 1), this.width, 5);
      }

      // the fill colour is drawn over the grid so its transparency shows
      g.setColor(this.fillColor);
      g.fillRect(0, 0, this.width, this.height);
   }
}
