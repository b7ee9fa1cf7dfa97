/*
 * Pairs a bare checkbox with an icon label inside one panel, placed side by side or with the
 * checkbox above the icon, and exposes the checkbox state and enablement.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A checkbox with icon
 */
final class ChkBoxAndIcon {

	/*
	 * PRIVATE TYPES AND FIELDS
	 */

	private final JCheckBox	cBoxJcb;
	private final JLabel	iconJl;
	private final JPanel	pJp;

	/*
	 * PACKAGE-PRIVATE METHODS
	 */

	ChkBoxAndIcon(
			final String iconName, final String tooltip,
			final boolean isHorizontal) {

		// The same tooltip goes on the label, the checkbox and the panel, so hovering over any
		// part of the control shows it.
		this.iconJl = new JLabel(UIUtils.loadIcon(iconName));
		this.iconJl.setToolTipText(tooltip);

		this.cBoxJcb = new JCheckBox();
		this.cBoxJcb.setToolTipText(tooltip);

		this.pJp = new JPanel();
		this.pJp.setToolTipText(tooltip);
		// Horizontal puts the checkbox left of the icon. Otherwise the checkbox sits left-aligned
		// in a top row and the icon takes the centre below it.
		if (isHorizontal) {
			this.pJp.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			this.pJp.add(cBoxJcb);
			this.pJp.add(iconJl);
		}
		else {
			this.pJp.setLayout(new java.awt.BorderLayout(0, 0));
			final JPanel topPanel = new JPanel(
					new FlowLayout(FlowLayout.LEFT, 0, 0));
			topPanel.add(cBoxJcb);
			this.pJp.add(topPanel, java.awt.BorderLayout.NORTH);
			this.pJp.add(iconJl, java.awt.BorderLayout.CENTER);
		}
	}

	/**
	 * Enables or disables the checkbox and the icon together; the panel itself is left as it is.
	 */
	final void setEnabled(final boolean isEnabled) {
		cBoxJcb.setEnabled(isEnabled);
		iconJl.setEnabled(isEnabled);
	}

	final void setChecked(final boolean isChecked) {
		cBoxJcb.setSelected(isChecked);
	}

	final boolean isChecked() {
		return cBoxJcb.isSelected();
	}

	final JPanel getPanel() {
		return pJp;
	}

	final JCheckBox getCheckBox() {
		return cBoxJcb;
	}
}
