/*
 * Eraser brush tool. Its brush size, shape, aspect lock, feather and strength are read from
 * PFileManager when the popup and options panel are built, and written back on every refresh. The
 * strength slider feeds the stroke through getPressure, while getPaint returns null. Each drag
 * rebuilds the brush from the current settings before the inherited stroke runs.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class ErsTl extends BrshTl {

   /**
    * Created in buildOptionsPanel. onRefresh and getPressure read it, so that method must have run
    * before either is called.
    */
   private ColChannelBar strengthBar;

   ErsTl( HFrm frame, ImCanv canvas ) {
      super( frame, canvas );
   }

   @Override
   final Icon getIcon() {
      return UIUtils.loadIcon( "eraser.png" );
   }
   @Override
   final String getName() {
      return Lang.strings.eraser;
   }
   @Override
   final void writeHelp( StyledDocument document ) {
      QG.write( document, new Object[][] {

         { "    " }, { getIcon() }, { "  " },
         { "Eraser Tool:", "bold_und" }, { "   Removes colour wherever you click using a resizable square, circle or diamond shaped eraser." }

        ,{ "\n\n              If the [ "}, { UIUtils.loadIcon( "lock.png" ) }
        ,{ " ] button is on, then the relative width and height of the eraser is kept the same." }

        ,{"\n\n              The amount of colour removed can be adjusted by changing the "}, { "Erase strength", "regular_und" }
        ,{ " of the eraser."}

        ,{"\n\n              To soften the edges of the eraser, use a "}, { "Feather width", "regular_und" }
        ,{ " of 1 or more."}

        ,{ "\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only." }

        ,{ "\n\n              If an area of the image is selected (the  " }, { frame.selectAreaButton.getSelectedIcon() }
        ,{ "  button is on), then only that area can be erased." }

        ,{ "\n\n              Note: Erasing can be slow for very large sized erasers. " }
      });
   }
   @Override
   final HPopupWin buildPopup( PaintOpInfo initialInfo ) {

         // Stored brush settings are applied before super.buildPopup. The defaults are width and
         // height 10, shape 0, aspect locked, and feather off with width 0.
         setBrush(
            PFileManager.getInt( "eraser_brush_tool_width", 10 ),
            PFileManager.getInt( "eraser_brush_tool_height", 10 ),
            PFileManager.getInt( "eraser_shape", 0 ), PFileManager.getBoolean( "eraser_lock_aspect", true ),
            Boolean.valueOf( PFileManager.getBoolean( "eraser_brush_feather", false ) ), PFileManager.getInt( "eraser_feath_width", 0 )
         );
         // The maximum brush size, default 999, is also written into both spinner tooltips as the
         // upper limit.
         maxBrushSize = PFileManager.getInt( "paintbrush_eraser_max_width_height", 999 );
         widthSpinner.setToolTipText(
            Lang.strings.widthLabel + " (1 -> " + maxBrushSize + ")"
         );
         heightSpinner.setToolTipText(
            Lang.strings.heightLabel + " (1 -> " + maxBrushSize + ")"
         );

      super.buildPopup( initialInfo );
      // Returns null whatever the superclass call produced.
      return null;
   }
   @Override
   final void onRefresh() {
      super.onRefresh();
      // Every refresh saves the current brush settings and strength under the same keys that
      // buildPopup and buildOptionsPanel read.
      PFileManager.putInt( "eraser_brush_tool_width", brushWidth );
      PFileManager.putInt( "eraser_brush_tool_height", brushHeight );
      PFileManager.putInt( "eraser_shape", getShape() );
      PFileManager.putBoolean( "eraser_lock_aspect", isAspectLocked() );
      PFileManager.putBoolean( "eraser_brush_feather", isFeathered() );
      PFileManager.putInt( "eraser_feath_width", getFeatherWidth() );
      PFileManager.putInt( "eraser_strength", strengthBar.getRoundedValue() );

      PFileManager.putInt( "paintbrush_eraser_max_width_height", maxBrushSize );
   }

   @Override
   protected final void buildOptionsPanel() {

      // Strength defaults to 255 when nothing is stored.
      int initialStrength = PFileManager.getInt( "eraser_strength", 255 );
      strengthBar =
         ColChannelBFactory.triangleBar(
            128, 15, true,
            Color.lightGray, Color.darkGray,
            1, 255,
            initialStrength,
            (byte) 2, 1, null
         );
      strengthBar.attachTo( frame );

      toolPanel = new JPanel( new BorderLayout() );
      toolPanel.add( new JLabel( Lang.strings.eraseStrength + " :" ), BorderLayout.NORTH );
      toolPanel.add( strengthBar.getPanel(), BorderLayout.SOUTH );
   }

   @Override
   final Float getPressure() {
      // Rounds the strength and divides it by 255: the default 255 gives a pressure of 1.0, and
      // 128 gives about 0.502.
      return Math.round( strengthBar.getValue() ) / 255f;
   }
   @Override
   final PrecalcedPnt getPaint() {
      return null;
   }
   @Override
   final void drag( PaintOpInfo paintInfo, boolean constrain ) {

      // The brush is built from the current settings before the inherited stroke runs.
      updateBrush();
      super.drag( paintInfo, constrain );
   }
}
