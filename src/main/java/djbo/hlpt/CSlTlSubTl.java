/*
 * Shows which pixels differ between the current canvas and the image a chosen number of undo steps
 * back. createSubPanel builds a step spinner from 1 to 500 and an Apply button. The button hands
 * undoSteps to frame.runAction. undoSteps composes the past image from canvas.history, marks the
 * differing pixels in a byte mask sized to the canvas, and installs that mask as a locked overlay
 * on the canvas selection. Any canvas area that the past image does not cover counts as changed.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

final class CSlTlSubTl extends SlTlSubTl {
	private JButton		applyBtn;
	private JSpinner	stepsSpnr;

	CSlTlSubTl(
			final HFrm mainFrame, final ImCanv canvas,
			final BaseAraSlMvTl araSlMvTl) {
		super(mainFrame, canvas, araSlMvTl);
	}

	@Override
	final boolean hasOptions() {
		return false;
	}

	@Override
	final JPanel createSubPanel() {
		applyBtn = new JButton(Lang.strings.apply,
				UIUtils.loadIcon("green_tick.gif"));
		frame.installKeyBindings(applyBtn, null);
		applyBtn.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent actionEvent) {
				scheduleApply();
			}
		});

		stepsSpnr = new JSpinner(new SpinnerNumberModel(1, 1, 500, 1));
		stepsSpnr.setToolTipText(Lang.strings.undoStepsTip);
		frame.registerComponent("EditableJComboBoxOrTextField",
				UIUtils.getSpinnerTextField(stepsSpnr));

		final JLabel undoLbl = new JLabel(
				Lang.strings.undoSteps,
				UIUtils.loadIcon("undo.png"), SwingConstants.TRAILING);

		final JPanel undoPnl;
		(undoPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).add(undoLbl);
		undoPnl.add(stepsSpnr);
		undoPnl.add(UIUtils.createSpacer(10, 1));
		undoPnl.add(applyBtn);

		return undoPnl;
	}

	@Override
	final void updateInfo(final PaintOpInfo paintOpInfo) {
		this.toolbar.onPress(paintOpInfo);
	}

	/**
	 * Runs the comparison through frame.runAction instead of directly inside the button handler.
	 */
	final void scheduleApply() {
		frame.runAction(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent event) {
				undoSteps();
			}
		}, null);
	}

	private void undoSteps() {
		final int stepCount;
		try {
			// The value is parsed from its string form; if parsing fails, the action does nothing.
			stepCount = Integer.parseInt(stepsSpnr.getValue() + "");
		}
		catch (final NumberFormatException nfEx) {
			return;
		}

		// get undo image

		final BufferedImage backupImg;
		// On a null result from composeAt, the user gets the undoUnavailable message and no
		// overlay is built.
		if ((backupImg = canvas.history.composeAt(
				stepCount)) == null) {
			JOptionPane.showMessageDialog(frame,
					Lang.strings.undoUnavailable,
					"HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		final BufferedImage canvasImg;
		{
			final int canvasWidth = (canvasImg = canvas.getImage()).getWidth();
			final int canvasHeight = canvasImg.getHeight();
			final int actionWidth = backupImg.getWidth();
			final int actionHeight = backupImg.getHeight();
			boolean bChanged = false;
			// These are the minimum width and height. Only the area shared by
			// both images is compared pixel by pixel.
			final int minWidth =
					actionWidth < canvasWidth ? actionWidth
							: canvasWidth;
			final int minHeight =
					actionHeight < canvasHeight ? actionHeight
							: canvasHeight;
			final int xLimit = minWidth - 1;
			final int yLimit = minHeight - 1;
			// One byte per canvas pixel in row-major order, with canvasWidth as the row stride; 1
			// marks a difference and 0 marks none.
			final byte[] differenceMask = new byte[canvasWidth *
					canvasHeight];

			for (int y = yLimit; y >= 0; --y) {
				{
					int loopXVar = xLimit;
					int rowOffset = canvasWidth * y;
					for (; loopXVar >= 0; --loopXVar) {
						if (backupImg.getRGB(loopXVar, y) !=
								canvasImg.getRGB(loopXVar, y)) {
							differenceMask[rowOffset + loopXVar] = 1;
							bChanged = true;
						}
					}
				}
			}
			// Pixels outside the backup image count as changed
			if (canvasWidth > actionWidth || canvasHeight > actionHeight) {
				bChanged = true;
				// Example: a 100x80 canvas against a 90x80 backup flags columns 90 to 99 in all 80
				// rows. Where the backup is larger than the canvas, the extra area has no slot in
				// the mask and is ignored.
				if (canvasWidth > actionWidth) {
					final int limit = canvasWidth - 1;
					for (int y = canvasHeight - 1; y >= 0; --y) {
						final int row = canvasWidth * y;
						for (int x = actionWidth; x <= limit; ++x) {
							differenceMask[row + x] = (byte) 1;
						}
					}
				}
				if (canvasHeight > actionHeight) {
					final int limit = canvasHeight - 1;
					for (int y = actionHeight; y <= limit; ++y) {
						final int row = canvasWidth * y;
						for (int x = canvasWidth - 1; x >= 0; --x) {
							differenceMask[row + x] = (byte) 1;
						}
					}
				}
			}
			// If the shared area is identical and the canvas is no larger than the backup, only a
			// message is shown and no overlay is installed.
			if (!bChanged) {
				JOptionPane.showMessageDialog(frame,
						Lang.strings.noChanges,
						"HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// An existing selection overlay is hidden first, when no overlay is pending or when
			// the selection is floating.
			if (canvas.selection.hasSelection() && (
					!this.toolbar.overlayPending || canvas.selection.isFloating()
					)) {
				// Hide currently displayed overlay
				this.toolbar.updateView(false, false, false, false);
			}

			// The overlay covers the whole canvas rectangle and is locked as soon as it is set.
			final ImGraphOvrl graphOvrl = new ImGraphOvrl(
					canvas.getImage(), frame.getSelectionSettings(),
					differenceMask, null,
					new Rectangle(canvasWidth, canvasHeight), canvas);
			// Add overlay
			canvas.selection.setOverlay(graphOvrl);
			graphOvrl.setLocked(true);
			// Set modes and overlay status
			this.toolbar.overlayPending = true;
			this.toolbar.setMode((byte) 2);
			this.toolbar.setClearOverlayVisible(false);
			canvas.repaint();
		}
	}
}
