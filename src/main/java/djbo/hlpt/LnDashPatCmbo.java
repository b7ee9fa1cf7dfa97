/*
 * A combo box that lists the patterns in LnDec.dashPatterns by index and draws each entry as a
 * 100-pixel sample line in that pattern; getSelectedDashPattern maps the chosen index back to its
 * array.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class LnDashPatCmbo extends AbstractHlCmbo {
	LnDashPatCmbo(HFrm frame) {
		super(frame);
	}

	@Override
	final String getDefaultToolTip() {
		return Lang.strings.dashPatternTitle;
	}

	@Override
	final String getLabelText() {
		return Lang.strings.dashPatternLabel + ": ";
	}

	@Override
	final ListCellRenderer getRenderer() {
		return new _LineDashPatternComboRenderer();
	}

	@Override
	final Object[] getItems() {
		// Items are boxed indices rather than the arrays themselves, so the renderer and
		// getSelectedDashPattern both look patterns up in LnDec.dashPatterns.
		Object[] items = new Object[LnDec.dashPatterns.length];
		for (int idx = 0; idx < items.length; ++idx) {
			items[idx] = new Integer(idx);
		}
		return items;
	}

	@Override
	final int getMaxRowCount() {
		return LnDec.dashPatterns.length;
	}

	/**
	 * Requires a selected item; an index of -1 would make the array lookup throw.
	 */
	final float[] getSelectedDashPattern() {
		return LnDec.dashPatterns[this.getCombo().getSelectedIndex()];
	}

	/**
	 * Returns the same array when pattern is null or scale is 1, and a new array otherwise. For
	 * example, {4, 2} at scale 2.5 gives {10, 5}; dividing by 1 leaves ratio equal to scale.
	 */
	static float[] scaleDashPattern(float[] pattern, float scale) {
		float[] scaledPattern = pattern;
		if (pattern != null && 1.0F != scale) {
			float ratio = scale / 1.0F;
			scaledPattern = new float[pattern.length];
			for (int idx = 0; idx < pattern.length; ++idx) {
				scaledPattern[idx] = pattern[idx] * ratio;
			}
		}
		return scaledPattern;
	}

	private class _LineDashPatternComboRenderer extends JLabel implements ListCellRenderer {
		private _LineDashPatternComboRenderer() {
			this.setOpaque(true);
			this.setHorizontalAlignment(JLabel.LEFT);
			this.setVerticalAlignment(JLabel.CENTER);
			this.setPreferredSize(new Dimension(100, 16));
		}

		/**
		 * Builds a fresh 1-pixel-high image on every call. It is first cleared to transparent so
		 * the cell background shows through, then a 1-wide line with the pattern at phase 0 is
		 * drawn across its 100 pixels, matching the preferred width.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			int patternIndex = ((Integer) value).intValue();
			Color background;
			Color foreground;
			if (isSelected) {
				background = list.getSelectionBackground();
				foreground = list.getSelectionForeground();
			}
			else {
				background = list.getBackground();
				foreground = list.getForeground();
			}
			// The label text and the sample line both use the list foreground passed through
			// Cols.adjustBrightness with -128, rather than the foreground itself.
			Color contrastingColor = Cols.adjustBrightness(foreground, -128, 0);
			this.setBackground(background);
			this.setForeground(contrastingColor);
			BufferedImage image = ImUtils.createArgb(100, 1);
			Graphics2D g2d = image.createGraphics();
			g2d.setColor(ImUtils.TRANSPARENT);
			g2d.fillRect(0, 0, 100, 1);
			g2d.setColor(contrastingColor);
			g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, LnDec.dashPatterns[patternIndex], 0));
			g2d.drawLine(0, 0, 100, 0);
			g2d.dispose();
			this.setIcon(new ImageIcon(image));
			return this;
		}
	}
}
