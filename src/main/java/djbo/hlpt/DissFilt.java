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
   final String getName() {
      return Lang.current.dissolveName;
   }

   @Override
   final String getDescription() {
      return Lang.current.dissolveDesc;
   }

   @Override
   final boolean isPreviewable() {
      return true;
   }

   @Override
   final boolean needsSource() {
      return false;
   }

   @Override
   final void writeHelp(StyledDocument doc) {
      DocumentWriter.write(doc, new Object[][]
          {
          {"\n              "}, {helpIcon()}, {"  "}, {getName(), "regular_und"}, {" - Dissolves image pixels into the background or using the selected paint."},
      });
   }

   @Override
   final String getIconName() {
      return "dissolve.gif";
   }

   @Override
   final void saveSettings() {
      PFileManager.setBoolean("col_eff_diss_to_bg", toBackground);
   }

   @Override
   final JPanel createControls() {
      // Bar runs 0 to 200 starting at 0, so the dialog opens with no dissolve.
      final ColChannelBar bar = ColChannelBFactory.create(200, 18, true, Color.lightGray, Color.darkGray, 0, 200, 0, (byte) 1, 1, null);
      bar.attachTo(frame);
      JPanel p = new JPanel(new BorderLayout());
      p.add(new JLabel(" " + Lang.current.dissolveBarLabel + ":  "), BorderLayout.WEST);
      p.add(bar.getPanel(), BorderLayout.EAST);
      bar.setChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            if (!((ColChannelBar) evt.getSource()).isDragging()) {
               amount = bar.getValue();
               updatePreview();
            }
         }
      }, true);

      addResetListener(new Filt$ResetFilterControlsListener() {
         public final void resetControls() {
            bar.setValue(0);
            amount = 0;
            updatePreview();
         }
      });

      boolean isDisolvingToBg = PFileManager.getBoolean("col_eff_diss_to_bg", true);
      final JRadioButton disToB = new JRadioButton(Lang.current.dissolveToBg + "    ", isDisolvingToBg);
      disToB.setToolTipText(Lang.current.dissolveToBgTip);
      frame.registerTip(disToB, null);
      final JRadioButton disToP = new JRadioButton(Lang.current.dissolveToPaint, !isDisolvingToBg);
      disToP.setToolTipText(Lang.current.dissolveToPaintTip);
      frame.registerTip(disToP, null);
      Font f = disToB.getFont().deriveFont(Font.ITALIC);
      disToB.setFont(f);
      disToP.setFont(f);
      ButtonGroup group = new ButtonGroup();
      group.add(disToB);
      group.add(disToP);
      ActionListener l = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            toBackground = disToB.isSelected();
            updatePreview();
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
      // Fields are read after the controls are built, so apply sees the bar and persisted radio
      // state before any event.
      amount = bar.getValue();
      toBackground = disToB.isSelected();
      return active;
   }

   @Override
   final void apply() {
      PntOperable op = canvas.getActiveOperable();
      BufferedImage dest = op.getImage();
      int w = op.getWidth();
      int h = op.getHeight();
      // Maps slider 0 to 200 onto 0 to 1; dissolve gets the keep fraction, so 50 keeps 0.75.
      float thresh = (float) (amount / 200);
      int[] originalPixels = tool.getPixels(false);
      if (thresh == 0) {
         dest.setRGB(0, 0, w, h, originalPixels, 0, w);
         tool.refreshCanvas(true, true);
         tool.setUndoEnabled(false);
         return;
      }

      BufferedImage source = ImUtils.createArgb(w, h); // prepares a back-up for operating on
      source.setRGB(0, 0, w, h, tool.getPixels(false), 0, w);

      boolean hasTransparency = op != canvas && ImUtils.hasSemiTransparency(source);
      ImFs.dissolve(1.0f - thresh, source, dest);

      // Background fill is skipped for non-canvas operables, which leaves their dissolved pixels
      // empty rather than painted.
      if (op != canvas && toBackground) {
         // operables dissolved to background get no fill
      } else if (toBackground)
         ImUtils.fillBackground(dest, frame.backgroundPaint.value);
      else
         ImUtils.fillBackground(dest, canvas.selectedPaint.value);

      if (hasTransparency)
         ImUtils.mergeAlpha(dest, source);
      tool.refreshCanvas(true, true);
   }
}
