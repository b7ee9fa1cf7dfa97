/*
 * Builds an uneditable Swing combo box, optionally preceded by a label, inside its own flow-layout
 * panel, left-aligned by default. Subclasses supply the items, renderer, row limit, label text and
 * default tooltip through abstract methods that the constructor calls while building. Because Java
 * runs this constructor before subclass field initializers, those methods must not rely on
 * subclass fields. Callers then use the panel and the final wrapper methods.
 */
package djbo.hlpt;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Base class for an uneditable combo box with an optional label, placed in
 * its own panel.
 * 
 */
abstract class AbstractHlCmbo {
	/**
	 * Used only when the constructor receives a null tooltip.
	 */
	abstract String getDefaultToolTip();

	/**
	 * Returning null gives a panel holding the combo box alone.
	 */
	abstract String getLabelText();

	abstract int getMaxRowCount();

	abstract javax.swing.ListCellRenderer getRenderer();

	abstract Object[] getItems();

	private JComboBox cmbo;
	private JLabel lbl;
	private javax.swing.JPanel pnl;

	final void setToolTip(final String s) {
		cmbo.setToolTipText(s);
	}

	final void setSelectedIndex(final int i) {
		cmbo.setSelectedIndex(i);
	}

	final int getSelectedIndex() {
		return cmbo.getSelectedIndex();
	}

	final void addItemListener(final java.awt.event.ItemListener l) {
		cmbo.addItemListener(l);
	}

	final javax.swing.JPanel getPanel() {
		return pnl;
	}

	final void setVisible(final boolean val) {
		cmbo.setVisible(val);
		if (lbl != null) {
			lbl.setVisible(val);
		}
		pnl.setVisible(val);
	}

	final javax.swing.JComboBox getCombo() {
		return cmbo;
	}

	AbstractHlCmbo(final HFrm frame) {
		// Defaults to a horizontal gap of 2 pixels and no tooltip override.
		this(frame, 2, null);
	}

	AbstractHlCmbo(final HFrm frame, final int hGap) {
		this(frame, hGap, null);
	}

	AbstractHlCmbo(final HFrm frame, final String tooltip) {
		this(frame, 2, tooltip);
	}

	AbstractHlCmbo(final HFrm frame, final int hGap, final String tooltip) {
		this(frame, hGap, FlowLayout.LEFT, tooltip);
	}

	/**
	 * Every other constructor ends here; align is a FlowLayout constant, hGap the horizontal gap,
	 * and the vertical gap is zero.
	 */
	AbstractHlCmbo(final HFrm frame, final int hGap, final int align,
			final String tooltip) {
		cmbo = new JComboBox(getItems());
		UIUtils.setSmallFont(cmbo);
		cmbo.setRenderer(getRenderer());
		cmbo.setMaximumRowCount(getMaxRowCount());
		frame.registerComponent("UneditableJComboBox", cmbo);
		final String labelStr = getLabelText();
		if (labelStr != null) {
			lbl = new JLabel(labelStr);
		}
		pnl = new javax.swing.JPanel(
				new FlowLayout(align, hGap, 0));
		if (lbl != null) {
			pnl.add(lbl);
		}
		pnl.add(cmbo);
		if (tooltip == null) {
			cmbo.setToolTipText(getDefaultToolTip());
		} else {
			cmbo.setToolTipText(tooltip);
		}
	}
}
