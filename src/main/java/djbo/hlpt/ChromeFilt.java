/*
 * Applies a raised metallic chrome effect to the active operable's image. createPanel builds four
 * bars for amount, exposure, height and softness and keeps scaled copies of their values in
 * fields. A shared change listener and the reset listener refresh those fields, and the change
 * listener ends in applyAsync. apply copies the current pixels into a new ARGB image and passes
 * it, with the operable's image and the four fields, to ImFs.applyChrome. It then refreshes the
 * canvas.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class ChromeFilt extends Filt {
	/**
	 * The fields are scaled from the bars. amount is the rounded value / 100 (50 gives 0.5), and
	 * exposure is the unrounded value / 100 (300 gives 3.0). height is the rounded value / 100
	 * (100 gives 1.0), and softness is the rounded value / 10 (50 gives 5.0).
	 */
	private float	amount;
	private float	exposure;
	private float	height;
	private float	softness;

	ChromeFilt(final ColEffTl tool) {
		super(tool);
	}

	@Override
	final String getTitle() {
		return Lang.strings.chromeTitle;
	}

	@Override
	final String getLabel() {
		return Lang.strings.chromeLabel;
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
	final void writeHelp(final StyledDocument doc) {
		QG.write(doc, new Object[][] {
				{ "\n              " },
				{ getIcon() },
				{ "  " },
				{ getTitle() , "regular_und" },
				{ " - Raised metallic chrome image effect." },
				{ "\n\n" , "small" },
				{ "              " },
				{ "Amount" , "regular_und" },
				{ " is used to set how dark the chrome metal appears." },
				{ "\n\n" , "small" },
				{ "              " },
				{ "Exposure" , "regular_und" },
				{ " is used to set the light exposure." },
				{ "\n\n" , "small" },
				{ "              " },
				{ "Height" , "regular_und" },
				{ " is used to set the raised height of the effect." },
				{ "\n\n" , "small" },
				{ "              " },
				{ "Softness" , "regular_und" },
				{ " is used to soften the edges." }
		});
	}

	@Override
	final String getIconFile() {
		return "chrome.gif";
	}

	@Override
	final JPanel createPanel() {
		final ColChannelBar amountCb = ColChannelBFactory.gradientBar(
				270, 18, true,
				Color.WHITE.darker(), Color.BLACK.brighter(), 0.0, 100.0, 50.0, (
						byte) 1,
				Color.BLACK, Color.CYAN, 1.0, null);
		amountCb.setToolTip("Darkness of the metal");
		amountCb.attachTo(frame);
		final JLabel amountLbl = new JLabel(Lang.strings.amount + ": ");

		final ColChannelBar exposureCb = ColChannelBFactory.greyBar(
				270, 18, true, 0.0, 1000.0, 300.0, (byte) 1, 1.0,
				null);
		exposureCb.setToolTip("Light exposure");
		exposureCb.attachTo(frame);
		final JLabel exposureLbl = new JLabel(Lang.strings.exposure + ": ");

		final ColChannelBar heightCb = ColChannelBFactory.triangleBar(270, 18, true,
				Color.LIGHT_GRAY, Color.DARK_GRAY, 0.0, 500.0,
				100.0, (
						byte) 1,
				1.0, null);
		heightCb.setToolTip("Raised height");
		heightCb.attachTo(frame);
		final JLabel heightLbl = new JLabel(Lang.strings.heightLabel + ": ");

		final ColChannelBar softnessCb = ColChannelBFactory.triangleBar(270, 18, true,
				Color.LIGHT_GRAY, Color.DARK_GRAY, 0.0,
				300.0, 50.0, (
						byte) 1,
				1.0, null);
		softnessCb.attachTo(frame);
		final JLabel softnessLbl = new JLabel(Lang.strings.softness + ": ");

		final JPanel p = new JPanel(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints gridCons;
		(gridCons = new java.awt.GridBagConstraints()).fill =
				java.awt.GridBagConstraints.HORIZONTAL;
		gridCons.anchor = java.awt.GridBagConstraints.WEST;
		gridCons.insets = new java.awt.Insets(1, 1, 1, 1);
		gridCons.gridx = 0;
		gridCons.gridy = 0;
		p.add(amountLbl, gridCons);
		gridCons.gridx = 1;
		p.add(amountCb.getPanel(), gridCons);
		gridCons.gridx = 0;
		gridCons.gridy = 1;
		p.add(exposureLbl, gridCons);
		gridCons.gridx = 1;
		p.add(exposureCb.getPanel(), gridCons);
		gridCons.gridx = 0;
		gridCons.gridy = 2;
		p.add(heightLbl, gridCons);
		gridCons.gridx = 1;
		p.add(heightCb.getPanel(), gridCons);
		gridCons.gridx = 0;
		gridCons.gridy = 3;
		p.add(softnessLbl, gridCons);
		gridCons.gridx = 1;
		p.add(softnessCb.getPanel(), gridCons);

		// The fields are seeded from the bars' initial values, so apply works before any change.
		this.amount = (float) (amountCb.getRoundedValue() / 100.0d);
		this.exposure = (float) (exposureCb.getValue() / 100.0d);
		this.height = (float) (heightCb.getRoundedValue() / 100.0d);
		this.softness = (float) (softnessCb.getRoundedValue() / 10.0d);

		final ChangeListener listener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent event) {
				final Object source;
				// The fields are recomputed unless the event comes from a bar that is still being
				// dragged, so a drag triggers one pass on release. Events from any other source
				// always recompute.
				if (!((source = event.getSource()) instanceof ColChannelBar) ||
						!((ColChannelBar) source).isDragging()) {
					amount = (float) (amountCb.getRoundedValue() / 100.0d);
					exposure = (float) (exposureCb.getValue() / 100.0d);
					height = (float) (heightCb.getRoundedValue() / 100.0d);
					softness = (float) (softnessCb.getRoundedValue() / 10.0d);
					applyAsync();
				}
			}
		};
		amountCb.setChangeListener(listener, true);
		exposureCb.setChangeListener(listener, true);
		heightCb.setChangeListener(listener, true);
		softnessCb.setChangeListener(listener, true);

		this.setResetListener(new Filt.ResetFilterControlsListener() {
			@Override
			public final void reset() {
				// Each bar is set only where it differs from its default. The fields are then
				// recomputed here directly, so they hold the defaults even if no bar changed.
				if (amountCb.getValue() != 50) {
					amountCb.setValue(50);
				}
				if (exposureCb.getValue() != 300) {
					exposureCb.setValue(300);
				}
				if (heightCb.getValue() != 100) {
					heightCb.setValue(100);
				}
				if (softnessCb.getValue() != 50) {
					softnessCb.setValue(50);
				}
				amount = (float) (amountCb.getRoundedValue() / 100.0d);
				exposure = (float) (exposureCb.getValue() / 100.0d);
				height = (float) (heightCb.getRoundedValue() / 100.0d);
				softness = (float) (softnessCb.getRoundedValue() / 10.0d);
			}
		});

		return p;
	}

	@Override
	final void apply() {
		final PntOperable operable = canvas.getActiveOperable();
		final int width;
		final int height;
		final BufferedImage img = ImUtils.createArgb(
				(width = operable.getImageWidth()),
				(height = operable.getImageHeight()));
		final int[] pixels;
		// The pixel copy is written row by row with the image width as stride, so getPixels is
		// expected to return width * height values.
		img.setRGB(0, 0, width, height,
				(pixels = colorTool.getPixels(false)), 0, width);
		// this.height is needed because the local height holds the image height and hides the
		// field.
		ImFs.applyChrome(img, operable.getImage(), amount, exposure, this.height,
				softness);
		// The masked clean-up runs only when the operable is a separate object, not the
		// canvas itself.
		if (operable != canvas) {
			ImUtils.clearMaskedPixels(operable.getImage(), pixels);
		}
		// The canvas is refreshed after every run, with no check for whether any pixel changed.
		colorTool.refreshCanvas(true, true);
	}
}
