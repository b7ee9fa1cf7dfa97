/*
 * Turns the active image into a three-colour toned image. createPanel loads the highlight, midtone
 * and shadow colours from stored settings and builds a button for each that opens a colour
 * chooser. apply runs the jhlabs TritoneFilter with those colours and restores the alpha taken
 * from the tool's cached pixels. saveSettings writes the colours back under the same keys. The
 * three colour fields stay 0 until createPanel has run, so apply and saveSettings depend on it
 * being called first.
 */
package djbo.hlpt;

import com.jhlabs.image.TritoneFilter;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/** Tritone filter. */
final class TriTnFilt extends Filt
{
  /** Constructor. */
  TriTnFilt(final ColEffTl tl)
  {
    super(tl);
  }
  
  
  @Override
  final String getTitle()
    { return Lang.strings.tritoneName; }

  
  @Override
  final String getLabel()
    { return Lang.strings.tritoneDescription; }
  
  
  @Override
  final boolean isPreviewable()
    { return true; }


  @Override
  final boolean isSelectionAware()
    { return true; }
  
  
  @Override
  final void writeHelp(final StyledDocument sDoc)
  {
    // Each inner array is one piece of the help text or the icon, with an optional second entry
    // that names a style such as "regular_und".
    QG.write(sDoc, new Object[][] {
      {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"},
      {" - Convert image to a three colour toned image."},
      
      {"\n              You choose the three colours for bright, medium and dark pixels ( "},
      {Lang.strings.highlights, "regular_und"}, {" ,"},{Lang.strings.midtones, "regular_und"},
      {" and "},{Lang.strings.shadows, "regular_und"},{" )"},
    });      
  }

  
  @Override
  final String getIconFile()
    { return "tritone_filter.gif"; }
  
  
  @Override
  final void saveSettings()
  {
    // Keys must match those read in createPanel, or saved colours are never read back.
    PFileManager.putInt("col_eff_tritone_high", highColor);
    PFileManager.putInt("col_eff_tritone_mid", midColor);
    PFileManager.putInt("col_eff_tritone_low", shadowColor);
  }
  
  
  /** The high, mid and shadow colors as RGB values. */
  private int highColor;
  /**
   * All three hold packed ARGB ints from Color.getRGB, so the defaults carry alpha 255; for
   * example, (176, 220, 255) becomes 0xFFB0DCFF.
   */
  private int midColor;
  private int shadowColor;

  
  @Override
  final JPanel createPanel()
  {
    // The defaults are used only when no value was stored under the key: light blue for
    // highlights, mid blue for midtones and dark blue for shadows.
    highColor = PFileManager.getInt("col_eff_tritone_high",
                                   (new Color(176, 220, 255)).getRGB());
    midColor = PFileManager.getInt("col_eff_tritone_mid",
                                  (new Color(38, 151, 243)).getRGB());
    shadowColor = PFileManager.getInt("col_eff_tritone_low",
                                   (new Color(0, 58, 106)).getRGB());
    
    final JLabel highL = new JLabel(Lang.strings.highlights+": ");
    final JButton highCol = new JButton(createColorIcon(highColor));
    // showDialog returns null when the chooser is cancelled, so the colour and icon are kept. The
    // listener itself starts no apply, so a new colour is used on the next apply call.
    highCol.addActionListener(new ActionListener()
    {
      public final void actionPerformed(final ActionEvent e)
      {
        final Color col;
        if ((col = JColorChooser.showDialog
                     (frame, Lang.strings.highlights, new Color(highColor))) != null)
        {
          highColor = col.getRGB();
          highCol.setIcon(createColorIcon(highColor));
        }
      }
    });
    
    final JLabel midL = new JLabel(Lang.strings.midtones+": ");
    final JButton midCol = new JButton(createColorIcon(midColor));
    midCol.addActionListener(new ActionListener()
    {
      public final void actionPerformed(final ActionEvent e)
      {
        final Color col;
        if ((col = JColorChooser.showDialog
                     (frame, Lang.strings.midtones, new Color(midColor))) != null)
        {
          midColor = col.getRGB();
          midCol.setIcon(createColorIcon(midColor));
        }
      }
    });
    
    final JLabel shadowL = new JLabel(Lang.strings.shadows+": ");
    final JButton shadowCol = new JButton(createColorIcon(shadowColor));
    shadowCol.addActionListener(new ActionListener()
    {
      public final void actionPerformed(final ActionEvent e)
      {
        final Color col;
        if ((col = JColorChooser.showDialog
                     (frame, Lang.strings.shadows, new Color(shadowColor))) != null)
        {
          shadowColor = col.getRGB();
          shadowCol.setIcon(createColorIcon(shadowColor));
        }
      }
    });
    
    final JPanel cPanel = new JPanel(new GridBagLayout());
    final GridBagConstraints gbc = new GridBagConstraints();
    // One constraints object is reused for every cell, because GridBagLayout copies the
    // constraints when a component is added, so later changes don't move earlier components.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(1, 1, 1, 1);
    
    // Three rows, one each for highlights, midtones and shadows, with the label in column 0 and
    // its colour button in column 1.
    gbc.gridx = 0; gbc.gridy = 0;
    cPanel.add(highL, gbc);
    gbc.gridx = 1;
    cPanel.add(highCol, gbc);
    
    gbc.gridx = 0; gbc.gridy = 1;
    cPanel.add(midL, gbc);
    gbc.gridx = 1;
    cPanel.add(midCol, gbc);
    
    gbc.gridx = 0; gbc.gridy = 2;
    cPanel.add(shadowL, gbc);
    gbc.gridx = 1;
    cPanel.add(shadowCol, gbc);
    
    return cPanel;
  }
  
  
  /** Simply returns an icon of the specified color. */
  private static ImageIcon createColorIcon(final int color)
    { return new ImageIcon(ImUtils.createFilled(150, 16, 1, new Color(color))); }
  
  
  @Override
  final void apply()
  {
    final PntOperable pntOp = canvas.getActiveOperable();
    final int w = pntOp.getImageWidth();
    final int h = pntOp.getImageHeight();
    final BufferedImage tmpIm = ImUtils.createArgb(w, h);
    // The cached pixels are copied first so the original alpha can be put back after the filter.
    tmpIm.setRGB(0, 0, w, h, colorTool.getPixels(false), 0, w);
    
    // A fresh filter is configured from the current fields on every call, so a colour picked since
    // the last apply takes effect.
    final TritoneFilter tritoneF = new TritoneFilter();
    tritoneF.setHighColor(highColor);
    tritoneF.setMidColor(midColor);
    tritoneF.setShadowColor(shadowColor);
    // Source and destination are the same image, so the operable's pixels are overwritten in
    // place.
    tritoneF.filter(pntOp.getImage(), pntOp.getImage());
    ImUtils.mergeAlpha(pntOp.getImage(), tmpIm);
    
    colorTool.refreshCanvas(true, true);
  }
}
