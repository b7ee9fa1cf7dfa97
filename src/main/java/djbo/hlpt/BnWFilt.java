/*
 * Black-and-white threshold filter. A grey bar from -383 to 383 sets an offset, and apply shifts
 * it to a level from 0 to 766. ImFs.brightenPixels then uses that level with the tool's saved
 * pixels to rewrite the active operable's image.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class BnWFilt extends Filt {
	/**
	 * Bar offset, 0 by default; apply adds 383 to it.
	 */
	private int threshold;

	BnWFilt(ColEffTl tool) {
		super(tool);
	}

	@Override
	final String getTitle() {
		return Lang.strings.blackAndWhite;
	}

	@Override
	final String getLabel() {
		return Lang.strings.blackAndWhiteTitle;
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
		Object[][] rows = new Object[][] { { "\n              " }, { this.getIcon() }, { "  " }, { this.getTitle(), "regular_und" }, { " - Turns a colour image into a black and white image." } };
		QG.write(doc, rows);
	}

	@Override
	final String getIconFile() {
		return "bnw_filter.gif";
	}

	@Override
	final JPanel createPanel() {
		final ColChannelBar bar;
		(bar = ColChannelBFactory.greyBar(270, 18, true, -383.0D, 383.0D, 0.0D, (byte) 1, 1.0D, null)).setToolTip("Black to white threshold:  (" + bar.getMinInt() + " all black, 0 normal, +" + bar.getMaxInt() + " all white)");
		bar.attachTo(this.frame);
		this.threshold = 0;
		JPanel panel;
		(panel = new JPanel(new BorderLayout())).add(new JLabel(" " + Lang.strings.threshold + ":"), "North");
		panel.add(bar.getPanel(), "South");
		// A one-element array lets the anonymous listeners share a flag. It is true once the
		// filter has been applied from this panel since the last reset.
		final boolean[] changed = new boolean[] { false };
		bar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				Object source = evt.getSource();
				if (!(source instanceof ColChannelBar) || !((ColChannelBar) source).isDragging()) {
					BnWFilt.this.threshold = bar.getRoundedValue();
					BnWFilt.this.applyAsync();
					changed[0] = true;
				}

			}
		}, true);
		// Before any change, pressing Enter in the text field while it shows 0 still applies the
		// filter once, so an unchanged 0 can be applied explicitly.
		bar.getTextField2().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				if (!changed[0]) {
					KeyStroke keyStroke = KeyStroke.getKeyStroke(evt.getKeyCode(), evt.getModifiers());
					if (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(keyStroke) && bar.getTextField2() != null && "0".equals(bar.getTextField2().getText())) {
						BnWFilt.this.threshold = 0;
						BnWFilt.this.applyAsync();
						changed[0] = true;
					}

				}
			}
		});
		// Reset runs if the bar moved or the flag is set, and returns the bar, the flag and
		// threshold to 0.
		this.setResetListener(new Filt.ResetFilterControlsListener() {
			public final void reset() {
				if (bar.getValue() != 0.0D || changed[0]) {
					bar.setValue(0.0D);
					changed[0] = false;
					BnWFilt.this.threshold = 0;
				}

			}
		});
		return panel;
	}

	@Override
	final void apply() {
		PntOperable operable = this.canvas.getActiveOperable();
		// For example, a threshold of -100 gives level 283, and the bar's full range maps to 0 to
		// 766.
		int level = this.threshold + 383;
		// refreshCanvas runs only when brightenPixels reports a change.
		if (ImFs.brightenPixels(operable.getImage(), this.colorTool.getPixels(false), level)) {
			this.colorTool.refreshCanvas(true, true);
		}
	}
}
