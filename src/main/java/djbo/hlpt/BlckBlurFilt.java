/*
 * Block blur filter: a spinner sets the block size, and apply runs the tool's saved pixels through
 * the jhlabs BlockFilter into the active operable's image.
 */
package djbo.hlpt;

import com.jhlabs.image.BlockFilter;

import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class BlckBlurFilt extends Filt {
	/**
	 * Block width in pixels; createPanel sets it to 5, and the spinner model keeps it between 2
	 * and 999.
	 */
	private int blockSize;

	BlckBlurFilt(ColEffTl tool) {
		super(tool);
	}

	@Override
	final String getTitle() {
		return Lang.strings.blockBlur;
	}

	@Override
	final String getLabel() {
		return Lang.strings.blockBlur;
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
		Object[][] rows = new Object[][] { { "\n              " }, { this.getIcon() }, { "  " }, { this.getTitle(), "regular_und" }, { " - Block blur the image, with a choice of pixel square width." } };
		QG.write(doc, rows);
	}

	@Override
	final String getIconFile() {
		return "block_blur.gif";
	}

	@Override
	final JPanel createPanel() {
		this.blockSize = 5;
		// Model bounds are 2 to 999 in steps of 1; the listener parses the spinner value's text
		// into blockSize.
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(this.blockSize, 2, 999, 1));
		UIUtils.setSpinnerColumns(spinner, 4);
		spinner.setToolTipText(Lang.format(Lang.strings.valueRangeTip, "2", "999"));
		this.frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(spinner));
		JPanel panel;
		(panel = new JPanel()).add(spinner);
		panel.add(new JLabel(Lang.strings.pixels));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				String value = spinner.getValue().toString();
				BlckBlurFilt.this.blockSize = Integer.parseInt(value);
			}
		});
		return panel;
	}

	@Override
	final void apply() {
		PntOperable operable = this.canvas.getActiveOperable();
		BufferedImage target = operable.getImage();
		int width = operable.getImageWidth();
		int height = operable.getImageHeight();
		int size = this.blockSize;
		int[] pixels = this.colorTool.getPixels(false);
		// Below 2, the saved pixels are written back unchanged and undo is turned off.
		if (size < 2) {
			target.setRGB(0, 0, width, height, pixels, 0, width);
			this.colorTool.refreshCanvas(true, true);
			this.colorTool.setUndoEnabled(false);
		} else {
			// The pixels are copied into a new ARGB image, which is composed with the canvas; that
			// result is then filtered into target.
			BufferedImage source = ImUtils.createArgb(width, height);
			source.setRGB(0, 0, width, height, pixels, 0, width);
			BufferedImage rendered = ImUtils.composeOverCanvas(operable, source, this.canvas);
			// When the operable is not the canvas itself and the source has partial transparency,
			// the original alpha is merged back after filtering.
			boolean restoreAlpha = operable != this.canvas && ImUtils.hasSemiTransparency(source);
			BlockFilter filter;
			(filter = new BlockFilter()).setBlockSize(size);
			filter.filter(rendered, target);
			if (restoreAlpha) {
				ImUtils.mergeAlpha(target, source);
			}

			this.colorTool.refreshCanvas(true, true);
		}
	}
}
