package djbo.hlpt;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.StyledDocument;

final class ColFilt extends Filt {
	/** "G" selects the multiply filter, "B" the screen filter */
	private String colourChannel;

	ColFilt(ColEffTl tool) {
		super(tool);
	}

	@Override
	final String getTitle() {
		return Lang.strings.colourFilter;
	}

	@Override
	final String getLabel() {
		return Lang.strings.colourFilterDesc;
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
		QG.write(doc, new Object[][] { { "\n              " }, { getIcon() }, { "  " }, { getTitle(), "regular_und" }, { " - Image light filtering using the currently selected colour / paint." }
		});
	}

	@Override
	final String getIconFile() {
		return "colour_filter.gif";
	}

	@Override
	final void saveSettings() {
		// Stores the action command, "G" or "B", so createPanel can restore the choice.
		PFileManager.putString("col_eff_colf", colourChannel);
	}

	@Override
	final JPanel createPanel() {
		// Any stored value other than "B" selects the multiply button; "G" is the default.
		final String colFilterPref = PFileManager.getString("col_eff_colf", "G");
		// The field is set before any button is pressed, so apply works even if no radio
		// button is clicked.
		colourChannel = colFilterPref;
		final ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				colourChannel = e.getActionCommand();
			}
		};
		final JRadioButton colorButton = new JRadioButton(Lang.strings.colourFilterMultiply), colourButton = new JRadioButton(Lang.strings.colourFilterScreen);
		colorButton.setActionCommand("G");
		colourButton.setActionCommand("B");
		colorButton.setToolTipText(Lang.toHtml(Lang.strings.colourFilterMultiplyTip));
		colourButton.setToolTipText(Lang.toHtml(Lang.strings.colourFilterScreenTip));
		final ButtonGroup group = new ButtonGroup();
		final JPanel panel = new JPanel(new GridLayout(2, 1, 0, 0));
		// Exactly one button starts selected, so a saved value that is unknown falls back to
		// multiply.
		colourButton.setSelected("B".equals(colFilterPref));
		colorButton.setSelected(!colourButton.isSelected());
		group.add(colorButton);
		group.add(colourButton);
		frame.installKeyBindings(colorButton, null);
		frame.installKeyBindings(colourButton, null);
		colorButton.addActionListener(l);
		colourButton.addActionListener(l);
		panel.add(colorButton);
		panel.add(colourButton);
		return panel;
	}

	@Override
	final void apply() {
		final PntOperable paintable;
		final BufferedImage im = (paintable = canvas.getActiveOperable()).getImage();
		// Caches the current pixels so the change can be undone
		colorTool.getPixels(false);
		final int imX = paintable.getOverlayX(), imY = paintable.getOverlayY();
		final boolean multiply = "G".equals(colourChannel), changed;
		// Apply the filter to the region or the entire image:
		final boolean inRegion = paintable != canvas;
		if (multiply) {
			changed = ImFs.multiplyPaint(im, imX, imY, canvas.paint, inRegion);
		} else {
			changed = ImFs.screenPaint(im, imX, imY, canvas.paint, inRegion);
		}
		// The canvas is refreshed and Undo enabled only if some pixel actually changed.
		if (changed) {
			colorTool.refreshCanvas(true, true);
		}
	}
}
