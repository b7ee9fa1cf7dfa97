/*
 * Runs a set of image filters behind one tool. It builds a combo box of filter objects, a list of
 * each filter's option panel kept in the same order, and apply and undo buttons. Choosing a filter
 * stops the old one, starts the new one, shows only its panel and resets every filter. Filters
 * call getPixels to copy the image before changing it, and call refreshCanvas to mark it changed
 * and enable undo; undo writes that copy back. buildPopup must run before any method that touches
 * the widgets, and clearState saves settings before it drops them all.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.text.StyledDocument;

final class ColEffTl extends Tl {
	private Filt[] filters;

	/**
	 * The filter that last had onStart called. updateSelection compares against it, so a filter is
	 * never stopped or started twice in a row.
	 */
	private Filt currentFilter;
	/**
	 * Holds one entry per filter, at the same index as in filters and the combo. An entry is null
	 * for a filter with no options panel, so lookups stay index-aligned.
	 */
	private List panels;
	private JComboBox filterCombo;
	/** Cached pixels of the image */
	private int[] pixelCache;
	/**
	 * True only while resetFilters is looping, so code reached from a filter's reset can check
	 * isResetting.
	 */
	private boolean resetting = false;

	private JButton applyButton, undoButton;
	/**
	 * Set by skipNextReset and cleared by the next onClick, resetFilters or refreshSelection.
	 */
	private boolean skipReset;

	ColEffTl(HFrm frame, ImCanv canvas) {
		super(frame, canvas);
	}

	private int selectedFilterIndex() {
		return filterCombo.getSelectedIndex();
	}

	private Filt selectedFilter() {
		return filters[selectedFilterIndex()];
	}

	@Override
	final Icon getIcon() {
		return UIUtils.loadIcon("colour_and_effects.png");
	}

	@Override
	final String getName() {
		return Lang.strings.colourEffectsTool;
	}

	@Override
	final void writeHelp(StyledDocument doc) {
		QG.write(doc, new Object[][] { { "    " }, { getIcon() }, { "  " }, { "Colour & Effects Tool:", "bold_und" }, { "   Changes the main image or selected area using a range of colour & effect filters." },
				{ "\n\n              If an area of the image is selected (the  " }, { frame.selectAreaButton.getSelectedIcon() }, { "  button is on), then only that area the will be changed." },
				{ "\n\n              The available filters are:" }
		});
		// Help can be asked for before the popup exists. In that case filters are built just for
		// the text and then dropped again, so the tool's state is unchanged afterwards.
		boolean tmpTool = filters == null;
		if (tmpTool) {
			createFilters();
		}
		for (Filt filter : filters) {
			QG.write(doc, new Object[][] { { "\n", "small" }
			});
			filter.writeHelp(doc);
		}
		if (tmpTool) {
			filters = null;
		}
	}

	@Override
	final void onRefresh() {
		// Needs filterCombo and filters to be built, which is why clearState calls this before
		// nulling them.
		PFileManager.putInt("col_eff_filter", filterCombo.getSelectedIndex());
		for (Filt filter : filters) {
			filter.saveSettings();
		}
	}

	/** Retrieves (and caches) the colours of each pixel on the image */
	final int[] getPixels(boolean inClearState) {
		// The first call after a reset decides the contents. With inClearState the cache is a
		// zero-filled array of width times height; otherwise it is a copy of the current image.
		// Later calls return that same array until pixelCache is nulled.
		if (pixelCache == null) {
			final BufferedImage image = canvas.getActiveOperable().getImage();
			pixelCache = inClearState ? new int[image.getWidth() * image.getHeight()] : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		}
		return pixelCache;
	}

	private void createFilters() {
		filters = new Filt[] {
				new RGBFilt(this), new CMYFilt(this), new HSBFilt(this), new HSLFilt(this), new GammaFilt(this), new TrspFilt(this), new ChMixFilt(this), new TTFilt(this), new ContrastFilt(this),
				new GainFilt(this), new ExposeFilt(this), new ThresFilt(this), new BnWFilt(this), new InvFilt(this), new SolFilt(this), new GrayFilt(this), new ColFilt(this), new SepiaFilt(this),
				new TriTnFilt(this),
				new SharpFilt(this), new UnsharpFilt(this), new BlurFilt(this), new BlckBlurFilt(this), new DiffFilt(this), new DissFilt(this), new EdgeFthFilt(this), new EdgeDctFilt(this),
				new OilFilt(this), new PostrFilt(this), new TileFilt(this), new EmbFilt(this), new ChromeFilt(this), new NoiseRedFilt(this),
				new EdgeWrpFilt(this),
				new PntBhindFilt(this), new PntOverFilt(this)
		};
	}

	@Override
	final HPopupWin buildPopup(PaintOpInfo curPaintEvt) {
		// Filters are rebuilt on every popup, so each build starts from fresh filter objects.
		createFilters();
		// Add the two buttons
		applyButton = new JButton(Lang.strings.apply, UIUtils.loadIcon("green_tick.gif"));
		applyButton.setToolTipText(Lang.strings.applyTip);
		frame.installKeyBindings(applyButton, null);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectedFilter().applyAsync();
			}
		});
		undoButton = new JButton(Lang.strings.undo, UIUtils.loadIcon("undo.png"));
		undoButton.setToolTipText(Lang.strings.undoTip);
		undoButton.setEnabled(false);
		frame.installKeyBindings(undoButton, null);
		undoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				undoChanges();
			}
		});
		filterCombo = new JComboBox(filters);
		filterCombo.setRenderer(new _FilterComboRenderer());
		filterCombo.setMaximumRowCount(15);
		filterCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateSelection();
				}
			}
		});
		frame.registerComponent("UneditableJComboBox", filterCombo);
		// Put the buttons and filter combo together:
		final JPanel filterSelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		filterSelPanel.add(new JLabel(Lang.strings.filter + ":  "));
		filterSelPanel.add(filterCombo);
		final JPanel topButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		topButtonsPanel.add(undoButton);
		topButtonsPanel.add(applyButton);
		final JPanel sliderPanel = new JPanel(new BorderLayout());
		sliderPanel.add(filterSelPanel, "North");
		sliderPanel.add(UIUtils.createSpacer(1, 5), BorderLayout.CENTER);
		sliderPanel.add(topButtonsPanel, BorderLayout.SOUTH);
		// Put all the filter controls together - only the selected filter's
		// panel is visible at a time.
		final JPanel allFiltersPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		// Every filter adds an entry here, even a null one, keeping index i in step with
		// filters[i].
		panels = new ArrayList();
		for (Filt filter : filters) {
			final JPanel panel = filter.createPanel();
			panels.add(panel); // null for filters without options
			if (panel != null) {
				panel.setVisible(false);

				allFiltersPanel.add(panel);
			}
		}
		// Restores the saved filter index. When that index is already selected, no SELECTED event
		// fires, so the explicit updateSelection below shows the panel either way. If the event
		// does fire, the second call is harmless because onStart is guarded by currentFilter.
		filterCombo.setSelectedIndex(PFileManager.getInt("col_eff_filter", 0, 0, filters.length - 1));
		updateSelection();
		optionsComponent = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
		optionsComponent.add(sliderPanel);
		optionsComponent.add(UIUtils.createSpacer(20, 1));
		optionsComponent.add(allFiltersPanel);
		// Drops any copy taken during the selection steps above, so the first apply reads the
		// image as it is then.
		pixelCache = null;
		super.buildPopup(curPaintEvt);
		// Always returns null; the built options are handed over through optionsComponent and the
		// superclass call.
		return null;
	}

	@Override
	final void clearState(PaintOpInfo opInfo) {
		pixelCache = null;
		// resetFilters and onRefresh use filters, undoButton and filterCombo, so they must run
		// before those fields are cleared.
		resetFilters();
		onRefresh();
		filters = null;
		currentFilter = null;
		panels = null;
		filterCombo = null;
		applyButton = null;
		undoButton = null;
		super.clearState(opInfo);
	}

	@Override
	final void activate() {
		// Do nothing
	}

	@Override
	final void onClick(PaintOpInfo paintEvt) {
		// Reset the tool once used, but only if 'skipNextReset()' hasn't
		// already been invoked:
		if (!skipReset) {
			// Reset the pixel cache so it picks up the latest canvas:
			pixelCache = null;
			resetFilters();
			undoButton.setEnabled(false);
		}
		// Always cleared here, so a skipNextReset call covers exactly one click.
		skipReset = false;
	}

	/** A replaced picture always drops the kept pixels, even where skipNextReset was asked for. */
	@Override
	final void refreshSelection() {
		skipReset = false;
		super.refreshSelection();
	}

	@Override
	final boolean onActivate(PaintOpInfo curPaintEvt) {
		// When the combo has focus this acts like pressing apply and reports true; otherwise it
		// reports false and does nothing.
		if (filterCombo.hasFocus()) {
			clickApply();
			return true;
		} else {
			return false;
		}
	}

	/** Presses the apply button if it is visible and enabled */
	private void clickApply() {
		if (applyButton.isVisible() && applyButton.isEnabled()) {
			applyButton.doClick();
		}
	}

	private void updateSelection() {
		final int index = selectedFilterIndex();
		// Index-based lookup relies on panels being filled in filter order.
		final JPanel panel = (JPanel) panels.get(index);
		final Filt filter = selectedFilter();
		
		// onStart and onStop run only when the filter really changes, never when the same
		// one is picked again.
		if (currentFilter != filter) {
			if (currentFilter != null) {
				currentFilter.onStop();
			}
			filter.onStart();
			currentFilter = filter;
		}
		filterCombo.setToolTipText(filter.getLabel());
		for (JPanel p : (List<JPanel>) panels) {
			if (p != null && p != panel) {
				p.setVisible(false);
			}
		}
		// Switching filters discards the cached copy, so the new filter snapshots the image
		// afresh.
		pixelCache = null;
		if (panel != null) {
			panel.setVisible(true);
		}
		resetFilters();
		undoButton.setVisible(filter.isPreviewable());
		applyButton.setVisible(filter.isSelectionAware());
	}

	/** Passes the paint change on to the selected filter */
	@Override
	final void setPaint(Paint paint) {
		selectedFilter().paintChanged();
	}

	@Override
	final void refreshPreview() {
		selectedFilter().refreshPreview();
	}

	private void resetFilters() {
		// The flag brackets the loop; resetFilters also disables undo and clears any pending
		// skipNextReset.
		resetting = true;
		undoButton.setEnabled(false);
		for (Filt filter : filters) {
			filter.reset();
		}
		resetting = false;
		skipReset = false;
	}

	final boolean isResetting() {
		return resetting;
	}

	@Override
	final void commitToHistory() {
		super.commitToHistory();
		// The committed image becomes the new baseline, so the old copy must not be restored by
		// undo.
		pixelCache = null; // Re-read the pixels to pick up the new changes
		resetFilters();
		undoButton.setEnabled(false);
	}

	final void refreshCanvas(boolean undoable, boolean repaint) {
		// A change that cannot be undone resets the filters first. resetFilters disables undo, and
		// the last line sets it to match undoable, so the order matters.
		if (!undoable) {
			resetFilters();
		}
		if (repaint) {
			canvas.repaint();
		}
		final PntOperable op = canvas.getActiveOperable();
		// Marks the whole operable as changed and ends the operation so the edit is registered.
		op.markChanged();
		op.affectWholeArea();
		op.endOperation(false, false, true);
		undoButton.setEnabled(undoable);
	}

	final void setUndoEnabled(boolean enabled) {
		undoButton.setEnabled(enabled);
	}

	private void undoChanges() {
		// Runs the restore through the frame's action runner rather than calling it directly.
		frame.runAction(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				restoreOriginal();
			}
		}, null);
	}

	/** Writes the cached pixels back to the main image */
	private void restoreOriginal() {
		final PntOperable op = canvas.getActiveOperable();
		// Writes back whatever getPixels returns. Filters such as ColFilt fill the cache before
		// changing the image, so this restores the state from before the last apply; if the cache
		// was empty, it is filled from the current image first.
		op.getImage().setRGB(0, 0, op.getImageWidth(), op.getImageHeight(), getPixels(false), 0, op.getImageWidth());
		// Passing false resets the filters and leaves undo disabled, so undo works only once per
		// apply.
		refreshCanvas(false, true);
	}

	/**
	 * Makes the next click skip the reset of the filters and the pixel cache
	 */
	final void skipNextReset() {
		skipReset = true;
	}

	/**
	 * One label is reused for every row. Each call recolours it from the list's selection or
	 * normal colours and sets the filter's icon and title.
	 */
	private static class _FilterComboRenderer extends JLabel implements ListCellRenderer {
		_FilterComboRenderer() {
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
			// A fixed 150 by 29 size gives every row the same height whatever icon or title it
			// shows.
			setPreferredSize(new Dimension(150, 29));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int row, boolean selected, boolean hasFocus) {
			final Filt filt = (Filt) value;
			if (selected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setIcon(filt.getIcon());
			setText(filt.getTitle());
			setFont(list.getFont());
			return this;
		}
	}
}
