/*
 * Edge-feather filter: createPanel builds a curve-and-width panel and two radio buttons around one
 * shared settings array. apply reads that array to feather the active operable's edges, either
 * toward the background or by blending with the canvas paint. saveSettings writes the same three
 * entries back under the keys createPanel reads. Both apply and saveSettings dereference settings,
 * so createPanel must run first.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.StyledDocument;

final class EdgeFthFilt extends Filt {
   /**
    * Index 0 holds the curve type, 1 the edge width and 2 the to-background flag. They start as
    * Integer, Integer and String, and index 2 may later hold a Boolean, so every reader goes
    * through toString.
    */
   private Object[] settings;

   EdgeFthFilt(ColEffTl tl) {
      super(tl);
   }

   @Override
   final String getTitle() {
      return Lang.strings.featherName;
   }

   @Override
   final String getLabel() {
      return Lang.strings.featherDesc;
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
   final void writeHelp(StyledDocument doc) {
      QG.write(doc, new Object[][]
          {
          {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, {" - Erase edges of image to background or blends image with selected paint."}, {"\n              By erasing to background, the image edges will appear to \"fade away\"."}, {"\n              By blending with the selected paint, you can colour the image edges."}, {"\n              Feathering width and transition curve can be chosen."},
      });
   }

   @Override
   final String getIconFile() {
      return "feather.gif";
   }

   @Override
   final void saveSettings() {
      Object[] settings = this.settings;
      // The curve and width keys include the class's simple name, so they are stored per class;
      // the background flag uses one fixed key.
      PFileManager.putString("col_eff_edge_curv_" + getClass().getSimpleName(), settings[0].toString());
      PFileManager.putString("col_eff_edge_dist_" + getClass().getSimpleName(), settings[1].toString());
      PFileManager.putString("col_eff_feath_to_bg", settings[2].toString());
   }

   @Override
   final JPanel createPanel() {
      int curveT = PFileManager.getInt("col_eff_edge_curv_" + getClass().getSimpleName(), 0, 0, 3);
      int edgeWidth = PFileManager.getInt("col_eff_edge_dist_" + getClass().getSimpleName(), 50, 1, 99999);
      boolean isFeatheringToBg = PFileManager.getBoolean("col_eff_feath_to_bg", false);
      settings = new Object[]{curveT, edgeWidth, "" + isFeatheringToBg};
      // The panel is given the same array object that apply and saveSettings read by index,
      // together with width limits 1 and 99999.
      CrvAndWthSelPanel contourCont = new CrvAndWthSelPanel(1, 99999, settings, frame);

      final JRadioButton disToC = new JRadioButton(Lang.strings.featherToBg, isFeatheringToBg);
      disToC.setToolTipText(Lang.strings.featherToBgTip);
      frame.installKeyBindings(disToC, null);
      final JRadioButton disToP = new JRadioButton(Lang.strings.featherToPaint, !isFeatheringToBg);
      disToP.setToolTipText(Lang.strings.featherToPaintTip);
      frame.installKeyBindings(disToP, null);
      Font f = disToC.getFont().deriveFont(Font.ITALIC);
      disToC.setFont(f);
      disToP.setFont(f);
      ButtonGroup group = new ButtonGroup();
      group.add(disToC);
      group.add(disToP);
      ActionListener l = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // This only updates index 2 and does not reapply, so the new choice takes effect on
            // the next apply.
            settings[2] = disToC.isSelected();
         }
      };
      disToC.addActionListener(l);
      disToP.addActionListener(l);
      JPanel typePanel = new JPanel(new BorderLayout());
      typePanel.add(disToP, BorderLayout.NORTH);
      typePanel.add(disToC, BorderLayout.CENTER);

      JPanel active = new JPanel();
      active.setLayout(new FlowLayout(FlowLayout.LEFT));
      active.add(contourCont);
      active.add(UIUtils.createSpacer(15, 1));
      active.add(typePanel);
      return active;
   }

   @Override
   final void apply() {
      PntOperable op = canvas.getActiveOperable();
      Object[] settings = this.settings;
      int curveT = Integer.parseInt(settings[0].toString());
      int edgeWidth = Integer.parseInt(settings[1].toString());
      // Parsing through toString accepts both the initial String "true"/"false" and the Boolean
      // the radio listener stores.
      boolean toImgBg = Boolean.parseBoolean(settings[2].toString());
      colorTool.getPixels(false);
      BufferedImage canvasCopy = null;

      // Background on the canvas erases toward the frame's background paint through
      // EraseToColorStrat. Background on any other operable uses featherEdges. Paint on any target
      // blends the canvas paint through the frame's compositor.
      if (toImgBg)
         if (op == canvas)
            canvasCopy = ImFs.featherEdgesWith(op.getImage(), op.getOverlayX(), op.getOverlayY(), edgeWidth, curveT, op == canvas, frame.backgroundPaint, new EraseToColorStrat());
         else
            canvasCopy = ImFs.featherEdges(op.getImage(), edgeWidth, curveT, op != canvas);
      else
         canvasCopy = ImFs.featherEdgesWith(op.getImage(), op.getOverlayX(), op.getOverlayY(), edgeWidth, curveT, op == canvas, canvas.paint, frame.compositor);
      // A null result leaves the image as it was. Otherwise skipNextReset is called before
      // replaceImage, and the canvas refreshes only if the replacement succeeds.
      if (canvasCopy != null) {
         colorTool.skipNextReset();
         if (op.replaceImage(canvasCopy))
            colorTool.refreshCanvas(true, false);
      }
   }
}
