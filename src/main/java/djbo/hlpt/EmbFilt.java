/*
 * Emboss filter whose only setting is a light direction, chosen from four mutually exclusive
 * toggle buttons and kept under the key col_eff_emboss_dir. createPanel reads the stored
 * direction, defaulting to NW, and selects the matching button; pressing a button copies its
 * action command into direction. apply embosses the active image in place from that direction.
 * When the active operable is not the canvas, it then passes a pixel array read beforehand to
 * clearMaskedPixels.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

final class EmbFilt extends Filt {

   /**
    * Holds one of the action commands "NW", "NE", "SW" or "SE", which are passed unchanged to
    * ImFs.embossFromCorner.
    */
   private String direction;

   EmbFilt( ColEffTl _tool ) {
      super( _tool );
   }


   @Override
   final String getTitle() {
      return Lang.strings.emboss;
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
         { getTitle(), "regular_und" }, { " - Embosses the image so it's outline appears raised or depressed." }
        ,{ "\n              The light can be made to appear from Northwest, Northeast, Southwest or Southeast." }
        ,{ "\n              Works best on simple drawings rather than pictures / photos." }
      });
   }
   @Override
   final String getIconFile() { return "emboss.gif"; }

   /**
    * Stores the direction last pressed, or the loaded value if no button was pressed.
    */
   @Override
   final void saveSettings() {
      PFileManager.putString( "col_eff_emboss_dir", direction );
   }

   @Override
   final JPanel createPanel() {

      direction = PFileManager.getString( "col_eff_emboss_dir", "NW" );
      ActionListener directionToggleAction = new ActionListener() {

         public void actionPerformed( ActionEvent e ) {
            direction = e.getActionCommand();
         }
      };

      // the other three directions are flipped copies of the north-west image
      BufferedImage nw, ne, sw, se;
      JToggleButton nwB, neB, swB, seB;
      // The north-west button is built from the icon file by name, but the other three need a
      // decoded image to flip, so emboss_nw.gif is also loaded as an image for neB.
      nwB = UIUtils.createToggleButtonFromName(
         "emboss_nw.gif", true, 5, 4,
         Lang.strings.lightNorthWest
      );
      neB = UIUtils.createToggleButtonFromImage(
         ne = ImUtils.flip( nw = UIUtils.loadImage( "emboss_nw.gif" ), true, false ),
         true, 5, 4,
         Lang.strings.lightNorthEast
      );
      // Each flip starts from the previous button's image, so south-west derives from north-east
      // and south-east from south-west, not each from north-west.
      swB = UIUtils.createToggleButtonFromImage(
         sw = ImUtils.flip( ne, true, true ),
         true, 5, 4,
         Lang.strings.lightSouthWest
      );
      seB = UIUtils.createToggleButtonFromImage(
         se = ImUtils.flip( sw, true, false ),
         true, 5, 4,
         Lang.strings.lightSouthEast
      );
      ( nwB ).setActionCommand( "NW" );
      ( neB ).setActionCommand( "NE" );
      ( swB ).setActionCommand( "SW" );
      ( seB ).setActionCommand( "SE" );


      ButtonGroup bg = new ButtonGroup();
      JPanel radioPane = new JPanel( new GridLayout( 1, 4 ) );
      JToggleButton b;
      JToggleButton[] buttons = new JToggleButton[] { nwB, neB, swB, seB };

      for ( int i = 0, n = buttons.length; i < n; i++ ) {

         b = buttons[i];
         // Only the button whose command equals the stored direction is selected. A stored value
         // matching none of the four leaves all of them unselected, while direction keeps that
         // value.
         b.setSelected( b.getActionCommand().equals( direction ) );
         b.addActionListener( directionToggleAction );
         frame.installKeyBindings( b, null );
         // The ButtonGroup allows one selected button at a time.
         bg.add( b );
         radioPane.add( b );
      }
      JPanel p;
      ( p = new JPanel( new BorderLayout() ) ).add( new JLabel( Lang.strings.lightDirection + ": " ), "West" );
      p.add( radioPane, "Center" );

      return p;
   }

   @Override
   final void apply() {

      BufferedImage image;
      int[] rgbData;
      PntOperable s;
      image = ( s = canvas.getActiveOperable() ).getImage();
      // The pixels are read before the image is embossed, then handed to clearMaskedPixels
      // afterwards.
      rgbData = colorTool.getPixels( false );
      ImFs.embossFromCorner(
            image,
            direction
            );
      // Masked pixels are cleared only when some operable other than the canvas itself is active.
      if ( s != canvas ) {
         ImUtils.clearMaskedPixels( image, rgbData );
      }
      colorTool.refreshCanvas( true, true );
   }
}
