/*
 * Dissolve filter: a slider sets how much of the image dissolves, and two radio buttons choose
 * whether the gaps show the background or the selected paint. Slider releases, resets and radio
 * clicks update the amount and toBackground fields and then call applyAsync. saveSettings stores
 * the radio choice under the same key createPanel reads, and the choice defaults to background.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

public class DissFilt extends Filt {
   // data for the dissolve effect
   private double amount;
   private boolean toBackground; // dissolving to background or to the selected paint

   DissFilt(ColEffTl tl) {
      super(tl);
   }

   @Override
   final String getTitle() {
      return Lang.strings.dissolveName;
   }

   @Override
   final String getLabel() {
      return Lang.strings.dissolveDesc;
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
          {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, {" - Dissolves image pixels into the background or using the selected paint."},
      });
   }

   @Override
   final String getIconFile() {
      return "dissolve.gif";
   }

   @Override
   final void saveSettings() {
      PFileManager.putBoolean("col_eff_diss_to_bg", toBackground);
   }

   @Override
   final JPanel createPanel() {
      final ColChannelBar bar = ColChannelBFactory.triangleBar(200, 18, true, Color.lightGray, Color.darkGray, 0, 200, 0, (byte) 1, 1, null);
      bar.attachTo(frame);
      JPanel p = new JPanel(new BorderLayout());
      p.add(new JLabel(" " + Lang.strings.dissolveBarLabel + ":  "), BorderLayout.WEST);
      p.add(bar.getPanel(), BorderLayout.EAST);
      bar.setChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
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

      // This is the key saveSettings writes; it is true when nothing is stored, so a first run
      // dissolves to the background.
      boolean isDisolvingToBg = PFileManager.getBoolean("col_eff_diss_to_bg", true);
      final JRadioButton disToB = new JRadioButton(Lang.strings.dissolveToBg + "    ", isDisolvingToBg);
      disToB.setToolTipText(Lang.strings.dissolveToBgTip);
      frame.installKeyBindings(disToB, null);
      final JRadioButton disToP = new JRadioButton(Lang.strings.dissolveToPaint, !isDisolvingToBg);
      disToP.setToolTipText(Lang.strings.dissolveToPaintTip);
      frame.installKeyBindings(disToP, null);
      Font f = disToB.getFont().deriveFont(Font.ITALIC);
      disToB.setFont(f);
      disToP.setFont(f);
      ButtonGroup group = new ButtonGroup();
      group.add(disToB);
      group.add(disToP);
      ActionListener l = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Both buttons share this listener. Reading disToB covers a click on either one, since
            // the group keeps only one of them selected.
            toBackground = disToB.isSelected();
            applyAsync();
         }
      };
      disToB.addActionListener(l);
      disToP.addActionListener(l);
      JPanel centerP = new JPanel();
      centerP.add(disToB);
      centerP.add(disToP);

      JPanel active = new JPanel(new BorderLayout());
      active.add(p, BorderLayout.NORTH);
      active.add(centerP, BorderLayout.SOUTH);
      // The starting state is read from the controls, so apply works before any event fires.
      amount = bar.getValue();
      toBackground = disToB.isSelected();
      return active;
   }

   @Override
   final void apply() {
      PntOperable op = canvas.getActiveOperable();
      BufferedImage dest = op.getImage();
      int w = op.getImageWidth();
      int h = op.getImageHeight();
      // The slider value is turned into a fraction of 200: 50 gives 0.25, and dissolve then
      // receives 1 - 0.25 = 0.75.
      float thresh = (float) (amount / 200);
      int[] originalPixels = colorTool.getPixels(false);
      if (thresh == 0) {
         dest.setRGB(0, 0, w, h, originalPixels, 0, w);
         colorTool.refreshCanvas(true, true);
         colorTool.setUndoEnabled(false);
         return;
      }

      BufferedImage source = ImUtils.createArgb(w, h); // prepares a back-up for operating on
      source.setRGB(0, 0, w, h, colorTool.getPixels(false), 0, w);

      // This is computed from source before dest is dissolved. For a semi-transparent layer,
      // source's alpha is merged back at the end.
      boolean hasTransparency = op != canvas && ImUtils.hasSemiTransparency(source);
      ImFs.dissolve(1.0f - thresh, source, dest);

      // There are three outcomes. A layer other than the canvas dissolving to background keeps its
      // dissolved pixels with nothing behind them. The canvas dissolving to background gets the
      // frame's background paint filled behind. Any target dissolving to paint gets the canvas's
      // current paint filled behind.
      if (op != canvas && toBackground) {
         // operables dissolved to background get no fill
      } else if (toBackground)
         ImUtils.fillBehind(dest, frame.backgroundPaint.paint);
      else
         ImUtils.fillBehind(dest, canvas.paint.paint);

      if (hasTransparency)
         ImUtils.mergeAlpha(dest, source);
      colorTool.refreshCanvas(true, true);
   }
}
