package djbo.hlpt;

import com.jhlabs.image.BoxBlurFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class BlurFilt extends Filt {
	private int radius;

	BlurFilt(ColEffTl tool) {
		super(tool);
	}

	@Override
	final String getDisplayName() {
		return Lang.strings.blur;
	}

	@Override
	final String getTitle() {
		return Lang.strings.blur;
	}

	@Override
	final boolean hasSettings() {
		return true;
	}

	@Override
	final boolean autoApplies() {
		return false;
	}

	@Override
	final void writeHelp(StyledDocument doc) {
		Object[][] rows = new Object[][] { { "\n              " }, { this.getHelpIcon() }, { "  " }, { this.getDisplayName(), "regular_und" }, { " - Blurs the image, with a choice of strength from 0 (none) to 50 (highest)." } };
		QG.append(doc, rows);
	}

	@Override
	final String getIconFile() {
		return "blur.gif";
	}

	@Override
	final JPanel createPanel() {
		final ColChannelBar bar;
		(bar = ColChannelBFactory.createColoredBar(200, 18, true, new Color[] { Color.darkGray, Color.lightGray, Color.darkGray }, new Color[] { Color.gray, Color.gray, Color.gray }, 0.0D, 50.0D, 0.0D, (byte) 1, 1.0D, null)).attachTo(this.registry);
		JLabel label = new JLabel("Strength: ");
		JPanel panel;
		(panel = new JPanel()).add(label);
		panel.add(bar.getPanel());
		// Strength 0 means no blur, and apply then just restores the source.
		this.radius = 0;
		bar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				Object source = evt.getSource();
				// While the bar is being dragged, radius and preview are not updated; they update
				// when the drag ends.
				if (!(source instanceof ColChannelBar) || !((ColChannelBar) source).isDragging()) {
					BlurFilt.this.radius = bar.getRoundedValue();
					BlurFilt.this.refreshPreview();
				}

			}
		}, true);
		this.setResetListener(new Filt$ResetFilterControlsListener() {
			public final void reset() {
				if (bar.getValue() != 0.0D) {
					bar.setValue(0.0D);
				}

			}
		});
		return panel;
	}

	@Override
	final void apply() {
		PntOperable operable = this.canvas.getTarget();
		BufferedImage target = operable.getImage();
		int width = operable.getImageWidth();
		int height = operable.getImageHeight();
		int blurRadius = this.radius;
		int[] pixels = this.tool.getSourcePixels(false);
		// Radius 0 copies the source back and marks the tool unchanged, skipping the filter.
		if (blurRadius == 0) {
			target.setRGB(0, 0, width, height, pixels, 0, width);
			this.tool.finishApply(true, true);
			this.tool.setChanged(false);
		} else {
			BufferedImage source = ImUtils.createArgb(width, height);
			source.setRGB(0, 0, width, height, pixels, 0, width);
			BufferedImage rendered = ImUtils.renderWithCanvas(operable, source, this.canvas);
			boolean restoreAlpha = operable != this.canvas && ImUtils.hasSemiTransparency(source);
			BoxBlurFilter filter;
			(filter = new BoxBlurFilter(blurRadius, blurRadius, 1)).filter(rendered, target);
			if (restoreAlpha) {
				ImUtils.mergeAlpha(target, source);
			}

			this.tool.finishApply(true, true);
		}
	}
}
