/*
 * Offers two transparency modes, atop and over, in a combo box. The items are the boxed indices 0
 * and 1. The renderer draws each one with a localized name and an icon from createModeIcon, and
 * getCompositeStrategy maps the selected index to a compositing strategy object.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** This is the JComboBox for different transparency modes. */
final class TrnsMdCmbo extends AbstractHlCmbo
{
  /** Constructor. */
  TrnsMdCmbo(final HFrm frm)
  {
    super(frm, 2, 0, null);
  }
  
  
  @Override
  final String getDefaultToolTip()
  {
    return Lang.toHtml(Lang.strings.transModeInfo+"<br>"+
                   "1. "+Lang.format(Lang.strings.transModeAtopInfo, "<b>"+Lang.plain(Lang.strings.transModeAtop)+"</b>")+"<br>"+
                   "2. "+Lang.format(Lang.strings.transModeOverInfo, "<b>"+Lang.plain(Lang.strings.transModeOver)+"</b>"));                 
  }

  
  @Override
  final String getLabelText() 
    { return null; }

  
  @Override
  final int getMaxRowCount()
    { return 5; }

  
  @Override
  final ListCellRenderer getRenderer()
    { return new _TransModeComboRenderer(); }

  
  @Override
  final Object[] getItems()
  {
    final Object[] mdCmboList = new Object[2];
    // The renderer casts each item back to Integer and uses it as the mode number, so the item
    // list and the renderer must agree on 0 for atop and 1 for over.
    for (int i = 0; i < mdCmboList.length; i++) {mdCmboList[i] = new Integer(i);} 
    return mdCmboList;
  }
  
  
  /** Returns the compositing strategy for the selected transparency mode. */
  final AlpCompStrat getCompositeStrategy()
  {
    final int selMd = getSelectedIndex();
    // Index 1 gives the over strategy; index 0 and any other index give atop.
    if (selMd == 1) { return new SrcOverStrat(); } 
    return new SrcAtopStrat();
  }
  
  
  /** Returns an icon for the given transparency mode. */
  static ImageIcon createModeIcon(final int trMode)
  {
    // The icon is 36 by 25 pixels and shows a blue disc on the left overlapped by a red disc on
    // the right, composited the way the mode does it.
    final BufferedImage icon2 = ImUtils.createArgb(36, 25);
    final Graphics2D g2 = icon2.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
    
    g2.setColor(ImUtils.TRANSPARENT);
    g2.fillRect(0,0,36,25);
    // In atop mode a thin red outline of the right disc is drawn, then the left disc's area is
    // erased, so the outline marks the part of the red disc that SrcAtop will hide.
    if (trMode == 0) 
    {
      g2.setColor(new Color(255, 0, 0, 200));
      g2.setStroke(new BasicStroke(0.5f));
      g2.drawOval(12 , 1, 22, 22);
      g2.setComposite(AlphaComposite.Clear);
      g2.fillOval(1, 1, 23, 23);
    }
    
    // Src replaces the pixels together with their alpha, giving a blue disc that fades from alpha
    // 230 at the top to 25 at the bottom.
    g2.setComposite(AlphaComposite.Src);
    g2.setPaint(new GradientPaint(0, 0, new Color(0, 0, 255, 230), 
                                  0, 25, new Color(0, 0, 255, 25)));
    g2.fillOval(1, 1, 23, 23);
    
    // SrcAtop keeps red only where the blue disc already has alpha, so only the overlap turns red.
    // SrcOver paints the whole red disc over the blue one. Any other mode replaces the pixels
    // outright.
    if      (trMode == 0) { g2.setComposite(AlphaComposite.SrcAtop); }
    else if (trMode == 1) { g2.setComposite(AlphaComposite.SrcOver); }
    else                  { g2.setComposite(AlphaComposite.Src); }
    
    g2.setPaint(new GradientPaint(0, 0, new Color(255, 0, 0, 230),
                                  0, 25, new Color(255, 0, 0, 25)));
    g2.fillOval(12, 1, 23, 23);
    
    g2.dispose();
    return new ImageIcon(icon2);
  }

  
  /**
   * A single label is reused for every cell, so each call resets the colours, icon, text and font.
   */
  private class _TransModeComboRenderer extends JLabel implements ListCellRenderer
  {
    private _TransModeComboRenderer()
    {
      setOpaque(true);
      setHorizontalAlignment(LEFT);
      setVerticalAlignment(CENTER);
      // Height 25 matches the icon height.
      setPreferredSize(new Dimension(66,25));
    }
    
    
    public final Component getListCellRendererComponent(final JList list,
      final Object value, final int index, final boolean isSelected,
      final boolean cellHasFocus)
    {
      final int selectedIndex = ((Integer)value).intValue();
      if (isSelected)
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }

      final String symbol;
      // Only 0 and 1 come from getItems; any other value is shown as "new" with an icon drawn
      // using plain Src.
      if (selectedIndex == 0)      { symbol = Lang.strings.transModeAtop; }
      else if (selectedIndex == 1) { symbol = Lang.strings.transModeOver; }
      else                         { symbol = "new"; }
      
      setIcon(TrnsMdCmbo.createModeIcon(selectedIndex));
      setText(symbol);
      setFont(list.getFont());
      return this;
    }
  }
}
