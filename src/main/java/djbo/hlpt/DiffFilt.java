/*
 * Diffuse filter: a slider sets the strength, and every committed slider change or reset stores
 * the new value and calls applyAsync. apply scales the slider value to a diffuse amount and starts
 * from the pixels colorTool returns. When the amount is zero it writes those pixels back
 * unchanged. Otherwise it diffuses a copy of them into the active operable's image.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

public class DiffFilt extends Filt {
   // slider value for the diffuse effect
   private double amount;

   DiffFilt(ColEffTl tl) {
      super(tl);
   }

   @Override
   final String getTitle() {
      return Lang.strings.diffuseName;
   }

   @Override
   final String getLabel() {
      return Lang.strings.diffuseDesc;
   }

   @Override
   final boolean isPreviewable() {
      return true;
   }

   @Override
   final boolean isSelectionAware() {
      return false;
   }

   @Override
   final void writeHelp(StyledDocument doc) {
      QG.write(doc, new Object[][]
          {
          {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, {" - Diffuses image pixels so they bleed randomly into each other."},
      });
   }

   @Override
   final String getIconFile() {
      return "diffuse.gif";
   }

   @Override
   final JPanel createPanel() {
      final ColChannelBar bar = ColChannelBFactory.triangleBar(290, 18, true, Color.lightGray, Color.darkGray, 0, 300, 300, (byte) 1, 1, null);
      bar.attachTo(frame);
      // Seeds amount from the bar's starting value, so apply matches the slider before any change
      // event has fired.
      amount = bar.getValue();
      JPanel p = new JPanel(new BorderLayout());
      p.add(new JLabel(" " + Lang.strings.diffuseBarLabel + ":  "), BorderLayout.WEST);
      p.add(bar.getPanel(), BorderLayout.EAST);

      bar.setChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            // Events that arrive while the knob is still being dragged are ignored, so the image
            // is recomputed once on release and not at every step.
            if (!((ColChannelBar) evt.getSource()).isDragging()) {
               amount = bar.getValue();
               applyAsync();
            }
         }
      }, true);

      setResetListener(new Filt.ResetFilterControlsListener() {
         public final void reset() {
            bar.setValue(0);
            amount = 0;
            applyAsync();
         }
      });
      return p;
   }

   @Override
   final void apply() {
      PntOperable op = canvas.getActiveOperable();
      BufferedImage dest = op.getImage();
      int w = op.getImageWidth();
      int h = op.getImageHeight();
      // The slider value is divided by 300 and scaled to 50: a value of 150 gives 25, and 300
      // gives 50.
      double value = 50 * (amount / 300);
      float diffuseness = (float) value;
      int[] originalPixels = colorTool.getPixels(false);
      // Zero strength writes the original pixels back, refreshes the canvas and turns undo off,
      // because the image ends up unchanged.
      if (diffuseness == 0) {
         dest.setRGB(0, 0, w, h, originalPixels, 0, w);
         colorTool.refreshCanvas(true, true);
         colorTool.setUndoEnabled(false);
         return;
      }

      BufferedImage source = ImUtils.createArgb(w, h); // prepares a back-up for operating on
      source.setRGB(0, 0, w, h, colorTool.getPixels(false), 0, w);

      // The check reads source before op's image is overwritten. Only a layer other than the
      // canvas that has semi-transparent pixels gets source's alpha merged back after diffusing.
      boolean hasTransparency = op != canvas && ImUtils.hasSemiTransparency(source);
      ImFs.diffuse(diffuseness, source, op.getImage());
      if (hasTransparency)
         ImUtils.mergeAlpha(dest, source);
      colorTool.refreshCanvas(true, true);
   }
}
