package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * Base class for colour effect filters. It shares the frame and canvas of the colour effects tool
 * that owns it.
 */
abstract class Filt {

	// taken from the colour effects tool:

   final HFrm frame;
   final ImCanv canvas;

   final ColEffTl colorTool;
   private ImageIcon icon;


   private Filt$ResetFilterControlsListener resetListener;

   /**
    * _tool must be non-null, because frame and canvas are read from it here.
    */
   Filt( ColEffTl _tool ) {
      colorTool = _tool;
      frame = colorTool.frame;
      canvas = colorTool.canvas;
   }

   abstract String getTitle();
   abstract String getLabel();
   abstract boolean isPreviewable();
   abstract boolean isSelectionAware();
   abstract void writeHelp( StyledDocument document );
   abstract String getIconFile();

   final ImageIcon getIcon() {
      // The icon is loaded on first use and then reused.
      if ( icon == null ) {
         icon = UIUtils.loadIcon( getIconFile() );
      }
      return icon;
   }
   void saveSettings() {
   }
   JPanel createPanel() {
      return null;
   }

   /**
    * Only one reset listener is kept, so setting another replaces the first.
    */
   final void setResetListener( Filt$ResetFilterControlsListener _resetListener ) {
      this.resetListener = _resetListener;
   }


   final void fireReset() {
      if ( resetListener != null ) {
         resetListener.reset();
      }
   }
   abstract void apply();

   /**
    * Runs apply through the frame when the tool is not busy, and drops the request otherwise. A
    * failure is shown as an error that names the filter.
    */
   final void applyAsync() {

      if ( ! colorTool.isBusy() ) {

         frame.runAsync( new ActionListener() {

            public void actionPerformed( ActionEvent e ) {
               try {
                  apply();
               }
               catch ( Exception err ) {
                  frame.showError( Lang.format( Lang.strings.filterFailed, getTitle() ) + " " + err.getLocalizedMessage() );
               }
            }
         }, null );
      }
   }

   // the following do nothing by default:

   void onStart() {}

   void onStop() {}
   void reset() {}
   void onClose() {}
}
