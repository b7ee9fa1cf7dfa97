/*
 * Shared press, drag, release and finish handling for tools that trace a shape, turn it into a
 * selection and then move that selection. A byte mode drives it: 0 with no selection, 1 while a
 * shape is traced through the shape helper and a ghost overlay, and 2 while a selection is held
 * and can be dragged. Moving a selection with the cut type chosen adds a clear overlay that paints
 * the background where the pixels were. renderOverlays then decides whether to repaint and apply
 * the canvas buffer. buildPopup must run first, because it creates the buttons and helpers that
 * setMode, updateButtons and onRefresh use; clearState sets them back to null.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

abstract class BaseAraSlMvTl extends Tl {
	SlTlSubTl subTool;
	PxlGrbCChanHelper channelHelper;
	private ScsTlShpHelper shapeHelper;
	/**
	 * Tool state: 0 with no shape or selection, 1 while a shape is traced, 2 while a selection is
	 * held; setMode keeps the delete button and the shape helper in step with it.
	 */
	byte mode;
	/**
	 * Null until addClearOverlay or applyRectangle builds it; when built by addClearOverlay it
	 * goes to index 0 of pendingItems, ahead of the ghost overlay.
	 */
	ClrImGraphOvrl clearOverlay;
	/**
	 * Dashed outline of the shape being traced; resetState and renderOverlays remove it from
	 * pendingItems and set it to null.
	 */
	GhostDashLnShapeGraphOvrl ghostOverlay;
	GhostDashLnShapeGraphOvrl pendingGhostOverlay;
	ImGraphOvrl imageOverlay;
	/**
	 * Clamped press point of the current shape; resetState puts all the coordinate fields back to
	 * 0.
	 */
	int startX;
	int startY;
	/**
	 * Last point handled by onStart or onPress; onPress subtracts it from the new point to get the
	 * move delta.
	 */
	int lastX;
	int lastY;
	int anchorX;
	int anchorY;
	private JRadioButton cutTypeButton;
	private JRadioButton keepTypeButton;
	private HIconSingleClickBtn deleteButton;
	JToggleButton selectNewButton;
	JToggleButton selectUnionButton;
	JToggleButton selectMinusButton;
	JToggleButton selectIntersectButton;
	/**
	 * Set once getSourceImage has rendered the selection; it blocks a later clear overlay and
	 * editing of the cut/keep type.
	 */
	boolean imageGrabbed;
	/**
	 * Set when a shape starts with no selection, or on paste; the clear-overlay and edit checks
	 * all require it.
	 */
	boolean overlayPending;
	/**
	 * Set by refreshSelection; while an overlay exists it keeps canEditSelection false until
	 * resetState clears it.
	 */
	boolean resetPending;
	// Set by a press on a selection that can be dragged, until the release
	boolean moving;

	BaseAraSlMvTl(HFrm frame, ImCanv canvas) {
		super(frame, canvas);
	}

	/**
	 * Shows the channel panel only for LasTl and WndTl instances.
	 */
	final void syncHelpers() {
		this.shapeHelper.updateState();
		boolean lassoOrWand = this instanceof LasTl || this instanceof WndTl;
		this.channelHelper.setPanelVisible(lassoOrWand);
	}

	@Override
	final void onRefresh() {
		PFileManager.putBoolean("scissors_cut_type", this.cutTypeButton.isSelected());
		if (this.selectNewButton != null) {
			int selectionMode = 0;
			if (this.selectUnionButton.isSelected()) {
				selectionMode = 1;
			} else if (this.selectMinusButton.isSelected()) {
				selectionMode = 2;
			} else if (this.selectIntersectButton.isSelected()) {
				selectionMode = 3;
			}

			if (this instanceof ScsTl) {
				PFileManager.putInt("scissors_sel_mode", selectionMode);
			}
		}

		PFileManager.putString("scissors_tool_selection", this.subTool.getClass().getSimpleName());
		this.shapeHelper.savePreferences();
		this.channelHelper.saveSelection();
		this.subTool.onActivate();
	}

	@Override
	final void onStart(PaintOpInfo info) {
		// A later drag moves the selection only when the press lands inside its overlay while in
		// mode 2.
		this.moving = this.mode == 2 && this.isDragEnabled() && this.selection.overlayContains(info.coord.pixelX, info.coord.pixelY);
		this.lastX = info.coord.pixelX;
		this.lastY = info.coord.pixelY;
	}

	/**
	 * A press on the selection drags it; a locked selection (the compare tool's) is dragged too.
	 */
	final boolean isDragEnabled() {
		return this.selection.hasSelection();
	}

	@Override
	final void drag(PaintOpInfo info, boolean extended) {
		this.subTool.updateInfo(info);
	}

	/**
	 * Handles each pressed or dragged point; onDragAt calls it with a substituted coordinate. With
	 * clamping on, (-3, 700) in a 640x480 image becomes (0, 479). lastX and lastY are updated on
	 * every path, so the next move delta is relative to this point.
	 */
	final void onPress(PaintOpInfo info) {
		byte currentMode = this.mode;
		BufferedImage image = this.canvas.getImage();
		int width = image.getWidth();
		int height = image.getHeight();
		int x = info.coord.pixelX;
		int y = info.coord.pixelY;
		if (this.shapeHelper.clampsToImage()) {
			if (x < 0) {
				x = 0;
			} else if (x >= width) {
				x = width - 1;
			}

			if (y < 0) {
				y = 0;
			} else if (y >= height) {
				y = height - 1;
			}
		}

		// A new shape needs a subtool with options and starts from mode 0, or from mode 2 when
		// there are no mode buttons or New is not selected. This branch is tested before the move
		// branch, so in that case a press in mode 2 starts a shape even inside the selection.
		if (this.subTool.hasOptions() && (currentMode == 0 || currentMode == 2 && (this.selectNewButton == null || !this.selectNewButton.isSelected()))) {
			boolean polygon = this.shapeHelper.usesPolygon();
			this.ghostOverlay = new GhostDashLnShapeGraphOvrl(this.canvas, polygon);
			if (polygon) {
				this.ghostOverlay.setShape(new Polygon());
			}

			// The ghost joins pendingItems so it is drawn with them until a reset removes it.
			this.pendingItems.add(this.ghostOverlay);
			this.startX = x;
			this.startY = y;
			this.anchorX = x;
			this.anchorY = y;
			// setMode(1) also sets overlayPending when no selection exists yet.
			this.setMode((byte) 1);
			this.shapeHelper.pointPressed(width, height, x, y);
		} else if (currentMode == 1) {
			this.shapeHelper.pointPressed(width, height, x, y);
		} else if (currentMode == 2 && this.moving) {
			// The first move of a cut leaves the background behind in the old place.
			if (x != this.lastX || y != this.lastY) {
				// The delta is taken from the last handled point, so a drag from (10,10) to
				// (14,12) moves the overlay by (4,2).
				this.addClearOverlay();
				this.selection.moveOverlay(x - this.lastX, y - this.lastY);
			}
		} else if (currentMode == 2) {
			// With no overlay, resetState discards the selection and drops to mode 0 before the
			// view refresh.
			if (this.selection.getOverlay() == null) {
				this.resetState(false, false);
			}

			this.updateView(false, false, false, false);
		}

		this.lastX = x;
		this.lastY = y;
		this.canvas.repaint();
	}

	@Override
	final void onRelease(PaintOpInfo info) {
		this.moving = false;
		byte currentMode;
		if ((currentMode = this.mode) == 1) {
			boolean handled = this.shapeHelper.pointReleased(this.canvas.getImage().getWidth(), this.canvas.getImage().getHeight(), this.lastX, this.lastY);
			if (handled) {
				this.bindGhostAction(this.ghostOverlay);
			} else {
				this.canvas.repaint();
			}

		}
	}

	/**
	 * Builds the clear overlay at most once per operation. It is built only for a cut-type move of
	 * a pending selection that is neither grabbed nor floating. It is marked done and put at index
	 * 0 of pendingItems. The return value tells clearState whether to pass isComplete to
	 * updateView.
	 */
	private boolean addClearOverlay() {
		boolean added = false;
		if (this.clearOverlay == null && this.selection.hasSelection() && this.cutTypeButton.isSelected() && this.overlayPending && !this.imageGrabbed && !this.selection.isFloating()) {
			this.clearOverlay = new ClrImGraphOvrl(this.selection.getOverlay(), null, this.selection.getOverlay().getOpacity(), this.frame.backgroundPaint, this.canvas);
			this.clearOverlay.markDone();
			this.pendingItems.add(0, this.clearOverlay);
			added = true;
		}

		this.setClearOverlayVisible(true);
		return added;
	}

	/**
	 * The selection overlay is disabled exactly when a cut is pending without a clear overlay yet.
	 * The repaint happens only when that changes what shows, for example a visible overlay
	 * (wasHidden false) with hideSource true.
	 */
	final void setClearOverlayVisible(boolean repaint) {
		if (this.selection.hasSelection()) {
			boolean hideSource = this.clearOverlay == null && this.overlayPending && !this.imageGrabbed && !this.selection.isFloating() && this.cutTypeButton.isSelected();
			boolean wasHidden = !this.selection.getOverlay().isVisible();
			this.selection.getOverlay().setEnabled(!hideSource);
			if (repaint && wasHidden != hideSource) {
				this.canvas.repaint();
			}

		}
	}

	/**
	 * Runs the subtool callback through frame.runAction. For an LSlTlSubTl combining with an
	 * existing selection (New not selected), the current overlay is kept in imageOverlay first.
	 */
	final void bindGhostAction(final GhostDashLnShapeGraphOvrl overlay) {
		this.frame.runAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (BaseAraSlMvTl.this.subTool instanceof LSlTlSubTl && BaseAraSlMvTl.this.selection.hasSelection() && !BaseAraSlMvTl.this.selectNewButton.isSelected()) {
					BaseAraSlMvTl.this.imageOverlay = BaseAraSlMvTl.this.canvas.selection.getOverlay();
				}

				BaseAraSlMvTl.this.subTool.onOverlayChanged(overlay);
			}
		}, null);
	}

	@Override
	final void clearState(PaintOpInfo info) {
		this.shapeHelper.finish();
		this.updateView(true, true, this.addClearOverlay(), false);
		this.onRefresh();
		this.cutTypeButton = null;
		this.keepTypeButton = null;
		this.deleteButton = null;
		this.subTool = null;
		this.channelHelper = null;
		this.shapeHelper = null;
		super.clearState(info);
	}

	@Override
	final void onHover(PaintOpInfo info, boolean keepSelection) {
		this.updateView(keepSelection, false, false, false);
	}

	@Override
	final void onDeactivate() {
		this.updateView(false, false, false, false);
	}

	/**
	 * Called by delete and cancel with fullOpacity true, and after grabbing the source image with
	 * false. A selection with empty bounds just resets. A pending, non-floating selection gets a
	 * clear overlay at full or overlay opacity before its overlay is removed. updateView then runs
	 * with drawSelection true, so renderOverlays discards rather than lifts any remaining
	 * selection.
	 */
	private void applyRectangle(boolean fullOpacity) {
		if (this.selection.hasSelection()) {
			Rectangle bounds;
			if ((bounds = this.selection.getOverlayBounds()).width <= 0 || bounds.height <= 0) {
				this.commitToHistory();
				return;
			}

			if (this.overlayPending) {
				if (!this.selection.isFloating()) {
					this.clearOverlay = new ClrImGraphOvrl(this.selection.getOverlay(), null, fullOpacity ? 1.0F : this.selection.getOverlay().getOpacity(), this.frame.backgroundPaint, this.canvas);
				}

				this.selection.replaceOverlay((ImGraphOvrl) null, false);
			}

			this.updateView(false, false, false, true);
		}

	}

	@Override
	final void setEnabled(boolean enabled) {
		if (enabled) {
			this.setMode((byte) 2);
		} else {
			this.setMode((byte) 0);
		}

		this.updateButtons();
	}

	@Override
	final void refreshSelection() {
		this.resetPending = true;
		this.pendingGhostOverlay = null;
		this.imageOverlay = null;
		this.updateButtons();
	}

	@Override
	final Cursor getCursor(PixelCoord coord) {
		return this.selection.overlayContains(coord.pixelX, coord.pixelY) ? HFrm.moveCursor : HFrm.defaultCursor;
	}

	/**
	 * Delete is enabled only in mode 2. Entering mode 1 with no selection sets overlayPending.
	 */
	final void setMode(byte newMode) {
		this.mode = newMode;
		this.deleteButton.setEnabled(newMode == 2);
		if (newMode == 2) {
			this.updateButtons();
		}

		this.shapeHelper.updateState();
		if (newMode == 1 && !this.selection.hasSelection()) {
			this.overlayPending = true;
		}

	}

	@Override
	final BufferedImage getSelectedImage() {
		return this.selection.getSelectionImage();
	}

	@Override
	final BufferedImage getSourceImage() {
		BufferedImage image;
		if (this.selection.hasSelection() && (image = this.selection.renderOverlaid(this.canvas.getImage(), false)) != null) {
			this.imageGrabbed = true;
			this.applyRectangle(false);
			return image;
		} else {
			return null;
		}
	}

	/**
	 * Wraps an ARGB conversion of the canvas image at (0,0) as a new overlay, pastes it and enters
	 * mode 2 with overlayPending set.
	 */
	final void pasteImage() {
		ImGraphOvrl overlay = new ImGraphOvrl(ImUtils.convertToType(this.canvas.getImage(), BufferedImage.TYPE_INT_ARGB), 0, 0, this.frame.getSelectionSettings(), this.canvas);
		this.selection.pasteOverlay(overlay);
		this.overlayPending = true;
		this.setMode((byte) 2);
		this.canvas.repaint();
	}

	@Override
	final void onCancel() {
		this.applyRectangle(true);
	}

	@Override
	final void onOpen() {
		this.nudge(-1, 0);
	}

	@Override
	final void onClose() {
		this.nudge(1, 0);
	}

	@Override
	final void onSelect() {
		this.nudge(0, -1);
	}

	@Override
	final void onDeselect() {
		this.nudge(0, 1);
	}

	/**
	 * Only mode 1 has a traced shape to move, so other modes ignore the nudge.
	 */
	private void nudge(int dx, int dy) {
		if (this.mode == 1) {
			this.shapeHelper.moveBy(dx, dy);
			this.canvas.repaint();
		}

	}

	@Override
	final void onEnter(PaintOpInfo info) {
		if (this.selection.hasSelection() && !this.overlayPending && (this.selection.wasMoved() || this.selection.isFloating())) {
			this.updateView(true, false, false, false);
		}

	}

	@Override
	HPopupWin buildPopup(PaintOpInfo info) {
		boolean cutType = PFileManager.getBoolean("scissors_cut_type", true);
		this.cutTypeButton = new JRadioButton(Lang.strings.cutType, cutType);
		this.keepTypeButton = new JRadioButton(Lang.strings.keepType, !cutType);
		// Both radio buttons share one listener. Only the newly selected one reports SELECTED, so
		// each switch updates overlay visibility once.
		ItemListener typeListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					BaseAraSlMvTl.this.setClearOverlayVisible(true);
				}

			}
		};
		this.cutTypeButton.addItemListener(typeListener);
		this.keepTypeButton.addItemListener(typeListener);
		Font font = this.keepTypeButton.getFont().deriveFont(Font.ITALIC);
		this.cutTypeButton.setFont(font);
		this.cutTypeButton.setToolTipText(Lang.toHtml(Lang.strings.cutTypeTip));
		this.frame.installKeyBindings(this.cutTypeButton, null);
		this.keepTypeButton.setFont(font);
		this.keepTypeButton.setToolTipText(Lang.toHtml(Lang.strings.keepTypeTip));
		this.frame.installKeyBindings(this.keepTypeButton, null);
		ButtonGroup typeGroup = new ButtonGroup();
		typeGroup.add(this.cutTypeButton);
		typeGroup.add(this.keepTypeButton);
		// The delete button stays disabled until setMode enters mode 2.
		this.deleteButton = UIUtils.createIconButton("delete.gif", Lang.toHtml(Lang.strings.deleteSelectionTip), 8, 6);
		this.deleteButton.setEnabled(false);
		this.frame.installKeyBindings(this.deleteButton.getButton(), null);
		this.deleteButton.setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BaseAraSlMvTl.this.applyRectangle(true);
			}
		});
		JLabel deleteLabel = new JLabel(Lang.strings.deleteSelection);
		deleteLabel.setToolTipText(this.deleteButton.getToolTip());
		deleteLabel.setFont(font);
		JPanel deletePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 4));
		deletePanel.add(this.deleteButton.getButton());
		deletePanel.add(deleteLabel);
		deletePanel.setToolTipText(this.deleteButton.getToolTip());
		JPanel typePanel = new JPanel(new GridLayout(3, 1, 10, 0));
		typePanel.add(this.cutTypeButton);
		typePanel.add(this.keepTypeButton);
		typePanel.add(deletePanel);
		JPanel subToolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		subToolPanel.add(this.subTool.getPanel());
		this.channelHelper = new PxlGrbCChanHelper(this.frame, Lang.strings.colourChannel + ":", Lang.strings.colourChannelTip, "scissors_col_channel");
		this.channelHelper.addChangeListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					BaseAraSlMvTl.this.subTool.onDeactivate();
				}

			}
		});
		JPanel channelPanel = new JPanel(new BorderLayout(0, 2));
		channelPanel.add(this.channelHelper.panel, "Center");
		channelPanel.add(subToolPanel, "South");
		this.shapeHelper = new ScsTlShpHelper(this.frame, this.canvas, this);
		this.optionsComponent = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		this.optionsComponent.add(typePanel);
		this.optionsComponent.add(UIUtils.createSpacer(20, 1));

		JPanel modePanel;
		// CmpTl gets no mode buttons, which leaves selectNewButton null; onRefresh and onPress
		// check for that.
		if (!(this instanceof CmpTl)) {
			this.selectNewButton = UIUtils.createToggleButtonFromName("select_new.gif", true, 5, 4, Lang.strings.selectNewTip);
			this.selectUnionButton = UIUtils.createToggleButtonFromName("select_union.gif", true, 5, 4, Lang.strings.selectUnionTip);
			this.selectMinusButton = UIUtils.createToggleButtonFromName("select_minus.gif", true, 5, 4, Lang.strings.selectMinusTip);
			this.selectIntersectButton = UIUtils.createToggleButtonFromName("select_intersect.gif", true, 5, 4, Lang.strings.selectIntersectTip);
			ButtonGroup modeGroup = new ButtonGroup();
			modePanel = new JPanel(new GridLayout(2, 2, 2, 2));
			int selectedMode;
			// A saved minus (2) or intersect (3) needs an existing selection, and without one it
			// falls back to New (0); union (1) is kept.
			if ((selectedMode = PFileManager.getInt("scissors_sel_mode", 0)) >= 2 && !this.selection.hasSelection()) {
				selectedMode = 0;
			}

			// Tools other than ScsTl start in New with the mode buttons hidden.
			if (!(this instanceof ScsTl)) {
				selectedMode = 0;
				modePanel.setVisible(false);
			}

			JToggleButton[] modeButtons = new JToggleButton[]{this.selectNewButton, this.selectUnionButton, this.selectMinusButton, this.selectIntersectButton};

			for (int index = 0; index < modeButtons.length; ++index) {
				JToggleButton button = modeButtons[index];
				// Buttons are checked in index order, so a saved index of 3 selects intersect.
				if (index == selectedMode) {
					button.setSelected(true);
				}

				this.frame.installKeyBindings(button, null);
				modeGroup.add(button);
				modePanel.add(button);
			}

			this.optionsComponent.add(modePanel);
			this.optionsComponent.add(UIUtils.createSpacer(25, 1));
		}

		if (this instanceof ScsTl || this instanceof LasTl) {
			this.optionsComponent.add(this.shapeHelper.getShapePanel());
			this.optionsComponent.add(UIUtils.createSpacer(25, 1));
		}

		this.optionsComponent.add(channelPanel);
		this.optionsComponent.add(this.subTool.getSubPanel());
		this.syncHelpers();
		// Without a selection the state resets to mode 0; otherwise the tool resumes mode 2 on the
		// existing selection.
		if (!this.selection.hasSelection()) {
			this.commitToHistory();
		} else {
			this.updateButtons();
			this.shapeHelper.updateState();
			this.setMode((byte) 2);
		}

		super.buildPopup(info);
		return null;
	}

	@Override
	final void onDragAt(PaintOpInfo info, boolean extended, PixelCoord coord) {
		if (this.mode == 1 && this.shapeHelper.acceptsDrag(extended)) {
			PaintOpInfo copy = info.copy();
			copy.coord = coord;
			this.onPress(copy);
		}

	}

	@Override
	final void commitChanges() {
		// When the shape helper consumes the commit, the superclass commit is skipped.
		if (!this.shapeHelper.consumesCommit()) {
			super.commitChanges();
		}

	}

	@Override
	final boolean onActivate(PaintOpInfo info) {
		return this.shapeHelper.isBusy();
	}

	@Override
	final void onFinish(boolean keepSelection) {
		this.updateView(keepSelection, false, false, false);
		this.resetState(keepSelection, false);
	}

	final void updateView(boolean keepSelection, boolean shouldClear, boolean isComplete, boolean drawSelection) {
		this.renderOverlays(this.canvas.getImage(), this.canvas.getImageGraphics(), keepSelection, shouldClear, isComplete, drawSelection);
	}

	/**
	 * Mode 0 only resets. Otherwise the clear overlay is painted into the image and its bounds
	 * join the affected area. Commit is set by any of: that overlay with a complete clearing
	 * operation, no selection, or a floating one; a non-pending floating overlay; or clearing
	 * while the overlay is unmoved or floating. A commit applies the canvas buffer, and resetState
	 * runs last.
	 */
	private void renderOverlays(BufferedImage image, Graphics2D graphics, boolean keepSelection, boolean shouldClear, boolean isComplete, boolean drawSelection) {
		if (this.mode == 0) {
			this.resetState(false, shouldClear);
		} else {
			boolean commit = false;
			boolean repaint = false;
			if (this.clearOverlay != null) {
				this.clearOverlay.paint(image, graphics);
				this.canvas.getAffectedArea().includeRect(this.clearOverlay.getBounds());
				if (this.clearOverlay != null && (isComplete && shouldClear || !this.selection.hasSelection() || this.selection.isFloating())) {
					commit = true;
				}

				repaint = true;
			}

			if (!this.overlayPending && this.selection.getOverlay() != null && this.selection.isFloating()) {
				commit = true;
			}

			if (shouldClear && this.selection.getOverlay() != null && (!this.selection.wasMoved() || this.selection.isFloating())) {
				commit = true;
			}

			// Dropping a held selection cancels any commit. With no selection, the ghost overlay
			// is removed here as well.
			if (!keepSelection) {
				if (this.selection.hasSelection()) {
					if (drawSelection) {
						this.selection.discardSelection();
					} else {
						this.selection.liftSelection();
					}

					commit = false;
				} else {
					this.pendingItems.remove(this.ghostOverlay);
					this.ghostOverlay = null;
					this.selection.discardSelection();
				}

				repaint = true;
			}

			if (repaint) {
				this.canvas.repaint();
			}

			if (commit) {
				this.canvas.applyBuffer(false, true, false);
			}

			this.resetState(keepSelection, shouldClear);
		}
	}

	@Override
	final void commitToHistory() {
		this.resetState(false, false);
	}

	/**
	 * The new mode is 2 only when a selection remains and clearSelection is false; otherwise it is
	 * 0. Every per-operation flag, overlay reference and coordinate returns to its default, and
	 * the affected area is emptied.
	 */
	final void resetState(boolean keepSelection, boolean clearSelection) {
		this.pendingItems.clear();
		if (!keepSelection) {
			this.selection.discardSelection();
		}

		if (!this.selection.hasSelection()) {
			this.setMode((byte) 0);
		} else if (clearSelection) {
			this.setMode((byte) 0);
		} else {
			this.setMode((byte) 2);
		}

		this.pendingItems.remove(this.ghostOverlay);
		this.ghostOverlay = null;
		this.shapeHelper.reset();
		this.updateButtons();
		this.pendingGhostOverlay = null;
		this.imageOverlay = null;
		this.clearOverlay = null;
		this.imageGrabbed = false;
		this.overlayPending = false;
		this.resetPending = false;
		this.lastX = 0;
		this.lastY = 0;
		this.anchorX = 0;
		this.anchorY = 0;
		this.startX = 0;
		this.startY = 0;
		this.canvas.getAffectedArea().reset();
	}

	/**
	 * Cut/keep can change while there is no overlay, or while a pending overlay has not been
	 * grabbed, floated or replaced from outside.
	 */
	final boolean canEditSelection() {
		return this.selection.getOverlay() == null || this.overlayPending && !this.imageGrabbed && !this.selection.isFloating() && !this.resetPending;
	}

	private void updateButtons() {
		boolean editable = this.canEditSelection();
		this.cutTypeButton.setEnabled(editable);
		this.keepTypeButton.setEnabled(editable);
	}
}
