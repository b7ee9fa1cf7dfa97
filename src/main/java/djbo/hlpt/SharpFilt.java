/*
 * Sharpen filter driven by one strength control from 0 to 200. Releasing the bar stores the
 * rounded strength and starts an asynchronous preview. apply turns the strength into a 3 by 3
 * kernel and hands it to convolve.
 */
package djbo.hlpt;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class SharpFilt extends KernelBasedFilt {
   /**
    * Strength in percent, 0 to 200 as set by the bar, starting from the bar's initial value of 0.
    */
   private int strength;

   SharpFilt(ColEffTl parent) {
      super(parent);
   }

   @Override
   final String getTitle() {
      return Lang.strings.sharpenName;
   }

   @Override
   final String getLabel() {
      return Lang.strings.sharpenDescription;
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
   final void writeHelp(StyledDocument styledDoc) {
      QG.write(styledDoc, new Object[][]{{"\n              "}, {this.getIcon()}, {"  "}, {this.getTitle(), "regular_und"}, {" - Sharpens the edges in the image a little,"}, {"\n              with a choice of strength from 0 (none) to 200 (highest)."}});
   }

   @Override
   final String getIconFile() {
      return "sharpen.gif";
   }

   @Override
   final JPanel createPanel() {
      final ColChannelBar strengthBar = ColChannelBFactory.gradientStripsBar(270, 18, true, new Color[]{Color.gray, Color.gray}, new Color[]{Color.lightGray, Color.darkGray}, (double) 0.0F, (double) 200.0F, (double) 0.0F, (byte) 1, 1.0, null);
      strengthBar.attachTo(this.frame);
      JLabel levelLabel = new JLabel(Lang.strings.levelLabel + ": ");
      strengthBar.setToolTip(Lang.format(Lang.strings.rangeToolTip, strengthBar.getMinInt(), strengthBar.getMaxInt()));
      JPanel controlPanel = new JPanel();
      controlPanel.add(levelLabel);
      controlPanel.add(strengthBar.getPanel());
      this.strength = strengthBar.getRoundedValue();
      strengthBar.setChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            Object eventSource = event.getSource();
            // Changes during a drag are skipped; the value is read once dragging stops.
            if (!(eventSource instanceof ColChannelBar) || !((ColChannelBar)eventSource).isDragging()) {
               SharpFilt.this.strength = strengthBar.getRoundedValue();
               SharpFilt.this.applyAsync();
            }

         }
      }, true);
      this.setResetListener(new ResetFilterControlsListener() {
         public final void reset() {
            if (strengthBar.getValue() != (double)0.0F) {
               strengthBar.setValue((double)0.0F);
            }

         }
      });
      return controlPanel;
   }

   @Override
   final void apply() {
      // The kernel's weights always sum to 1: eight neighbours of -f around a centre of 8f + 1,
      // where f = strength / 100. Strength 50 gives -0.5 around a centre of 5, and strength 0
      // gives the identity kernel, leaving the image unchanged.
      float factor = (float) this.strength / 100.0F;
      float negOffDiag = -factor;
      float center = negOffDiag * -8.0F + 1.0F;
      float[] kernelData = new float[]{negOffDiag, negOffDiag, negOffDiag, negOffDiag, center, negOffDiag, negOffDiag, negOffDiag, negOffDiag};
      this.convolve(kernelData, "sharpen");
   }
}
