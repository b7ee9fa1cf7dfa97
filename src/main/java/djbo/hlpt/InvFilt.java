/*
 * Inverts the chosen colour channels, and optionally the alpha, of the active operable's pixels by
 * XOR with a mask. createPanel loads the four flags from saved preferences and builds check boxes
 * that write their states back into the fields; saveSettings stores the fields under the same
 * keys. apply turns the flags into one mask, stops with a message when no channel is chosen, then
 * XORs the operable's image and refreshes the canvas through the colour tool. The fields start
 * false, so apply before createPanel finds an empty mask.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class InvFilt extends Filt {

  private boolean invertRed;
  private boolean invertGreen;
  private boolean invertBlue;
  private boolean invertAlpha;


  InvFilt(ColEffTl colorTl) {
    super(colorTl);
  }


  @Override
  final String getTitle() {
    return Lang.strings.invertTitle;
  }


  @Override
  final String getLabel() {
    return Lang.strings.invertLabel;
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

    QG.write(doc, new Object[][] {
        { "\n              " },         { getIcon(), },               { "  " }, { getTitle(), "regular_und" }, { " - Inverts red, green and / or blue colours in the image.  If all three colours are selected," },
        { "\n              then inverting gives the photographic \"negative\" of the image." },
        { "\n              It is also possible to invert the transparency of all pixels using this filter." }
    });
  }


  @Override
  final String getIconFile() {
    return "invert.gif";
  }


  @Override
  final void saveSettings() {

    PFileManager.putBoolean("col_eff_inv_r", invertRed);
    PFileManager.putBoolean("col_eff_inv_g", invertGreen);
    PFileManager.putBoolean("col_eff_inv_b", invertBlue);
    PFileManager.putBoolean("col_eff_inv_a", invertAlpha);
  }


  @Override
  final JPanel createPanel() {

    // Red, green and blue default to on and alpha to off, so a first use gives the photographic
    // negative and leaves transparency alone.
    invertRed = PFileManager.getBoolean("col_eff_inv_r", true);
    invertGreen = PFileManager.getBoolean("col_eff_inv_g", true);
    invertBlue = PFileManager.getBoolean("col_eff_inv_b", true);
    invertAlpha = PFileManager.getBoolean("col_eff_inv_a", false);

    // Check boxes for red, green, blue and transparency
    final JCheckBox redBox = new JCheckBox(Lang.strings.red);
    final JCheckBox greenBox = new JCheckBox(Lang.strings.green);
    final JCheckBox blueBox = new JCheckBox(Lang.strings.blue);
    final JCheckBox alphaBox = new JCheckBox(Lang.strings.transparency);

    redBox.setForeground(Color.red);
    greenBox.setForeground(Color.green.darker().darker());
    blueBox.setForeground(Color.blue);

    redBox.setSelected(invertRed);
    greenBox.setSelected(invertGreen);
    blueBox.setSelected(invertBlue);
    alphaBox.setSelected(invertAlpha);

    redBox.setToolTipText(Lang.strings.invertRedTip);
    greenBox.setToolTipText(Lang.strings.invertGreenTip);
    blueBox.setToolTipText(Lang.strings.invertBlueTip);
    alphaBox.setToolTipText(Lang.strings.invertAlphaTip);

    // One listener serves all four boxes and re-reads every box, so the fields match the panel
    // whichever box was clicked.
    ActionListener actionListener1 = new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        invertRed = redBox.isSelected();
        invertGreen = greenBox.isSelected();
        invertBlue = blueBox.isSelected();
        invertAlpha = alphaBox.isSelected();
      }
    };

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));

    JCheckBox[] boxes = new JCheckBox[] { redBox, greenBox, blueBox, alphaBox };

    for (int i = 0; i < boxes.length; i++) {
      JCheckBox box = boxes[i];
      box.addActionListener(actionListener1);
      frame.installKeyBindings(box, null);
      panel.add(box);
    }

    return panel;
  }


  @Override
  final void apply() {

    PntOperable operable = canvas.getActiveOperable();

    BufferedImage sel = operable.getImage();

    // Each flag adds one byte of the ARGB int: 16711680 is 0x00FF0000 (red), 65280 is 0x0000FF00
    // (green) and 255 is 0x000000FF (blue). XOR with 0xFF turns a channel value c into 255 - c.
    // For example, with all three colours on, 0xFF102030 becomes 0xFFEFDFCF and its alpha is
    // untouched.
    int xorMask = 0;

    if (invertRed)
      xorMask |= 16711680;

    if (invertGreen)
      xorMask |= 65280;

    if (invertBlue)
      xorMask |= 255;

    // With the alpha byte in the mask, an opaque pixel (alpha 0xFF) becomes fully transparent and
    // a transparent one becomes opaque; alpha 0x40 becomes 0xBF.
    if (invertAlpha)
      xorMask |= 0xFF000000;

    // Forgot to set channel?
    if (xorMask == 0) {
      JOptionPane.showMessageDialog(frame, Lang.strings.invertNoChannel, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    colorTool.getPixels(false);
    ImFs.xorWhereOperable(sel, null, xorMask, operable);

    colorTool.refreshCanvas(true, true);
  }
}
