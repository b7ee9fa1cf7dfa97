/*
 * Shifts the cyan, magenta and yellow balance of the active operable's image by adjusting its red,
 * green and blue channels. createPanel builds three bars from -100 to 100 and a relative-scaling
 * checkbox. Their listeners store a snapshot of the settings in savedValues and then call
 * applyAsync. apply reads only that snapshot, so createPanel must run before apply or
 * saveSettings. Relative mode multiplies each channel by an exponential factor, and absolute mode
 * subtracts a fixed offset; results are clamped to 0..255, alpha is kept, and the canvas is
 * refreshed only when some pixel actually changed.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class CMYFilt extends Filt {
	/**
	 * Snapshot holding cyan, magenta and yellow as rounded Integer values at indices 0 to 2 and
	 * the relative-scaling flag as a Boolean at index 3. It is replaced whole rather than edited,
	 * so a reader holding the old array still sees one consistent set.
	 */
	private Object[]	savedValues;

	CMYFilt(final ColEffTl colorTool) {
		super(colorTool);
	}

	@Override
	final String getTitle() {
		return Lang.strings.cmyTitle;
	}

	@Override
	final String getLabel() {
		return Lang.strings.cmyLabel;
	}

	@Override
	final String getIconFile() {
		return "cmy_filter.gif";
	}

	@Override
	final void writeHelp(final StyledDocument doc) {
		QG.write(doc, new Object[][] {
				{ "\n              " },
				{ getIcon() },
				{ "  " },
				{ getTitle() , "regular_und" },
				{ " - Changes the amount of " },
				{ "Cyan" , "regular_und" },
				{ ", " },
				{ "Magenta" , "regular_und" },
				{ " and " },
				{ "Yellow" , "regular_und" },
				{ " in the image." } });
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
	final void saveSettings() {
		// Only the scaling flag is persisted here; the channel amounts are not stored. savedValues
		// is first assigned in createPanel, so this needs createPanel to have run.
		PFileManager.putString(
				"col_eff_cmy_scaled", savedValues[3].toString());
	}

	@Override
	final JPanel createPanel() {
		final ColChannelBar cyanCb = ColChannelBFactory.gradientBar(
				200, 18, true,
				Color.WHITE, Color.CYAN, -100.0, 100.0, 0.0, (byte) 1,
				Color.WHITE, Color.CYAN, 1.0, null);
		cyanCb.attachTo(frame);
		final JLabel cyanLbl = new JLabel(Lang.strings.cyan + ": ");

		final ColChannelBar magentaCb = ColChannelBFactory.gradientBar(
				200, 18, true,
				Color.WHITE, Color.MAGENTA, -100.0, 100.0, 0.0, (byte) 1,
				Color.WHITE, Color.MAGENTA, 1.0, null);
		magentaCb.attachTo(frame);
		final JLabel magentaLbl = new JLabel(Lang.strings.magenta + ": ");

		final ColChannelBar yellowCb = ColChannelBFactory.gradientBar(
				200, 18, true,
				Color.WHITE, Color.YELLOW, -100.0, 100.0, 0.0, (byte) 1,
				Color.WHITE, Color.YELLOW, 1.0, null);
		yellowCb.attachTo(frame);
		final JLabel yellowLbl = new JLabel(Lang.strings.yellow + ": ");

		final JPanel channelsPnl = new JPanel(new GridBagLayout());
		GridBagConstraints gridCons;
		(gridCons = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
		gridCons.anchor = GridBagConstraints.WEST;
		gridCons.insets = new Insets(1, 1, 1, 1);
		gridCons.gridx = 0;
		gridCons.gridy = 0;
		channelsPnl.add(cyanLbl, gridCons);
		gridCons.gridx = 1;
		channelsPnl.add(cyanCb.getPanel(), gridCons);
		gridCons.gridx = 0;
		gridCons.gridy = 1;
		channelsPnl.add(magentaLbl, gridCons);
		gridCons.gridx = 1;
		channelsPnl.add(magentaCb.getPanel(), gridCons);
		gridCons.gridx = 0;
		gridCons.gridy = 2;
		channelsPnl.add(yellowLbl, gridCons);
		gridCons.gridx = 1;
		channelsPnl.add(yellowCb.getPanel(), gridCons);

		final JCheckBox scaledCBox;
		(scaledCBox = new JCheckBox(
				Lang.strings.relativeScaling)).setSelected(
						PFileManager.getBoolean("col_eff_cmy_scaled", false));
		scaledCBox.setToolTipText("Use relative scaling?");
		this.frame.installKeyBindings(scaledCBox, null);

		final JPanel p;
		(p = new JPanel(new FlowLayout(FlowLayout.LEFT))).add(channelsPnl);
		p.add(UIUtils.createSpacer(2, 1));
		p.add(scaledCBox);
		p.add(UIUtils.createSpacer(2, 1));

		// Initial snapshot, so apply and saveSettings have values before any control is touched.
		savedValues = new Object[] { cyanCb.getRoundedValue(),
				magentaCb.getRoundedValue(), yellowCb.getRoundedValue(),
				scaledCBox.isSelected() };

		class Listener implements ChangeListener {
			@Override
			public void stateChanged(final ChangeEvent event) {
				final boolean isDragging;
				{
					final Object source;
					// An event from a bar that is still being dragged is skipped, so the image is
					// recomputed once on release rather than for every intermediate value. Events
					// from other sources, such as the checkbox, always pass.
					isDragging = (source = event.getSource()) instanceof ColChannelBar
							&&
							((ColChannelBar) source).isDragging();
				}
				if (!isDragging) {
					savedValues = new Object[] { cyanCb.getRoundedValue(),
							magentaCb.getRoundedValue(),
							yellowCb.getRoundedValue(), scaledCBox.isSelected() };
					applyAsync();
				}
			}
		}
		final Listener listener = new Listener();
		cyanCb.setChangeListener(listener, true);
		magentaCb.setChangeListener(listener, true);
		yellowCb.setChangeListener(listener, true);

		scaledCBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent event) {
				// With all three amounts at 0, both modes leave every pixel as it is (factor
				// exp(0) = 1, offset 0). Toggling the mode then only records the new flag and does
				// not reprocess the image.
				if (cyanCb.getRoundedValue() == 0 &&
						magentaCb.getRoundedValue() == 0 &&
						yellowCb.getRoundedValue() == 0) {
					savedValues = new Object[] { cyanCb.getRoundedValue(),
							magentaCb.getRoundedValue(),
							yellowCb.getRoundedValue(),
							scaledCBox.isSelected() };
					return;
				}
				// Otherwise the toggle goes through the bar listener; its source is the checkbox,
				// so it never counts as dragging.
				listener.stateChanged(new ChangeEvent(event.getSource()));
			}
		});

		this.setResetListener(new Filt.ResetFilterControlsListener() {
			@Override
			public final void reset() {
				// Only the three amounts go back to 0; the relative-scaling checkbox keeps its
				// state.
				if (cyanCb.getValue() != 0) {
					cyanCb.setValue(0);
				}
				if (magentaCb.getValue() != 0) {
					magentaCb.setValue(0);
				}
				if (yellowCb.getValue() != 0) {
					yellowCb.setValue(0);
				}
			}
		});

		return p;
	}

	@Override
	final void apply() {
		// The snapshot is read once, so the whole pass uses one set of values even if a listener
		// swaps in a new array meanwhile.
		final Object[] values = savedValues;
		boolean noChange = true;
		final PntOperable operable;
		final BufferedImage mask;
		final int width;
		{
			final int height;
			width = (mask = (operable = canvas.getActiveOperable()).getImage()).
					getWidth();
			height = mask.getHeight();
			final int channel1 = ((Integer) values[0]).intValue();
			final int channel2 = ((Integer) values[1]).intValue();
			final int channel3 = ((Integer) values[2]).intValue();
			// The pixels array is indexed as row * width + column with the width of the operable's
			// image, so it is expected to match that image's size.
			final int[] pixels = colorTool.getPixels(false);

			if ((Boolean) values[3]) {
				final float cyanScale;
				{
					// Each factor is exp(-amount / divisor). Amount 0 gives 1. Amount 50 gives
					// about 0.447, so red 200 becomes 89. Amount -100 gives about 5.0, so red 60
					// becomes 300 and is clamped to 255.
					final float[] scales = new float[] { -channel1, -channel2, -channel3 };
					final float divisor = 62.13349F;
					for (int i = 0; i < 3; i++) {
						scales[i] /= divisor;
						scales[i] = (float) Math.exp(scales[i]);
					}
					cyanScale = scales[0];
					final float magentaScale = scales[1];
					final float yellowScale = scales[2];
					for (int i = 0; i < height; i++) {
						final int scanOff = i * width;
						for (int j = 0; j < width; j++) {
							final int pixel;
							// Pixels outside the operable area are left as they already are in the
							// operable image.
							if (operable.isInside(j, i)) {
								// The alpha byte is carried over unchanged; only the three colour
								// bytes are rewritten.
								final int alpha = (pixel = pixels[j + scanOff]) &
										0xFF000000;
								final int red = pixel >> 16 & 0xFF;
								final int green = pixel >> 8 & 0xFF;
								final int oldBlue = pixel & 0xFF;
								final int newRed = Math.round(
										(float) red * cyanScale);
								final int newGreen = Math.round(
										(float) green * magentaScale);
								final int newBlue = Math.round(
										(float) oldBlue * yellowScale);
								int pixel2 = alpha;
								final int bitShift = 16;
								final int red2;
								red2 = pixel2 | (
										newRed < 0 ? 0 : newRed <= 255
										? newRed : 255) << bitShift;
								int pixel3 = red2;
								final int bitShift2 = 8;
								final int green2;
								green2 = pixel3 | (
										newGreen < 0 ? 0 : newGreen <= 255
										? newGreen : 255) << bitShift2;
								pixel3 = green2 | (
										newBlue < 0 ? 0 : newBlue <= 255 ? newBlue
												: 255) << 0;
								// noChange flips once a written pixel differs from what the image
								// already held, and that decides whether the canvas is refreshed
								// at the end.
								if (noChange && pixel3 != mask.getRGB(j, i)) {
									noChange = false;
								}
								mask.setRGB(j, i, pixel3);
							}
						}
					}
				}
			}
			else {
				// Absolute mode turns the amount into an offset on the 0..255 scale. Amount 50
				// gives round(127.5) = 128, so red 200 becomes 72. Amount -100 gives -255, so any
				// red ends at 255 after clamping.
				final int channel1_1 = Math.round(
						(float) channel1 * 1 / 100 * 255);
				final int channel2_1 = Math.round(
						(float) channel2 * 1 / 100 * 255);
				final int channel3_1 = Math.round(
						(float) channel3 * 1 / 100 * 255);
				for (int i = 0; i < height; i++) {
					final int scanOff = i * width;
					for (int j = 0; j < width; j++) {
						final int pixel;
						if (operable.isInside(j, i)) {
							final int alpha = (pixel = pixels[j + scanOff]) &
									0xFF000000;
							final int red = pixel >> 16 & 0xFF;
							final int green = pixel >> 8 & 0xFF;
							final int blue = pixel & 0xFF;
							int pixel2 = alpha;
							final int red2 = red - channel1_1;
							final int bitShift = 16;
							final int red3;
							red3 = pixel2 | (
									red2 < 0 ? 0 : red2 <= 255 ? red2 : 255) << bitShift;
							int pixel3 = red3;
							final int bitShift2 = 8;
							final int green2 = green - channel2_1;
							final int green3;
							green3 = pixel3 | (
									green2 < 0 ? 0 : green2 <= 255 ? green2 : 255) << bitShift2;
							pixel3 = green3 | (blue - channel3_1 < 0 ? 0 : blue - channel3_1 <= 255
								? blue - channel3_1
										: 255) << 0;
							if (noChange && pixel3 != mask.getRGB(j, i)) {
								noChange = false;
							}
							mask.setRGB(j, i, pixel3);
						}
					}
				}
			}
		}
		// The refresh is skipped when no pixel changed, for example when all three amounts are 0.
		if (!noChange) {
			colorTool.refreshCanvas(true, true);
		}
	}
}
