/*
 * Draws a preview of a paint's transparency. A white field is crossed by black bars 5 pixels
 * thick: one vertical bar per column and one horizontal bar per row. The paint is then filled over
 * the whole panel and a border is drawn on top, so the bars show through wherever the paint is
 * translucent. setPaint stores the paint and asks for a repaint.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

/**
 * A preview of transparency settings of paint color.
 */

final class PntTransBarPanel
    extends JPanel
{

    private final int width;
    private final int height;
    private final int columns;
    private final int rows;
    
    private final int cellWidth;
    private final int cellHeight;
    
    private Paint paint;


    PntTransBarPanel(int width,
                     int height,
                     int columns,
                     int rows)
    {
        this.width = width;
        this.height = height;
        this.columns = columns;
        this.rows = rows;
        // Room is left for one 5-pixel bar per column, and the rest is split into columns + 1
        // equal cells. For example, width 100 with 3 columns gives (100 - 15) / 4 = 21, and
        // integer division drops the remainder.
        cellWidth = ((width - this.columns * 5) / (this.columns + 1));
        cellHeight = ((height - this.rows * 5) / (this.rows + 1));
        setPreferredSize(new Dimension(this.width,
                                       this.height));
    }


    final void setPaint(Paint paint)
    {
        this.paint = paint;
        repaint();
    }


    @Override
    protected final void paintComponent(Graphics g)
    {
        Graphics2D g2D = (Graphics2D) g;
        g2D.setColor(Color.white);
        g2D.fillRect(0,
                     0,
                     width,
                     height);
        g2D.setColor(Color.black);
        int px;
        for (int i = 1; i <= columns; i++)
        {
            // Bar i starts after i cells and i - 1 bars, so with cellWidth 21 the bars start at
            // 21, 47 and 73.
            px = cellWidth * i + 5 * (i - 1);
            g2D.fillRect(px,
                         0,
                         5,
                         height);
        }
        int py;
        for (int i = 1; i <= this.rows; i++)
        {
            py = cellHeight * i + 5 * (i - 1);
            g2D.fillRect(0,
                         py,
                         width,
                         5);
        }
        // The paint is filled after the bar pattern, so its alpha decides how much of the pattern
        // stays visible.
        g2D.setPaint(paint);
        g2D.fillRect(0,
                     0,
                     width,
                     height);
        // The width and height are reduced by one because drawRect covers one pixel more than its
        // width and height, which keeps the border inside the panel.
        g2D.setColor(HFrm.borderColor);
        g2D.drawRect(0,
                     0,
                     width - 1,
                     height - 1);
    }

}
