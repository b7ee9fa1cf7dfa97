/*
 * Box blur filter driven by a strength bar from 0 to 50. Bar changes store the rounded value and
 * reapply asynchronously, and apply runs the jhlabs BoxBlurFilter with that value as both radii
 * over the tool's saved pixels.
 */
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
	/**
	 * Blur strength from the bar, 0 to 50; createPanel starts it at 0.
	 */
	private int radius;

	BlurFilt(ColEffTl tool) {
		super(tool);
	}

	@Override
	final String getTitle() {
		return Lang.strings.blur;
	}

	@Override
	final String getLabel() {
		return Lang.strings.blur;
	}

	@Override
	final boolean isPreviewable() {
		return true;
	}

	@Override
	final boolean isSelectionAware() {
		return false;
	}

	@Override
	final void writeHelp(StyledDocument doc) {
		Object[][] rows = new Object[][] { { "\n              " }, { this.getIcon() }, { "  " }, { this.getTitle(), "regular_und" }, { " - Blurs the image, with a choice of strength from 0 (none) to 50 (highest)." } };
		QG.write(doc, rows);
	}

	@Override
	final String getIconFile() {
		return "blur.gif";
	}

	@Override
	final JPanel createPanel() {
		final ColChannelBar bar;
		(bar = ColChannelBFactory.gradientStripsBar(200, 18, true, new Color[] { Color.darkGray, Color.lightGray, Color.darkGray }, new Color[] { Color.gray, Color.gray, Color.gray }, 0.0D, 50.0D, 0.0D, (byte) 1, 1.0D, null)).attachTo(this.frame);
		JLabel label = new JLabel("Strength: ");
		JPanel panel;
		(panel = new JPanel()).add(label);
		panel.add(bar.getPanel());
		this.radius = 0;
		bar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				Object source = evt.getSource();
				// Only changes made while the bar is not being dragged update radius and rerun the
				// filter.
				if (!(source instanceof ColChannelBar) || !((ColChannelBar) source).isDragging()) {
					BlurFilt.this.radius = bar.getRoundedValue();
					BlurFilt.this.applyAsync();
				}

			}
		}, true);
		this.setResetListener(new Filt.ResetFilterControlsListener() {
			public final void reset() {
				// Reset sets the bar to 0 only when it is not already there.
				if (bar.getValue() != 0.0D) {
					bar.setValue(0.0D);
				}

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
		int blurRadius = this.radius;
		int[] pixels = this.colorTool.getPixels(false);
		// Radius 0 writes the saved pixels back unchanged and turns undo off.
		if (blurRadius == 0) {
			target.setRGB(0, 0, width, height, pixels, 0, width);
			this.colorTool.refreshCanvas(true, true);
			this.colorTool.setUndoEnabled(false);
		} else {
			BufferedImage source = ImUtils.createArgb(width, height);
			source.setRGB(0, 0, width, height, pixels, 0, width);
			BufferedImage rendered = ImUtils.composeOverCanvas(operable, source, this.canvas);
			// When the operable is not the canvas and the source has partial transparency, the
			// original alpha is merged back after blurring.
			boolean restoreAlpha = operable != this.canvas && ImUtils.hasSemiTransparency(source);
			BoxBlurFilter filter;
			(filter = new BoxBlurFilter(blurRadius, blurRadius, 1)).filter(rendered, target);
			if (restoreAlpha) {
				ImUtils.mergeAlpha(target, source);
			}

			this.colorTool.refreshCanvas(true, true);
		}
	}
}
