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

/**
 * Channel mixer: red, green and blue are each replaced in part by a mix of the other two
 * channels. Every channel has a pair of bars from 0 to 255: the first sets the mix of the other
 * two channels, the second how much of that mix goes into the channel (0 leaves it as it is).
 */
final class ChMixFilt extends Filt {

	/**
	 * The six bar values in the order rr, rg, gr, gg, br, bg: mix and amount for red, then green,
	 * then blue, which is the order ImFs.mixChannels takes them in.
	 */
	private int[] mixValues;

	ChMixFilt(ColEffTl tool) {
		super(tool);
	}

	@Override
	final String getTitle() {
		return Lang.strings.channelMixTitle;
	}

	@Override
	final String getLabel() {
		return Lang.strings.channelMixLabel;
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
		QG.write(doc, new Object[][] { { "\n              " }, { getIcon() }, { "  " }, { getTitle(), "regular_und" }, { " - Mixes each of the red, green and blue colours with the other two." } });
	}

	@Override
	final String getIconFile() {
		return "channel_mix.gif";
	}

	@Override
	final JPanel createPanel() {
		// The mix bars run between the two other channels; the amount bars are painted by showMix.
		final ColChannelBar redRedCb = ColChannelBFactory.gradientBar(150, 18, true, Color.blue, Color.green, 0, 255, 0, (byte) 1, Color.black, Color.white, 1, null);
		final ColChannelBar redGreenCb = ColChannelBFactory.gradientBar(150, 18, true, Color.red, Color.blue, 0, 255, 0, (byte) 1, Color.black, Color.white, 1, null);
		final ColChannelBar greenRedCb = ColChannelBFactory.gradientBar(150, 18, true, Color.red, Color.blue, 0, 255, 0, (byte) 1, Color.black, Color.white, 1, null);
		final ColChannelBar greenGreenCb = ColChannelBFactory.gradientBar(150, 18, true, Color.green, Color.red, 0, 255, 0, (byte) 1, Color.black, Color.white, 1, null);
		final ColChannelBar blueRedCb = ColChannelBFactory.gradientBar(150, 18, true, Color.green, Color.red, 0, 255, 0, (byte) 1, Color.black, Color.white, 1, null);
		final ColChannelBar blueGreenCb = ColChannelBFactory.gradientBar(150, 18, true, Color.blue, Color.green, 0, 255, 0, (byte) 1, Color.black, Color.white, 1, null);
		// Each channel's pair sits at 2*i (mix bar) and 2*i+1 (amount bar), and the loop below
		// depends on that order.
		final ColChannelBar[] bars = { redRedCb, redGreenCb, greenRedCb, greenGreenCb, blueRedCb, blueGreenCb };
		final String[] names = { Lang.strings.red, Lang.strings.green, Lang.strings.blue };

		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(1, 1, 1, 1);
		// One row per channel: the label in column 0, the mix bar in column 1 and the amount bar
		// in column 2.
		for (int i = 0; i < 3; i++) {
			bars[2 * i].attachTo(frame);
			bars[2 * i + 1].attachTo(frame);
			c.gridy = i;
			c.gridx = 0;
			panel.add(new JLabel(names[i] + ": "), c);
			c.gridx = 1;
			panel.add(bars[2 * i].getPanel(), c);
			c.gridx = 2;
			panel.add(bars[2 * i + 1].getPanel(), c);
		}
		// The amount bars get their gradients here, before any bar has changed.
		showMix(redRedCb, redGreenCb, 'r');
		showMix(greenRedCb, greenGreenCb, 'g');
		showMix(blueRedCb, blueGreenCb, 'b');
		// Apply reads all six values, so the array exists before the listener can call it.
		mixValues = new int[6];

		// One listener shared by all six bars.
		final ChangeListener listener = new ChangeListener() {
			public void stateChanged(final ChangeEvent changeEvent) {
				final Object source = changeEvent.getSource();
				// Only the mix bar of each pair repaints its partner amount bar, with the channel
				// letter.
				if (source == redRedCb) {
					showMix(redRedCb, redGreenCb, 'r');
				}
				else if (source == greenRedCb) {
					showMix(greenRedCb, greenGreenCb, 'g');
				}
				else if (source == blueRedCb) {
					showMix(blueRedCb, blueGreenCb, 'b');
				}
				// Snapshots all six values only when the source is not a bar being dragged. The
				// array order is rr, rg, gr, gg, br, bg.
				if ((!(source instanceof ColChannelBar) || !((ColChannelBar) source).isDragging())) {
					mixValues = new int[] {
							redRedCb.getRoundedValue(), redGreenCb.getRoundedValue(), greenRedCb.getRoundedValue(),
							greenGreenCb.getRoundedValue(), blueRedCb.getRoundedValue(), blueGreenCb.getRoundedValue() };
					// Replaces the whole array before applying, so apply never sees a half-updated
					// set.
					applyAsync();
				}
			}
		};
		// The listener goes on only after the panel and the first showMix calls are done, so
		// building the panel triggers no apply through it.
		for (ColChannelBar bar : bars) {
			bar.setChangeListener(listener, true);
		}

		// Sets all six mix bars back to 0.
		setResetListener(new ResetFilterControlsListener() {
			/**
			 * Only bars that are not already at 0 are set.
			 */
			public final void reset() {
				for (ColChannelBar bar : bars) {
					if (bar.getValue() != 0.0D) {
						bar.setValue(0.0D);
					}
				}
				// Runs after every bar is at 0, once for each of the channels 'r', 'g' and 'b'.
				showMix(redRedCb, redGreenCb, 'r');
				showMix(greenRedCb, greenGreenCb, 'g');
				showMix(blueRedCb, blueGreenCb, 'b');
			}
		});
		return panel;
	}

	/**
	 * Paints the amount bar of a channel from the channel's own colour to the colour that its mix
	 * bar gives: at mix 0 all of the first other channel, at 255 all of the second.
	 */
	private static void showMix(ColChannelBar mixBar, ColChannelBar amountBar, char channel) {
		// For red, v = 0 gives (0, 0, 255) and v = 255 gives (0, 255, 0); v = 128 gives (0, 128,
		// 127). The three other-channel colours always add up to 255.
		final int v = mixBar.getRoundedValue();
		if (channel == 'r') {
			amountBar.setData(new Color[] { Color.red, new Color(0, v, 255 - v) });
		}
		else if (channel == 'g') {
			amountBar.setData(new Color[] { Color.green, new Color(255 - v, 0, v) });
		}
		else {
			amountBar.setData(new Color[] { Color.blue, new Color(v, 255 - v, 0) });
		}
	}

	@Override
	final void apply() {
		// The reference is read once, so one apply uses a single set of six values even if the
		// listener replaces the array meanwhile.
		final int[] mix = mixValues;
		final PntOperable op = canvas.getActiveOperable();
		final int w = op.getImageWidth(), h = op.getImageHeight();
		// The mix reads a fresh copy of the cached pixels and writes into the operable's image.
		final BufferedImage source = ImUtils.createArgb(w, h);
		source.setRGB(0, 0, w, h, colorTool.getPixels(false), 0, w);
		ImFs.mixChannels(mix[0], mix[1], mix[2], mix[3], mix[4], mix[5], source, op.getImage());
		// The canvas is refreshed only after the whole image is mixed.
		colorTool.refreshCanvas(true, true);
	}
}
