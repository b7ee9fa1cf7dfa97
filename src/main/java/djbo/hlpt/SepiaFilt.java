/*
 * Sepia filter with one level control from 0 to 255, defaulting to 30. Bar changes store the level
 * and start an asynchronous preview. apply passes the level to ImFs.applyTint together with the
 * active operable's image and the colour tool's pixels, and refreshes the canvas only when pixels
 * changed.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class SepiaFilt extends Filt {
   /**
    * Tint level read by apply; set back to 30 whenever the panel is built or reset.
    */
   private int level;

   SepiaFilt(ColEffTl parent) {
      super(parent);
   }

   @Override
   final String getTitle() {
      return Lang.strings.sepiaName;
   }

   @Override
   final String getLabel() {
      return Lang.strings.sepiaDescription;
   }

   @Override
   final boolean isPreviewable() {
      return true;
   }

   @Override
   final boolean isSelectionAware() {
      return true;
   }

   @Override
   final void writeHelp(StyledDocument styledDoc) {
      QG.write(styledDoc, new Object[][] { { "\n              " }, { getIcon() }, { "  " }, { this.getTitle(), "regular_und" }, { " - Turns a colour or gray image into a 'time old' " + "sepia toned image." } });
   }

   @Override
   final String getIconFile() {
      return "sepia_filter.gif";
   }

   @Override
   final JPanel createPanel() {
      final ColChannelBar levelBar = ColChannelBFactory.gradientBar(270, 18, true, Color.white, Color.yellow, (double)0.0F, (double)255.0F, (double)30.0F, (byte)1, Color.black, Color.white, (double)1.0F, null);
      levelBar.attachTo(this.frame);
      this.level = 30;
      JPanel levelPanel = new JPanel(new BorderLayout());
      JLabel levelLabel = new JLabel(" " + Lang.strings.levelLabel + ":");
      levelPanel.add(levelLabel, "North");
      levelPanel.add(levelBar.getPanel(), "South");
      // Shared by the three listeners; true once a bar change or the Enter shortcut has applied a
      // level since the last reset.
      final boolean[] hasHandledBar = new boolean[] { false };
      levelBar.setChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            Object source = event.getSource();
            // Events fired while the bar is being dragged are ignored; the level is taken once
            // dragging stops.
            if (!(source instanceof ColChannelBar) || !((ColChannelBar)source).isDragging()) {
               SepiaFilt.this.level = levelBar.getRoundedValue();
               SepiaFilt.this.applyAsync();
               hasHandledBar[0] = true;
            }

         }
      }, true);
      levelBar.getTextField2().addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent event) {
            // Before any level has been applied, pressing Enter while the field still reads 30
            // applies the default level.
            if (!hasHandledBar[0]) {
               KeyStroke enterStroke = KeyStroke.getKeyStroke(event.getKeyCode(), event.getModifiers());
               if (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(enterStroke) && levelBar.getTextField2() != null && "30".equals(levelBar.getTextField2().getText())) {
                  SepiaFilt.this.level = 30;
                  SepiaFilt.this.applyAsync();
                  hasHandledBar[0] = true;
               }

            }
         }
      });
      this.setResetListener(new ResetFilterControlsListener() {
         public final void reset() {
            // Resets only when the bar moved away from 30 or a level was applied, then clears the
            // shared flag.
            if (levelBar.getValue() != (double)30.0F || hasHandledBar[0]) {
               levelBar.setValue((double)30.0F);
               hasHandledBar[0] = false;
               SepiaFilt.this.level = 30;
            }

         }
      });
      return levelPanel;
   }

   @Override
   final void apply() {
      PntOperable paintSource = this.canvas.getActiveOperable();
      int effectLevel = this.level;
      boolean pixelsChanged = ImFs.applyTint(paintSource.getImage(), this.colorTool.getPixels(false), effectLevel);
      if (pixelsChanged) {
         this.colorTool.refreshCanvas(true, true);
      }

   }
}
