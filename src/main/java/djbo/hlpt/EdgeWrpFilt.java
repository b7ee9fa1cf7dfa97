/*
 * Filter that shifts the active image right and down by pixel amounts from two spinners, through
 * ImFs.offsetImage. The spinners only record the step in amountRight and amountDown, and each
 * apply adds that step to running totals. With a selection, the image is rebuilt from the colour
 * tool's pixel array shifted by the totals, then masked. Otherwise the image is shifted in place
 * by one step.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class EdgeWrpFilt extends Filt {

   /**
    * The amounts are the step for each apply. The totals sum the steps since the last reset and
    * are used only when a selection is active.
    */
   private int amountRight, amountDown, totalRight, totalDown;

   EdgeWrpFilt( ColEffTl _tool ) {
      super( _tool );
   }

   @Override
   final String getTitle() {
      return Lang.strings.edgeWrap;
   }
   @Override
   final String getLabel() {
      return getTitle();
   }
   @Override
   final boolean isPreviewable() { return true; }
   @Override
   final boolean isSelectionAware() { return true; }
   @Override
   final void writeHelp( StyledDocument document ) {
      QG.write( document, new Object[][] {
         { "\n              " }, {getIcon()}, { "  " },
         { getTitle(), "regular_und" }, { " - Moves an image and wraps it over the edges." }
        ,{ "\n              Number of pixels to wrap right and down are entered (-9999 to 9999)." }
      });
   }
   @Override
   final String getIconFile() { return "edge_wrap.png"; }

   @Override
   final void reset() {
      // super.reset() runs the panel's reset listener when one is set. The totals are also cleared
      // here, so they are zero even before any panel exists.
      super.reset();
      totalRight = 0;
      totalDown = 0;
   }

   @Override
   final JPanel createPanel() {

      // A new panel starts with zero steps, matching the spinners' initial value, so apply does
      // nothing until a spinner changes.
      amountRight = 0;
      amountDown = 0;

      JSpinner amountRightSpinner, amountDownSpinner;

      UIUtils.setSpinnerColumns( amountRightSpinner = new JSpinner( new SpinnerNumberModel( 0, -9999, 9999, 1 ) ), 5 );
      UIUtils.setSpinnerColumns( amountDownSpinner = new JSpinner( new SpinnerNumberModel( 0, -9999, 9999, 1 ) ), 5 );
      amountRightSpinner.setToolTipText( Lang.format( Lang.strings.valueRange, "-9999", "9999" ) );
      amountDownSpinner.setToolTipText( amountRightSpinner.getToolTipText() );

      frame.registerComponent( "EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField( amountRightSpinner ) );
      frame.registerComponent( "EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField( amountDownSpinner ) );

      JPanel rPan, dPan;
      ( rPan = new JPanel() ).add( new JLabel( UIUtils.loadIcon( "resize_horiz.png" ) ) );
      rPan.add( amountRightSpinner );
      rPan.add( new JLabel( Lang.strings.pixels ) );
      ( dPan = new JPanel() ).add( new JLabel( UIUtils.loadIcon( "resize_vert.png" ) ) );
      dPan.add( amountDownSpinner );
      dPan.add( new JLabel( Lang.strings.pixels ) );

      JPanel p;
      ( p = new JPanel( new BorderLayout() ) ).add( rPan, "North" );
      p.add( dPan, "South" );

      amountRightSpinner.addChangeListener( new ChangeListener() {

         public void stateChanged( ChangeEvent e ) {
            // A spinner change only records the step; nothing is applied here.
            amountRight = Integer.parseInt( amountRightSpinner.getValue().toString() );
         }
      } );
      amountDownSpinner.addChangeListener( new ChangeListener() {

         public void stateChanged( ChangeEvent e ) {
            amountDown = Integer.parseInt( amountDownSpinner.getValue().toString() );
         }
      } );

      setResetListener( new Filt.ResetFilterControlsListener() {

         public final void reset() {
            totalRight = 0;
            totalDown = 0;
         }
      } );

      return p;
   }

   @Override
   final void apply() {

      int shiftX = amountRight, shiftY = amountDown;
      if ( shiftX != 0 || shiftY != 0 ) {

         // Totals accumulate: two applies with a right step of 5 make totalRight 5, then 10.
         totalRight += shiftX;
         totalDown += shiftY;
         BufferedImage image;
         int imageWidth, imageHeight;
         PntOperable s;
         image = ( s = canvas.getActiveOperable() ).getImage();
         imageWidth = image.getWidth();
         imageHeight = image.getHeight();
         int[] rgbData = colorTool.getPixels( false );
         // A selection is shifted by the totals, starting from a fresh ARGB copy of the pixel
         // array, so the result covers the whole distance since reset rather than one more step.
         // clearMaskedPixels then gets that same array.
         if ( s instanceof SelAra ) {
            BufferedImage original = ImUtils.createArgb( imageWidth, imageHeight );
            original.setRGB( 0, 0, imageWidth, imageHeight, rgbData, 0, imageWidth );
            ImFs.offsetImage( totalRight, totalDown, original, image );
            ImUtils.clearMaskedPixels( image, rgbData );
         }
         else {
            // Without a selection only this step is applied, with one image as both source and
            // destination.
            ImFs.offsetImage( shiftX, shiftY, image, image );
         }
         colorTool.refreshCanvas( true, true );
      }
   }
}
