/*
 * Modal, undecorated dialog sized to the screen. It shows the canvas image scaled to fit with
 * black borders, then draws the canvas's non-interactive overlays on top. A mouse press hides it
 * and disposes it later, while any key press hides and disposes it at once. Because the dialog is
 * modal, the constructor's setVisible(true) does not return until the dialog is hidden.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

final class FullScreen extends JDialog {

   private HFrm frame;
   /**
    * Read once in the constructor; paint always lays out against this size.
    */
   private Dimension screenSize;
   private boolean active = true;
   /**
    * Holds this dialog so the Runnable below can dispose it, since this would name the Runnable
    * there.
    */
   private FullScreen window;

   FullScreen( HFrm _frame ) {
      super( _frame, true);
      setUndecorated( true );
      setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

      frame = _frame;
      window = this;

      addMouseListener( new MouseAdapter() {

         @Override
         public void mousePressed( MouseEvent e ) {

            // active lets only the first press act. The dispose is queued on the event queue and
            // runs after a one-second sleep.
            if ( active ) {
               active = false;
               setVisible( false );
               EventQueue.invokeLater(
                  new Runnable() {
                     public void run() {
                        try {
                           Thread.sleep( 1000 );
                        }
                        catch ( InterruptedException ie ) {
                           ;
                        }
                        window.dispose();
                     }
                  }
               );
            }

         }
      } );

      addKeyListener( new KeyAdapter() {

         @Override
         public void keyPressed( KeyEvent e ) {
            setVisible( false );
            dispose();
         }
      } );

      screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setSize( screenSize );
      toFront();
      setVisible( true );

   }
   @Override
   public final void paint( Graphics g ) {

      Graphics2D gr = (Graphics2D) g;
      BufferedImage image = frame.canvas.getImage();

      gr.setRenderingHint(
         RenderingHints.KEY_RENDERING,
         RenderingHints.VALUE_RENDER_QUALITY
      );

      // 1) translate

      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
                           // use double calculations for accuracy:
      double wRatio = 1.0 * screenSize.width / imageWidth;
      double hRatio = 1.0 * screenSize.height / imageHeight;
      // The smaller ratio makes the whole image fit. For example, an 800x600 image on a 1920x1080
      // screen gives ratios 2.4 and 1.8, so the scale is 1.8, the image becomes 1440x1080, and the
      // left padding is 240.
      double scale = ( wRatio < hRatio ? wRatio : hRatio ); // smallest matches fit in window exactly
      int scaledWidth = (int) Math.floor( imageWidth * scale );
      int scaledHeight = (int) Math.floor( imageHeight * scale );
      int leftXPadding = ( screenSize.width - scaledWidth ) / 2;
                           // do the same on top & bottom:
      int topYPadding = ( screenSize.height - scaledHeight ) / 2;

      gr.setColor( Color.black );
      gr.fillRect(
         0, 0,
         screenSize.width, screenSize.height
      );
      // translates where ( 0, 0 ) is most top-left drawn:
      gr.translate(
         leftXPadding,
         topYPadding
      );

      // 2) scale

      if ( scale != 0 ) {
         gr.scale( scale, scale);
      }

      // 3) paint

      gr.drawImage( image, 0, 0, null );

      // 4) paint overlays

      List la;
      if ( ( la = frame.canvas.getOverlays() ) != null ) {

         // Overlays are drawn through the same translated and scaled graphics, so they line up
         // with the scaled image.
         frame.canvas.setUpGraphics( gr );
         for ( int i = 0; i < la.size(); i++ ) {

            GraphOvrl lo = (GraphOvrl) la.get( i );
            if ( ! lo.isInteractive() ) {

               lo.paintOverlayImage( gr, image );
            }
         }
      }
   }
}
