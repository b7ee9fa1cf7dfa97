/*
 * Offers line widths as a combo box whose items are the Integers 0 to 24, with one selected by
 * default. Each list cell is drawn by a single reused label that shows a bar as tall as the width
 * it stands for, beside its text.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class LnThickCmbo extends AbstractHlCmbo
{
	LnThickCmbo(HFrm frame)
	{
		super(frame);
		// Runs after the super constructor; index 15 holds Integer 15, which the renderer displays
		// as 16 pix.
		setSelectedIndex(getDefaultIndex());
	}
	
	// COMPONENT FACTORY METHODS
	
	@Override
	final String getDefaultToolTip()
	{
		return "Line width in pixels";
	}
	
	@Override
	final String getLabelText()
	{
		return "Width: ";
	}
	
	@Override
	final int getMaxRowCount()
	{
		return 10;
	}
	
	final int getDefaultIndex()
	{
		return 15;
	}
	
	@Override
	final ListCellRenderer getRenderer()
	{
		// The preferred height of 25 + 2 = 27 px fits the tallest bar, item 24, drawn 25 px high.
		return new _LineThicknessComboRenderer(25);
	}
	
	@Override
	final Object[] getItems()
	{
		Object[] out = new Object[25];
		for (int i = 0; i < out.length; i++)
		{
			// Values are zero-based; the renderer adds one, so the displayed widths run from 1 to
			// 25.
			out[i] = new Integer(i);
		}
		return out;
	}
	
	private class _LineThicknessComboRenderer extends JLabel implements ListCellRenderer
	{
		private _LineThicknessComboRenderer(int maxThicknessPx)
		{
			super();
			setOpaque(true);
			setHorizontalAlignment(JLabel.LEFT);
			setVerticalAlignment(CENTER);
			setPreferredSize(new Dimension(70, maxThicknessPx + 2));
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			int wid;
			wid = ((Integer)value).intValue();
			// For example, item 0 becomes a 1 px bar labelled "1 pix".
			wid++;
			
			Color bg;
			Color fg;
			if (isSelected)
			{
				bg = list.getSelectionBackground();
				fg = list.getSelectionForeground();
			}
			else
			{
				bg = list.getBackground();
				fg = list.getForeground();
			}
			
			Color pcol;
			pcol = Cols.adjustBrightness(fg, -30, 0);
			setBackground(bg);
			setForeground(pcol);
			
			BufferedImage im;
			Graphics2D g2d;
			// A fresh 30 px wide image is built on every call, with the bar filling all of it.
			im = ImUtils.createArgb(30, wid);
			g2d = im.createGraphics();
			g2d.setColor(pcol);
			g2d.fillRect(0, 0, 30, wid);
			g2d.dispose();
			setIcon(new ImageIcon(im));
			
			setText(wid + " pix");
			
			setFont(list.getFont());
			
			// The same label instance serves every cell, so each call must reset all of its state.
			return this;
		}
	}
}
