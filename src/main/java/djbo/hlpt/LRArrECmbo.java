package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Uneditable combo box of two arrows, the first pointing right and the second pointing left. It
 * sits between a row's left and right bars and marks which of them is the start.
 */
final class LRArrECmbo {
	private final JComboBox cmbo;

	/**
	 * registerKeys passes the keys typed in the combo on to the frame, as the other combos do.
	 */
	LRArrECmbo(final HFrm frame, final boolean registerKeys) {
		// Index 0 is the right arrow and index 1 the left. isFirstSelected and setSelectedIndex
		// rely on this order.
		cmbo = new JComboBox(new Object[] { createArrowIcon(true), createArrowIcon(false) });
		UIUtils.setSmallFont(cmbo);
		if (registerKeys) {
			frame.registerComponent("UneditableJComboBox", cmbo);
		}
	}

	final void addItemListener(final ItemListener l) {
		cmbo.addItemListener(l);
	}

	final JComponent getComponent() {
		return cmbo;
	}

	/**
	 * True while the right pointing arrow, the first entry, is selected.
	 */
	final boolean isFirstSelected() {
		// This is also false when nothing is selected, since the index is then -1.
		return cmbo.getSelectedIndex() == 0;
	}

	final void setSelectedIndex(final int i) {
		cmbo.setSelectedIndex(i);
	}

	/**
	 * A 24 by 12 arrow, drawn as a line with a filled head at its right or left end.
	 */
	private static ImageIcon createArrowIcon(final boolean right) {
		final BufferedImage icon = ImUtils.createArgb(24, 12);
		final Graphics2D g2D = icon.createGraphics();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setColor(Color.black);
		g2D.setStroke(new BasicStroke(2.0f));
		final GeneralPath head = new GeneralPath();
		if (right) {
			// The line ends under the head, whose base is at x 15. The left arrow mirrors this,
			// with each x becoming 23 - x, so 16 becomes 7.
			g2D.drawLine(2, 6, 16, 6);
			head.moveTo(23f, 6f);
			head.lineTo(15f, 1f);
			head.lineTo(15f, 11f);
		} else {
			g2D.drawLine(7, 6, 21, 6);
			head.moveTo(0f, 6f);
			head.lineTo(8f, 1f);
			head.lineTo(8f, 11f);
		}
		head.closePath();
		g2D.fill(head);
		g2D.dispose();
		return new ImageIcon(icon);
	}
}
