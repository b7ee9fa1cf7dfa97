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


   private ResetFilterControlsListener resetListener;

   /**
    * Called by Filt.fireReset to put a filter's controls back to their defaults.
    */
   interface ResetFilterControlsListener {
      void reset();
   }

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
   final void setResetListener( ResetFilterControlsListener _resetListener ) {
      this.resetListener = _resetListener;
   }


   final void fireReset() {
      if ( resetListener != null ) {
         resetListener.reset();
      }
   }
   abstract void apply();

   /**
    * Runs apply through the frame, unless the tool is resetting its filters: a control put back by
    * the reset must not apply the filter again, so the request is dropped then. A failure is shown
    * as an error that names the filter.
    */
   final void applyAsync() {

      if ( ! colorTool.isResetting() ) {

         frame.runAction( new ActionListener() {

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
   void onClose() {}

   /** Called by the tool when the paint changes. */
   void paintChanged() {}

   /** Called by the tool when the preview should be made again from the current image. */
   void refreshPreview() {}

   /**
    * Called by the tool for every filter when it resets them; puts the controls back through the
    * reset listener.
    */
   void reset() {
      fireReset();
   }
}
