/*
 * Panel that fills its whole area with the background colour and then, when a Paint is set, with
 * that paint on top; setting the paint triggers a repaint.
 */
package djbo.hlpt;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

class SimplePntPnl extends JPanel {
   private Paint paint;

   final void setFillPaint(Paint paintValue) {
      this.paint = paintValue;
      this.repaint();
   }

   @Override
   protected void paintComponent(Graphics graphics) {
      Graphics2D graphics2D = (Graphics2D)graphics;
      graphics2D.setPaint(this.getBackground());
      graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());
      Paint currentPaint = this.paint;
      if (currentPaint != null) {
         graphics2D.setPaint(currentPaint);
         graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

   }
}
