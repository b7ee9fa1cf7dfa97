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
	private String filterMode;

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
		PFileManager.putString("col_eff_colf", filterMode);
	}

	@Override
	final JPanel createPanel() {
		// Any stored value other than "B" selects the multiply button; "G" is the default.
		final String colFilterPref = PFileManager.getString("col_eff_colf", "G");
		// The field is set before any button is pressed, so apply works even if no radio
		// button is clicked.
		filterMode = colFilterPref;
		final ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				filterMode = e.getActionCommand();
			}
		};
		final JRadioButton multiplyButton = new JRadioButton(Lang.strings.colourFilterMultiply), screenButton = new JRadioButton(Lang.strings.colourFilterScreen);
		multiplyButton.setActionCommand("G");
		screenButton.setActionCommand("B");
		multiplyButton.setToolTipText(Lang.toHtml(Lang.strings.colourFilterMultiplyTip));
		screenButton.setToolTipText(Lang.toHtml(Lang.strings.colourFilterScreenTip));
		final ButtonGroup group = new ButtonGroup();
		final JPanel panel = new JPanel(new GridLayout(2, 1, 0, 0));
		// Exactly one button starts selected, so a saved value that is unknown falls back to
		// multiply.
		screenButton.setSelected("B".equals(colFilterPref));
		multiplyButton.setSelected(!screenButton.isSelected());
		group.add(multiplyButton);
		group.add(screenButton);
		frame.installKeyBindings(multiplyButton, null);
		frame.installKeyBindings(screenButton, null);
		multiplyButton.addActionListener(l);
		screenButton.addActionListener(l);
		panel.add(multiplyButton);
		panel.add(screenButton);
		return panel;
	}

	@Override
	final void apply() {
		final PntOperable paintable;
		final BufferedImage im = (paintable = canvas.getActiveOperable()).getImage();
		// Caches the current pixels so the change can be undone
		colorTool.getPixels(false);
		final int imX = paintable.getOverlayX(), imY = paintable.getOverlayY();
		final boolean multiply = "G".equals(filterMode), changed;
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
