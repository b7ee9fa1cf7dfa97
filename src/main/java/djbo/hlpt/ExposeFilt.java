/*
 * Exposure filter driven by one slider, default 40. Slider changes store the rounded value in
 * exposure and queue apply through applyAsync, except while the bar is being dragged. apply copies
 * the pixel array into a new ARGB image, then runs the com.jhlabs ExposureFilter from that copy
 * into the active operable's image.
 */
package djbo.hlpt;

import com.jhlabs.image.ExposureFilter;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class ExposeFilt extends Filt {

   private int exposure;

   ExposeFilt( ColEffTl _tool ) {
      super( _tool );
   }

   @Override
   final String getTitle() {
      return Lang.strings.exposure;
   }
   @Override
   final String getLabel() {
      return Lang.strings.exposureLabel;
   }
   @Override
   final boolean isPreviewable() { return true; }
   @Override
   final boolean isSelectionAware() { return true; }
   @Override
   final void writeHelp( StyledDocument document ) {
   	QG.write( document, new Object[][] {
         { "\n              " }, {getIcon()}, { "  " },
         { getTitle(), "regular_und" }, { " - Simulates the effect of more or less light exposure." }
      });
   }
   @Override
   final String getIconFile() { return "exposure_filter.gif"; }

   @Override
   final JPanel createPanel() {

      final ColChannelBar slider =
         ColChannelBFactory.greyBar(
            270, 18, true, 0, 255, 40, (byte) 1, 1, null
         );
      slider.attachTo( frame );
      // Kept equal to the slider's initial value, so apply matches the control before any change.
      exposure = 40;
      JPanel p;
      ( p = new JPanel( new BorderLayout() ) ).add(
                                        new JLabel( " " + Lang.strings.exposure + ":" ),
                                        "North"
      );
      p.add( slider.getPanel(), "South" );
      // A one-element array lets the anonymous listeners change the flag. It records that a slider
      // value was applied since the last reset.
      final boolean[] changed = {false};
      slider.setChangeListener( new ChangeListener() {

         public void stateChanged( ChangeEvent e ) {

            Object src;
            // Events from a ColChannelBar that is still being dragged are skipped, so each
            // intermediate value does not trigger apply.
            if ( ! ( ( src = e.getSource() ) instanceof ColChannelBar ) ||
                 ! ( (ColChannelBar) src ).isDragging()
            ) {
               exposure = slider.getRoundedValue();
               // While the tool resets its filters, this request is dropped.
               applyAsync();
               changed[0] = true;
            }
         }
      }, true );

      setResetListener( new Filt.ResetFilterControlsListener() {

         public final void reset() {
            // The slider is put back only if it moved away from 40 or an applied change is
            // recorded.
            if (
               ( slider.getValue() != 40 ) || changed[0]
            ) {
               slider.setValue( 40 );
               changed[0] = false;
               exposure = 40;
            }
         }
      } );

      return p;
   }

   @Override
   final void apply() {

      PntOperable s;
      int w, h, rgb[];
      BufferedImage image;

      w = ( s = canvas.getActiveOperable() ).getImageWidth();
      h = s.getImageHeight();

      ExposureFilter ef = new ExposureFilter();
      // exposure is multiplied as an int before the float division below: 40 gives 800/255, about
      // 3.14, and 255 gives 20.
      float ex = 20 * exposure;

      ( image = ImUtils.createArgb( w, h ) ).setRGB(
                                       0, 0, w, h,
                                       rgb = colorTool.getPixels( false ),
                                       0, w
      );
      // scales the 0-255 slider value to an exposure of 0-20
      ef.setExposure( ex / 255f );
      // Source and destination are different images: the filter reads the fresh copy and writes
      // into the operable's image.
      ef.filter( image, s.getImage() );

      colorTool.refreshCanvas( true, true );
   }
}
