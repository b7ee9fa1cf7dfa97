/*
 * Transform tool that resizes, flips, rotates, skews or applies a perspective to the active
 * operable, which is either the canvas image or the current selection. buildPopup lays out five
 * tabs whose buttons report to actionPerformed. actionPerformed checks the input and calls a
 * schedule method, which works out the output size, may ask canvas.getCropOrScaleDownInfo how to
 * fit a larger result, and passes the real work to frame.runAction. Resize and perspective each
 * keep a dashed overlay whose four draggable corner markers sit in pendingItems under the names
 * "0" and "4", and the perspective spinners mirror those markers. Resize, rotate and perspective
 * save the untouched image to a temp file on first use so later applications restart from it.
 * resetTempState deletes those files when another kind of edit begins, while the resizing,
 * rotating and perspBusy flags hold that deletion off during an operation.
 */
package djbo.hlpt;

import com.jhlabs.image.PerspectiveFilter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Serves as the ActionListener for its own flip, rotate, skew, resize and perspective controls.
 * Those controls exist only between buildPopup and clearState, which sets them back to null.
 */
final class TrnsTl extends Tl implements ActionListener
{	private JTabbedPane tabPane;
	private HIconSingleClickBtn flipHorizButton;
	private HIconSingleClickBtn flipVertButton;
	private JTextField widthField;
	private JTextField heightField;
	private JToggleButton lockAspectButton;
	private JCheckBox smoothCheckBox;
	private HIconSingleClickBtn resizeButton;
	private RotCtrlPl rotateCtrl;
	private JTextField hSkewField;
	private JTextField vSkewField;
	private HIconSingleClickBtn skewButton;
	/**
	 * Size shown in the width and height fields; commitSizeFields, syncSizeFields and
	 * syncFromImage keep these equal to the field text, and a new resize overlay takes its size
	 * from them.
	 */
	private int imageWidth, imageHeight;
	/**
	 * Width divided by height, used by commitSizeFields when the lock is on; syncFromImage and the
	 * lock button set it, so a 200x100 image gives 2.0.
	 */
	private float aspectRatio = 1.0f;
	private GhostDashLnShapeGraphOvrl resizeOverlay;
	/**
	 * Copy of the image saved by the first resize, so later resizes rescale those stored pixels
	 * rather than an already resized image; clearResizeTemp deletes it.
	 */
	private File resizeTempFile;
	/**
	 * True while resizeImage runs; clearResizeTemp returns early while it is set, so any reset
	 * made during the operation keeps the temp file and overlay.
	 */
	private boolean resizing;
	/**
	 * Set when Enter is typed in a size field; with the lock on, actionPerformed derives height
	 * from width when true and width from height otherwise, and the value stays until the next
	 * Enter.
	 */
	private boolean fromWidthField;
	private File rotateTempFile;
	/**
	 * Total angle, modulo 360, applied to the image in rotateTempFile; scheduleRotate adds each
	 * new angle to it while that file exists, and clearRotateTemp resets it to zero.
	 */
	private double rotationAngle;
	private boolean rotating;
	private HIconSingleClickBtn perspectiveButton;
	private JSpinner perspX1, perspY1, perspX2, perspY2, perspX3, perspY3,
		perspX4, perspY4;
	private GhostDashLnShapeGraphOvrl perspOverlay;
	/**
	 * Index of the corner marker being dragged (0 top left, 1 top right, 2 bottom right, 3 bottom
	 * left), or null when none is held; the resize and perspective overlays share it.
	 */
	private Integer dragCorner;
	/**
	 * Set while code writes spinner values, so the spinners' change listener ignores those events
	 * instead of treating them as user edits.
	 */
	private boolean updatingSpinners;
	private File perspTempFile;
	private boolean perspBusy;
	/**
	 * Set when a perspective corner changes through a spinner or a drag; schedulePerspective does
	 * nothing unless it is set, and clears it once the work is scheduled.
	 */
	private boolean pendingPerspective;

	/**
	 * Point from which a Ctrl drag of a corner is restricted; release and commitToHistory clear
	 * it.
	 */
	private Point anchorPoint = null;
	/**
	 * Last pixel position of a selection move by dragging; it stays null until the first drag
	 * event over the selection, which only records it.
	 */
	private Point dragStart = null;

	TrnsTl(HFrm frm, ImCanv canv)
	{	super(frm, canv); }

	/**
	 * Builds one perspective corner spinner for whole numbers from -99999 to 99999, starting at 0.
	 * Its values are 1-based, and spinnerValue subtracts 1 to get the pixel coordinate.
	 */
	private JSpinner createSpinner(char xy, String item,
		ChangeListener listener)
	{	JSpinner spinner = new JSpinner(new SpinnerNumberModel(0,
			-99999, 99999, 1));
		UIUtils.setSpinnerColumns(spinner, 4);
		frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.
			getSpinnerTextField(spinner));
		spinner.setToolTipText(Lang.format(Lang.strings.perspCornerTip, xy,
			item));
		spinner.addChangeListener(listener);
		return spinner;
	}

	@Override
	final Icon getIcon()
	{	return UIUtils.loadIcon("transform.png"); }

	@Override
	final String getName()
	{	return Lang.strings.transformTool; }

	/**
	 * QG.write receives each inner array in order; an array holds either text with an optional
	 * style name or a single icon, and the last icon is taken from the frame's select-area button.
	 */
	@Override
	final void writeHelp(StyledDocument helpDoc)
	{	QG.write(helpDoc, new Object[][] {
				{ "    " },
				{ getIcon() },
				{ "  " },
				{ "Transform Tool:", "bold_und" },
				{ "   Transforms the main image or selected area with resize, "
					+ "flip, rotate, skew, perspective." },
				{ "\n\n              To change the " },
				{ "Size", "regular_und" },
				{ " of the image or selected area, drag the highlighted corner "
					+ "points and then" },
				{ "\n              click the [ " },
				{ UIUtils.loadIcon("green_tick.gif") },
				{ " ] button. You can also type the new width and height "
					+ "directly into the text boxes." },
				{ "\n              If the [ " },
				{ UIUtils.loadIcon("lock.png") },
				{ " ] button is on, then the relative width and height of the "
					+ "image is kept the same." },
				{ "\n\n              Use the [ " },
				{ UIUtils.loadIcon("flip_horiz.png") },
				{ " ] and [ " },
				{ UIUtils.loadIcon("flip_vert.png") },
				{ " ] buttons to " },
				{ "Flip", "regular_und" },
				{ " the image or selected area horizontally or vertically." },
				{ "\n\n              To " },
				{ "Rotate", "regular_und" },
				{ " the image or selected area, enter a rotation in degrees "
					+ "or choose -90, 180, 90 and click the [ "},
				{ UIUtils.loadIcon("rotate.png") },
				{ " ]" },
				{ "\n              button." },
				{ "\n\n              To " },
				{ "Skew", "regular_und" },
				{ " the image or selected area, enter a horzontal and/or "
					+ "vertical skew from -89 to 89 and click the [ " },
				{ UIUtils.loadIcon("green_tick.gif") },
				{ " ]" },
				{ "\n              button." },
				{ "\n\n              To adjust the " },
				{ "Perspective", "regular_und" },
				{ " view of the image or selected area, drag the "
					+ "highlighted corner points and then" },
				{ "\n              click the [ " },
				{ UIUtils.loadIcon("green_tick.gif") },
				{ " ] button.  Hold down the [ Ctrl ] key to restrict "
					+ "movement to just up, down, left and right." },
				{ "\n\n              If an area of the image is selected (the"
					+ "  " },
				{ frame.selectAreaButton.
					getSelectedIcon() },
				{ "  button is on), then only that area will be changed." }
			});
	}

	/**
	 * Saves the tool's settings to PFileManager and throws away all temporary transform state.
	 */
	@Override
	final void onRefresh()
	{	PFileManager.putBoolean("transform_resize_lock_aspect",
			lockAspectButton.isSelected());
		PFileManager.putBoolean("transform_resize_smooth", smoothCheckBox.
			isSelected());
		rotateCtrl.saveSettings("transform_rotation_option",
			"transform_rotation_custom_value");
		// Each clear method returns early while its busy flag is set, so the flags are cleared
		// first; otherwise resetTempState could leave a temp file behind.
		resizing = rotating = perspBusy = false;
		resetTempState(-1);
		PFileManager.putInt("transform_tab_idx", (
			(JTabbedPane)optionsComponent).getSelectedIndex());
		PFileManager.putString("transform_hskew", hSkewField.getText());
		PFileManager.putString("transform_vskew", vSkewField.getText());
	}

	/**
	 * Creates the controls of all five tabs and restores saved settings; every other method that
	 * reads tabPane or the fields needs this to have run. The order of addTab fixes the tab
	 * indices used elsewhere: 0 size, 1 flip, 2 rotate, 3 skew, 4 perspective.
	 */
	@Override
	final HPopupWin buildPopup(PaintOpInfo opi)
	{	tabPane = new JTabbedPane(JTabbedPane.TOP);
		frame.registerComponent("TabPaneTab", tabPane);
		/* FLIP VERTICAL/HORIZONTAL */
		flipHorizButton = UIUtils.createIconButtonFromIcon(
			UIUtils.loadIcon("flip_horiz.png"),
			Lang.strings.flipHorizontalTip, 13, 13);
		flipHorizButton.installKeyListener();
		flipHorizButton.setActionListener(this);
		frame.installKeyBindings(flipHorizButton.getButton(), null);
		flipVertButton = UIUtils.createIconButton("flip_vert.png",
			Lang.strings.flipVerticalTip, 13, 13);
		flipVertButton.installKeyListener();
		flipVertButton.setActionListener(this);
		frame.installKeyBindings(flipVertButton.getButton(), null);
		/* RESIZE */
		lockAspectButton = UIUtils.createLockButton();
		frame.installKeyBindings(lockAspectButton, null);
		// Toggling the lock takes the ratio from the sizes currently entered, so a 300x100 entry
		// gives 3.0, and later width edits keep that ratio.
		lockAspectButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent evt)
			{	aspectRatio = (float)imageWidth / imageHeight; }
		});
		/* ROTATE */
		rotateCtrl = new RotCtrlPl(
			PFileManager.getInt("transform_rotation_option", 0),
			PFileManager.getString("transform_rotation_custom_value", ""),
			null, false, false, frame);
		rotateCtrl.setActionListener(this);
		/* SKEW AND RESIZE BUTTONS */
		skewButton = UIUtils.createTickButton(Lang.strings.applySkewTip);
		skewButton.setActionListener(this);
		frame.installKeyBindings(skewButton.getButton(), null);
		resizeButton = UIUtils.createTickButton(Lang.strings.applyResizeTip);
		resizeButton.setActionListener(this);
		frame.installKeyBindings(resizeButton.getButton(), null);
		/* SMOOTH */
		smoothCheckBox = new JCheckBox(Lang.strings.smoothResize);
		frame.installKeyBindings(smoothCheckBox, null);
		smoothCheckBox.setSelected(PFileManager.getBoolean(
			"transform_resize_smooth", true));
		/* PERSPECTIVE BUTTON */
		perspectiveButton = UIUtils.createTickButton(
			Lang.strings.applyPerspectiveTip);
		perspectiveButton.setActionListener(this);
		frame.installKeyBindings(perspectiveButton.getButton(), null);
		/* SIZE OPTS */
		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 5, 3);
		FlowLayout flo0 = new FlowLayout(FlowLayout.LEFT, 0, 0);
		// Commits the size fields when either field loses focus; the null check skips this once
		// clearState has dropped the fields.
		FocusListener fol = new FocusListener()
		{	public void focusLost(FocusEvent evt)
			{	if (widthField != null) commitSizeFields(); }

			public void focusGained(FocusEvent evt) {}
		};
		KeyAdapter keyAdapter = new KeyAdapter()
		{	@Override
			public void keyReleased(KeyEvent evt)
			{	JTextField source = (JTextField)evt.getSource();
				// Commits after every released key while the field has text, so the overlay
				// follows typing; an emptied field is left alone until it has a value again.
				if (source.getText().length() > 0)
					commitSizeFields();
			}

			@Override
			public void keyTyped(KeyEvent evt)
			{	if (evt.getKeyChar() == '\n')
				{	fromWidthField = (evt.getSource() == widthField);
					resizeButton.click();
				}
			}
		};
		// Both size fields accept numbers from 0 to 999999; commitSizeFields applies the same
		// upper limit.
		widthField = UIUtils.createNumericField("", 5, true, new Double(0.0),
			new Double(999999.0), null);
		widthField.setToolTipText(Lang.strings.widthTip);
		frame.registerComponent("EditableJComboBoxOrTextField", widthField);
		widthField.addKeyListener(keyAdapter);
		widthField.addFocusListener(fol);
		JPanel width_panel = new JPanel(flowLayout);
		width_panel.add(new JLabel(UIUtils.loadIcon(
			"resize_horiz.png")));
		width_panel.add(widthField);
		heightField = UIUtils.createNumericField("", 5, true, new Double(0.0),
			new Double(999999.0), null);
		heightField.setToolTipText(Lang.strings.heightTip);
		frame.registerComponent("EditableJComboBoxOrTextField", heightField);
		heightField.addKeyListener(keyAdapter);
		heightField.addFocusListener(fol);
		JPanel height_panel = new JPanel(flowLayout);
		height_panel.add(new JLabel(UIUtils.loadIcon(
			"resize_vert.png")));
		height_panel.add(heightField);
		lockAspectButton.setSelected(PFileManager.getBoolean(
			"transform_resize_lock_aspect", true));
		JPanel lockPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0,
			2));
		lockPnl.add(lockAspectButton);
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
		pnl.add(resizeButton.getButton());
		JPanel lpnl = new JPanel(new BorderLayout());
		lpnl.add(lockPnl, BorderLayout.NORTH);
		lpnl.add(pnl, BorderLayout.SOUTH);
		JPanel sizeFieldsPnl = new JPanel(new GridLayout(2, 1));
		sizeFieldsPnl.add(width_panel);
		sizeFieldsPnl.add(height_panel);
		JPanel sizePnl = new JPanel(flo0);
		sizePnl.add(new JLabel("  " + Lang.strings.sizeTab + ": "));
		sizePnl.add(sizeFieldsPnl);
		sizePnl.add(lpnl);
		sizePnl.add(UIUtils.createSpacer(35, 1));
		sizePnl.add(smoothCheckBox);
		tabPane.addTab(" " + Lang.strings.sizeTab + " ", UIUtils.loadIcon(
			"size.png"), sizePnl);
		// Tooltip indices follow the order in which the tabs were added.
		tabPane.setToolTipTextAt(0, Lang.strings.sizeTabTip);
		/* FLIP OPTS */
		JPanel flipPnl = new JPanel(flowLayout);
		flipPnl.add(new JLabel(" " + Lang.strings.flipTab + ": "));
		flipPnl.add(flipHorizButton.getButton());
		flipPnl.add(flipVertButton.getButton());
		tabPane.addTab(" " + Lang.strings.flipTab + " ",
			UIUtils.loadIcon("flip_horiz.png"), flipPnl);
		tabPane.setToolTipTextAt(1, Lang.strings.flipTabTip);
		/* ROT OPTS */
		tabPane.addTab(" " + Lang.strings.rotateTab + " ",
			rotateCtrl.getIconButton().getIcon(), rotateCtrl);
		tabPane.setToolTipTextAt(2, Lang.strings.rotateTabTip);
		/* SKEW OPTS */
		KeyAdapter keyPress = new KeyAdapter()
		{	@Override
			public void keyTyped(KeyEvent evt)
			{	if (evt.getKeyChar() == '\n')
				{	skewButton.click(); }
			}
		};
		// Both skew fields accept -89 to 89 and start from the saved text; Enter in either clicks
		// the skew apply button.
		hSkewField = UIUtils.createNumericField("", 4, true, new Double(
			-89.0), new Double(89.0), null);
		hSkewField.setText(PFileManager.getString("transform_hskew", "0"));
		hSkewField.setToolTipText(Lang.format(Lang.strings.hSkewTip,
			-89, 89));
		hSkewField.addKeyListener(keyPress);
		frame.registerComponent("EditableJComboBoxOrTextField", hSkewField);
		JPanel hSkewPan = new JPanel(flowLayout);
		ImageIcon hSkewIcon = UIUtils.loadIcon("skew_horiz.png");
		hSkewPan.add(new JLabel(hSkewIcon));
		hSkewPan.add(hSkewField);
		vSkewField = UIUtils.createNumericField("", 4, true, new Double(
			-89.0), new Double(89.0), null);
		vSkewField.setText(PFileManager.getString("transform_vskew", "0"));
		vSkewField.setToolTipText(Lang.format(Lang.strings.vSkewTip,
			-89, 89));
		vSkewField.addKeyListener(keyPress);
		frame.registerComponent("EditableJComboBoxOrTextField", vSkewField);
		JPanel vSkewPan = new JPanel(flowLayout);
		vSkewPan.add(new JLabel(UIUtils.loadIcon("skew_vert.png")));
		vSkewPan.add(vSkewField);
		JPanel skewFieldsPnl = new JPanel(new GridLayout(2, 1));
		skewFieldsPnl.add(hSkewPan);
		skewFieldsPnl.add(vSkewPan);
		JPanel skewPnl = new JPanel(flo0);
		skewPnl.add(new JLabel("  " + Lang.strings.skewTab + ": "));
		skewPnl.add(skewFieldsPnl);
		skewPnl.add(skewButton.getButton());
		tabPane.addTab(" " + Lang.strings.skewTab + " ", hSkewIcon, skewPnl);
		tabPane.setToolTipTextAt(3, Lang.strings.skewTabTip);
		/* PERSP OPTS */
		ChangeListener cl = new ChangeListener()
		{	public void stateChanged(ChangeEvent evt)
			{	if (!updatingSpinners)
				{	Point2D[] pts = getPerspPoints();
					if (isValidQuad(pts))
					{	updatePerspOverlay(true);
						pendingPerspective = true;
					}
					else
					{	setPerspSpinners((Point2D[])null); }
				}
			}
		};
		perspX1 = createSpinner('x', Lang.strings.topLeft,  cl);
		perspY1 = createSpinner('y', Lang.strings.topLeft,  cl);
		perspX2 = createSpinner('x', Lang.strings.topRight, cl);
		perspY2 = createSpinner('y', Lang.strings.topRight, cl);
		perspX3 = createSpinner('x', Lang.strings.bottomRight, cl);
		perspY3 = createSpinner('y', Lang.strings.bottomRight, cl);
		perspX4 = createSpinner('x', Lang.strings.bottomLeft, cl);
		perspY4 = createSpinner('y', Lang.strings.bottomLeft, cl);
		// One corner image is flipped into four orientations: as loaded for top left, flipped
		// horizontally for top right, flipped both ways for bottom right, and flipped back
		// horizontally, leaving only the vertical flip, for bottom left.
		BufferedImage img1 = UIUtils.loadImage(
			"persppnt.gif");
		ImageIcon ic1 = new ImageIcon(img1);
		BufferedImage img1h = ImUtils.flip(img1, true, false);
		ImageIcon ic1h = new ImageIcon(img1h);
		BufferedImage img1hv = ImUtils.flip(img1h, false, true);
		ImageIcon ic1hv = new ImageIcon(img1hv);
		BufferedImage img1v = ImUtils.flip(img1hv, true, false);
		ImageIcon ic1v = new ImageIcon(img1v);
		JPanel pan1a = new JPanel(flo0);
		pan1a.add(new JLabel(ic1));
		pan1a.add(new JLabel("  X"));
		pan1a.add(perspX1);
		JPanel pan1b = new JPanel(flo0);
		pan1b.add(new JLabel(" Y"));
		pan1b.add(perspY1);
		JPanel pan2a = new JPanel(flo0);
		pan2a.add(new JLabel(ic1h));
		pan2a.add(new JLabel("  X"));
		pan2a.add(perspX2);
		JPanel pan2b = new JPanel(flo0);
		pan2b.add(new JLabel(" Y"));
		pan2b.add(perspY2);
		JPanel pan3a = new JPanel(flo0);
		pan3a.add(new JLabel(ic1hv));
		pan3a.add(new JLabel("  X"));
		pan3a.add(perspX3);
		JPanel pan3b = new JPanel(flo0);
		pan3b.add(new JLabel(" Y"));
		pan3b.add(perspY3);
		JPanel pan4a = new JPanel(flo0);
		pan4a.add(new JLabel(ic1v));
		pan4a.add(new JLabel("  X"));
		pan4a.add(perspX4);
		JPanel pan4b = new JPanel(flo0);
		pan4b.add(new JLabel(" Y"));
		pan4b.add(perspY4);
		// The left column holds top left above bottom left, and the right column holds top right
		// above bottom right.
		JPanel pnl1 = new JPanel(new GridLayout(2, 2, 2, 8));
		pnl1.add(pan1a);
		pnl1.add(pan1b);
		pnl1.add(pan4a);
		pnl1.add(pan4b);
		JPanel pnl3 = new JPanel(new GridLayout(2, 2, 2, 8));
		pnl3.add(pan2a);
		pnl3.add(pan2b);
		pnl3.add(pan3a);
		pnl3.add(pan3b);
		JPanel cornersPnl = new JPanel(new GridLayout(1, 2, 0, 0));
		cornersPnl.add(pnl1);
		cornersPnl.add(pnl3);
		JPanel perspPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0,
			0));
		perspPnl.add(new JLabel("  " + Lang.strings.perspectiveTab + ":   "));
		perspPnl.add(cornersPnl);
		perspPnl.add(perspectiveButton.getButton());
		ImageIcon perspIcon = UIUtils.loadIcon("persp.png");
		tabPane.addTab(" " + Lang.strings.perspectiveTab + " ", perspIcon,
			perspPnl);
		tabPane.setToolTipTextAt(4, Lang.strings.perspectiveTabTip);
		/* SET TABBED PANE */
		tabPane.setSelectedIndex(PFileManager.getInt(
			"transform_tab_idx", 0, 0, tabPane.getTabCount() - 1));
		// On a tab change the size fields are reloaded only when no resize overlay exists, then
		// pendingItems is rebuilt so that only the new tab's overlay markers show.
		tabPane.addChangeListener(new ChangeListener()
		{	public void stateChanged(ChangeEvent evt)
			{	if (resizeOverlay == null)
				{	syncFromImage();
				}
				clearAndRefresh(true);
			}
		});
		optionsComponent = tabPane;
		// syncFromImage and clearAndRefresh read tabPane and optionsComponent, so they run after
		// the tabs have been added.
		syncFromImage();
		clearAndRefresh(true);
		super.buildPopup(opi);
		return null;
	}

	/**
	 * Ends a pending selection move and discards temp state. onRefresh saves the settings while
	 * the controls still exist, and then every control reference is dropped, so buildPopup must
	 * run again before the tool is used.
	 */
	@Override
	final void clearState(PaintOpInfo opi)
	{	PntOperable pntOperable = opi.getOperable();
		if (pntOperable == selection && selection.wasMoved())
		{	pntOperable.endOperation(false, true, false);
		}
		resetTempState(-1);
		canvas.repaint();
		onRefresh();
		tabPane = null;
		widthField = heightField = hSkewField = vSkewField = null;
		resizeTempFile = rotateTempFile = null;
		resizeOverlay = null;
		perspX1 = perspY1 = perspX2 = perspY2 = perspX3 = perspY3 = perspX4 =
			perspY4 = null;
		perspOverlay = null;
		dragCorner = null;
		perspTempFile = null;
		anchorPoint = null;
		flipHorizButton = flipVertButton = null;
		lockAspectButton = null;
		rotateCtrl = null;
		resizeButton = null;
		skewButton = null;
		perspectiveButton = null;
		dragStart = null;
		super.clearState(opi);
	}

	/**
	 * A click is ignored while a resize or perspective is running; otherwise all temporary state
	 * is dropped and the overlays restart from the operable's current size.
	 */
	@Override
	final void onClick(PaintOpInfo opi)
	{	if (perspBusy ||
			 resizing)
		{	return; }
		resetTempState(-1);
		canvas.repaint();
		syncFromImage();
		clearAndRefresh(true);
	}

	@Override
	final void onDeactivate()
	{	resetTempState(-1); }

	@Override
	final void onReset()
	{	resetTempState(-1); }

	@Override
	final void setEnabled(boolean flag)
	{	resetTempState(-1);
		canvas.repaint();
		syncFromImage();
		clearAndRefresh(true);
	}

	/**
	 * Temporary files are discarded before the base class finishes the tool.
	 */
	@Override
	final void onFinish(boolean cancel)
	{	resetTempState(-1);
		super.onFinish(cancel);
	}

	/**
	 * Drag anchors are dropped so the next drag after a history commit starts fresh.
	 */
	@Override
	final void commitToHistory()
	{	anchorPoint = dragStart = null;
		super.commitToHistory();
	}

	/**
	 * Clears temporary data except the kind named by type: 0 keeps the resize data, 2 the rotation
	 * data and 4 the perspective data. -1 and every other value, such as 1 from flip and 3 from
	 * skew, clear all three.
	 */
	private void resetTempState(int type)
	{	if (type != 0)
			clearResizeTemp();
		if (type != 2)
			clearRotateTemp();
		if (type != 4)
			clearPerspTemp();
	}

	/**
	 * Deletes the resize temp file and removes the resize overlay and its markers; it does nothing
	 * while resizing is set.
	 */
	private void clearResizeTemp()
	{	if (resizing)
			return;
		if (resizeTempFile != null)
		{	resizeTempFile.delete();
			resizeTempFile = null;
		}
		// "0" is the name given to the resize overlay in updateResizeOverlay, so this removes only
		// its markers from pendingItems.
		AbstractGraphOvrl.removeByName(pendingItems, "0");
		resizeOverlay = null;
		dragCorner = null;
		resizing = false;
	}

	/**
	 * Deletes the rotation temp file and zeroes the accumulated angle, so the next rotation starts
	 * from the current image; it does nothing while rotating is set.
	 */
	private void clearRotateTemp()
	{	if (rotating)
			return;
		if (rotateTempFile != null)
		{	rotateTempFile.delete();
			rotateTempFile = null;
		}
		rotationAngle = 0.0;
	}

	/**
	 * Besides the temp file and overlay, clears the pending and spinner-update flags, so a later
	 * apply button click does nothing until a corner changes again.
	 */
	private void clearPerspTemp()
	{	if (perspBusy)
			return;
		if (perspTempFile != null)
		{	perspTempFile.delete();
			perspTempFile = null;
		}
		// "4" is the name given to the perspective overlay in updatePerspOverlay.
		AbstractGraphOvrl.removeByName(pendingItems, "4");
		perspOverlay = null;
		dragCorner = null;
		perspBusy = updatingSpinners = pendingPerspective = false;
	}

	/**
	 * Drags a resize or perspective corner marker, or otherwise moves the
	 * selection.
	 */
	@Override
	final void drag(PaintOpInfo opi, boolean shift)
	{	PntOperable pntOperable = opi.getOperable();
		boolean ok = false;
		int mouseInImageDataX = opi.coord.pixelX;
		int mouseInImageDataY = opi.coord.pixelY;
		double mouseInCanvasX = opi.coord.exactX;
		double mouseInCanvasY = opi.coord.exactY;
		// dragCorner is read once, so the event that grabs a corner only records it, and movement
		// starts with the next event.
		Integer dc = dragCorner;
		if (tabPane.getSelectedIndex() == /* tab = */ 0)
		{	/* RESIZE */
			List<GhostPointMarkerGraphOvrl> markerList = resizeOverlay.
				getPointMarkers();
			if (dc != null)
			{	ok = true;
				int mouseInImageDataXOrig = mouseInImageDataX;
				int mouseInImageDataYOrig = mouseInImageDataY;
				int corner = dc;
				// In the resize tab, Ctrl restricts movement only while the aspect lock is off.
				// The first event stores the anchor, and later positions are replaced by the point
				// that Geo.snapToAxis returns for the anchor and mouse.
				if (canvas.ctrlDown &&
					!lockAspectButton.isSelected())
				{	/* Restrict movement relative to the anchor point. */
					if (anchorPoint == null)
					{	anchorPoint = new Point(mouseInImageDataXOrig,
							mouseInImageDataYOrig);
					}
					else
					{	Point2D pt = Geo.snapToAxis(anchorPoint.x, anchorPoint.y,
							mouseInImageDataX, mouseInImageDataY);
						double x = pt.getX();
						double y = pt.getY();
						mouseInImageDataX = (int)Math.round(x);
						mouseInImageDataY = (int)Math.round(y);
					}
				}
				Point2D mouse = new Point2D.Double(mouseInImageDataX,
					mouseInImageDataY);
				// With markers ordered top left, top right, bottom right, bottom left, (corner +
				// 2) % 4 is the diagonally opposite marker, which stays fixed while the corner
				// moves; dragging corner 3 keeps marker 1 in place.
				GhostPointMarkerGraphOvrl ptMarker = markerList.get(
					(corner + 2) % 4);
				Point2D oppositeCorner = ptMarker.getPoint();
				Double fixx = null, fixxw = null, fixy = null, fixyh = null;
				// Left corners (0 and 3) cannot pass to the right of the fixed corner, whose x
				// becomes the right edge; right corners cannot pass to its left, and its x becomes
				// the left edge.
				if (corner == 0 ||
					 corner == 3)
				{	if (mouse.getX() > oppositeCorner.getX())
					{	mouse = new Point2D.Double(oppositeCorner.getX(),
							mouse.getY());
					}
					fixxw = oppositeCorner.getX();
				}
				else
				{	if (mouse.getX() < oppositeCorner.getX())
					{	mouse = new Point2D.Double(oppositeCorner.getX(),
							mouse.getY());
					}
					fixx = oppositeCorner.getX();
				}
				// Top corners (0 and 1) are clamped in the same way against the fixed corner's y,
				// which becomes the bottom edge; bottom corners use it as the top edge.
				if (corner == 0 ||
					 corner == 1)
				{	if (mouse.getY() > oppositeCorner.getY())
					{	mouse = new Point2D.Double(mouse.getX(),
							oppositeCorner.getY());
					}
					fixyh = oppositeCorner.getY();
				}
				else
				{	if (mouse.getY() < oppositeCorner.getY())
					{	mouse = new Point2D.Double(mouse.getX(),
							oppositeCorner.getY());
					}
					fixy = oppositeCorner.getY();
				}
				GhostPointMarkerGraphOvrl corn = markerList.get(corner);
				// When the clamped position equals the marker's current point, nothing is
				// recomputed.
				if (!corn.getPoint().equals(mouse))
				{	double x = mouse.getX();
					double y = mouse.getY();
					double width = Math.abs(x - oppositeCorner.getX());
					double height = Math.abs(y - oppositeCorner.getY());
					// Scales both sides by the larger of the two growth ratios. For a 200x100
					// selection dragged to 300x120 the ratios are 1.5 and 1.2, so the height
					// becomes round(100 * 1.5) = 150.
					if (lockAspectButton.isSelected())
					{	/* Work out whether the width or height needs changing
						 * to best match the aspect ratio. */
						Rectangle rect = pntOperable.
							getSelectionRect();
						double x1 = width / rect.getWidth();
						double y1 = height / rect.getHeight();
						if (x1 > y1)
							height = (double)Math.round(rect.getHeight() * x1);
						else
							width = (double)Math.round(rect.getWidth() * y1);
					}
					// Sizes below one pixel are raised to 1, so the rectangle never collapses.
					if (width < 1.0) width = 1.0;
					if (height < 1.0) height = 1.0;
					// For left or top corners the moving edge is the fixed right or bottom edge
					// minus the new size, so dragging the top left with the lock on still leaves
					// the bottom right exactly where it was.
					if (fixx == null)
						fixx = fixxw - width;
					if (fixy == null)
						fixy = fixyh - height;
					resizeOverlay.setShape(new Rectangle2D.Double(fixx,
						fixy, width, height));
					// The fields are updated from the reshaped overlay first, then its markers in
					// pendingItems are replaced and the canvas repainted.
					syncSizeFields();
					updateResizeOverlay(true);
				}
			}
			else
			{	/* Check if the mouse was clicked near to a corner of the
				 * overlay selection and if so, setup corner drag-resizing. */
				Integer corner = resizeOverlay.findMarkerIndex(mouseInCanvasX,
					mouseInCanvasY);
				// When Ctrl is already down at grab time, the anchor is the grabbed marker's
				// rounded position rather than the first mouse position.
				if (corner != null &&
					 canvas.ctrlDown)
				{	anchorPoint = new Point(
						(int)Math.round(markerList.get(corner).getPoint().
							getX()),
						(int)Math.round(markerList.get(corner).getPoint().
							getY()));
				}
				if (corner != null)
				{	ok = true;
					dragCorner = corner;
				}
			}
		}
		else if (tabPane.getSelectedIndex() == /* tab = */ 4)
		{	/* PERSP */
			List<GhostPointMarkerGraphOvrl> markerList = perspOverlay.
				getPointMarkers();
			if (dc != null)
			{	ok = true;
				// In the perspective tab, Ctrl restricts movement whatever the lock button shows.
				if (canvas.ctrlDown)
				{	/* Restrict movement relative to the anchor point. */
					if (anchorPoint == null)
						anchorPoint = new Point(mouseInImageDataX,
							mouseInImageDataY);
					else
					{	Point2D pt = Geo.snapToAxis(anchorPoint.x, anchorPoint.y,
							mouseInImageDataX, mouseInImageDataY);
						double x = pt.getX();
						double y = pt.getY();
						mouseInImageDataX = (int)Math.round(x);
						mouseInImageDataY = (int)Math.round(y);
					}
				}
				// Builds the quad as it would be after the move, replacing only the dragged
				// corner.
				Point2D[] tempPt = new Point2D[4];
				Point2D mouse = new Point2D.Double(mouseInImageDataX,
					mouseInImageDataY);
				for (int i = 0; i < 4; i++)
				{	if (dc == i)
					{	tempPt[i] = mouse; }
					else
					{	tempPt[i] = markerList.get(i).getPoint(); }
				}
				// The corner moves only when the new quad passes isValidQuad; otherwise the marker
				// stays put. The spinners are then rewritten from the markers and the overlay
				// redrawn.
				if (isValidQuad(tempPt))
				{	GhostPointMarkerGraphOvrl marker = markerList.get(dc);
					marker.setPoint(mouse);
					setPerspSpinners((Point2D[])null);
					updatePerspOverlay(true);
				}
			}
			else
			{	/* Check if the mouse was clicked near to a corner of the
				 * overlay selection and if so, setup corner drag-movement. */
				Integer corner = perspOverlay.findMarkerIndex(mouseInCanvasX,
					mouseInCanvasY);
				if (corner != null &&
					 canvas.ctrlDown)
				{	anchorPoint = new Point(
						(int)Math.round(markerList.get(corner).getPoint().
							getX()),
						(int)Math.round(markerList.get(corner).getPoint().
							getY()));
				}
				// Grabbing a perspective corner marks a perspective as pending even before the
				// corner moves.
				if (corner != null)
				{	ok = true;
					dragCorner = corner;
					pendingPerspective = true;
				}
			}
		}
		// A drag that grabbed no marker moves the selection, provided it started inside the
		// selection or a move is already in progress.
		if (!ok &&
			 pntOperable == selection && (dragStart != null ||
			 selection.overlayContains(mouseInImageDataX, mouseInImageDataY)))
		{	if (dragStart == null)
			{	dragStart = new Point(mouseInImageDataX, mouseInImageDataY);
				// The first event only records the start. Later events move by the distance since
				// the previous event and then advance dragStart, and a non-null dragStart keeps
				// the move going after the pointer leaves the selection.
				return;
			}
			int dx = mouseInImageDataX - dragStart.x;
			int dy = mouseInImageDataY - dragStart.y;
			nudgeBy(dx, dy);
			dragStart.x = mouseInImageDataX;
			dragStart.y = mouseInImageDataY;
		}
	}

	@Override
	final void onRelease(PaintOpInfo opi)
	{	/* Stop dragging any corner point. */
		dragCorner = null;
		anchorPoint = dragStart = null;
	}

	@Override
	final Cursor getCursor(PixelCoord coord)
	{	/* If the mouse is near to a corner of the overlay selection, then
		 * the mouse pointer icon should change to make this apparent. */
		if (dragCorner == null &&
			 dragStart == null &&
			 canvas.getMousePosition() == null)
		{	return HFrm.defaultCursor; }
		// Marker cursors take priority over the move cursor, in the same order that drag checks
		// them.
		if (tabPane.getSelectedIndex() == /* tab = */ 0 &&
			 resizeOverlay != null &&
			 resizeOverlay.findMarkerIndex(coord.exactX, coord.exactY) != null)
		{	return HFrm.markerCursor; }
		else if (tabPane.getSelectedIndex() == /* tab = */ 4 &&
			 perspOverlay != null &&
			 perspOverlay.findMarkerIndex(coord.exactX, coord.exactY)
			 != null)
		{	return HFrm.markerCursor; }
		else if (selection.hasSelection() &&
			 selection.overlayContains(coord.pixelX, coord.pixelY))
		{	return HFrm.moveCursor; }
		return HFrm.defaultCursor;
	}

	@Override
	final boolean onActivate(PaintOpInfo opi)
	{	/* Click the apply button of the selected tab. */
		// The flip and rotate tabs have no apply button here, but the method still returns true
		// for them.
		if (tabPane.getSelectedIndex() == /* tab = */ 0)
		{	resizeButton.click(); }
		else if (tabPane.getSelectedIndex() == /* tab = */ 3)
		{	skewButton.click(); }
		else if (tabPane.getSelectedIndex() == /* tab = */ 4)
		{	perspectiveButton.click(); }
		return true;
	}

	/** Sets or clears the anchor point that restricts perspective corner
	 * movement. */
	@Override
	final void onDragAt(PaintOpInfo opi, boolean active, PixelCoord coord)
	{	if (active)
		{	if (tabPane.getSelectedIndex() == /* tab = */ 4)
			{	if (dragCorner != null)
					anchorPoint = new Point(coord.pixelX, coord.pixelY);
			}
		}
		else
			anchorPoint = null;
	}

	@Override
	final void onEnter(PaintOpInfo opi)
	{	PntOperable pntOperable = opi.getOperable();
		// When the selection has been moved, Enter ends that move operation.
		if (pntOperable == selection && selection.wasMoved())
		{	pntOperable.endOperation(false, true, false);
		}
	}

	@Override
	/* left */
	final void onOpen()
	{	nudgeBy(-1, 0); }

	@Override
	/* right */
	final void onClose()
	{	nudgeBy(1, 0); }

	@Override
	/* up */
	final void onSelect()
	{	nudgeBy(0, -1); }

	@Override
	/* down */
	final void onDeselect()
	{	nudgeBy(0, 1); }

	/**
	 * Acts only when the active operable is the selection, moving it by the given pixels. Both
	 * tool overlays move with it so their markers stay on the selection, and the perspective
	 * spinners are rewritten from the moved markers.
	 */
	private void nudgeBy(int x, int y)
	{	PntOperable pntOperable = canvas.opInfo.getOperable();
		if (pntOperable == selection)
		{	selection.moveOverlay(x, y);
			if (resizeOverlay != null)
			{	resizeOverlay.translate(x, y);
			}
			if (perspOverlay != null)
			{	perspOverlay.translate(x, y);
				setPerspSpinners((Point2D[])null);
			}
			canvas.repaint();
		}
	}

	/**
	 * Make width and height fields reflect width, height of overlay
	 * selection or main image.
	 */
	private void syncFromImage()
	{	if (tabPane.getSelectedIndex() == /* tab = */ 0)
		{	/* RESIZE */
			// Only the size tab is affected. The fields and the ratio are reloaded from the active
			// operable, and an existing overlay snaps back to its selection rectangle.
			PntOperable pntOperable = canvas.opInfo.getOperable();
			imageWidth = pntOperable.getImageWidth();
			imageHeight = pntOperable.getImageHeight();
			widthField.setText(String.valueOf(imageWidth));
			heightField.setText(String.valueOf(imageHeight));
			aspectRatio = (float)imageWidth / (float)imageHeight;
			if (resizeOverlay != null)
			{	resizeOverlay.setShape(pntOperable.
					getSelectionRect());
				updateResizeOverlay(true);
			}
		}
	}

	/**
	 * A flip clears all temporary data, so a later resize, rotation or perspective starts from the
	 * flipped image.
	 */
	private void scheduleFlip(final boolean horiz)
	{	resetTempState(1);
		frame.runAction(new ActionListener()
		{	public void actionPerformed(ActionEvent evt)
			{	flipImage(horiz); }
		}, null);
	}

	private void flipImage(boolean horiz)
	{	System.gc();
		PntOperable pntOperable = canvas.getActiveOperable();
		BufferedImage bufferedImage = pntOperable.getImage();
		BufferedImage output = null;
		AffineTransform tx;
		// Scaling x by -1 after shifting left by the width maps x to width - x; for a 100 pixel
		// wide image, x = 0 goes to 100 and x = 100 to 0, keeping the result within 0 to width.
		if (horiz)
		{	tx = AffineTransform.getScaleInstance(-1.0, 1.0);
			tx.translate(-bufferedImage.getWidth(), 0.0);
		}
		else
		{	tx = AffineTransform.getScaleInstance(1.0, -1.0);
			tx.translate(0.0, -bufferedImage.getHeight());
		}
		// endOperation runs only when transformSelection returns true.
		if (pntOperable.transformSelection(tx, output, true))
		{	pntOperable.endOperation(true, false, false);
		}
	}

	/**
	 * Schedule the image to be resized, checking first whether an enlarged
	 * image needs cropping or scaling down.
	 * @param width    The target new width of the image
	 * @param height   The target new height of the image
	 * @param smooth   Whether to apply smoothing or not
	 */
	private void scheduleResize(final int width, final int height,
		final boolean smooth)
	{	int curWidth = canvas.getActiveOperable().getImageWidth();
		// A non-positive size, or one equal to the current size, schedules nothing.
		int curHeight = canvas.getActiveOperable().getImageHeight();
		if (height <= 0 ||
			 width <= 0 ||
			 (width == curWidth &&
			 height == curHeight))
		{	return; }
		/* Check whether the enlarged image needs cropping or scaling
		 * down. */
		boolean cancelAction = false;
		final CropOrScaleDownInfo info;
		// The areas are multiplied as long values because, for example, 99999 * 99999 exceeds the
		// int range. The canvas is asked how to fit the result only when the area grows, and a
		// cancelled answer schedules nothing.
		if ((1L * width * height) > (1L * curWidth * curHeight))
		{	info = canvas.getCropOrScaleDownInfo(width, height, true);
			cancelAction = info.cancelled;
		}
		else
			info = null;
		if (!cancelAction)
		{	frame.runAction(new ActionListener()
			{	public void actionPerformed(ActionEvent evt)
				{	resizeImage(width, height, smooth, info); }
			}, null);
		}
	}

	/**
	 * Resize the image or selected area to the given new dimensions.  Use of
	 * the fastest algorithm will result in jagged edges being preserved.
	 * @param width   The target new width of the image
	 * @param height  The target new height of the image
	 * @param smooth  Whether to apply smoothing or not
	 * @param info    Whether it is necessary to scale down (or crop) the
	 *                image, or null
	 */
	private void resizeImage(int width, int height, boolean smooth,
		CropOrScaleDownInfo info)
	{	resetTempState(0);
		// Keeping type 0 preserves the resize temp file, so repeated resizes scale the pixels
		// saved before the first one.
		System.gc();
		try
		{	resizing = true;
			PntOperable pntOperable = canvas.getActiveOperable();
			BufferedImage bufferedImage = pntOperable.getImage();
			// With a saved original, that copy replaces the current pixels; on the first resize
			// the current image is saved instead, and a failed save only logs.
			if (resizeTempFile != null)
			{	try
				{	bufferedImage = HFrm.loadTempImage(resizeTempFile); }
				catch (IOException e)
				{	if (HFrm.logErrors)
						ErrorLogger.log("Error loading image from temp file", e);
				}
			}
			else
			{	try
				{	resizeTempFile = frame.saveTempImage(bufferedImage); }
				catch (IOException e)
				{	if (HFrm.logErrors)
						ErrorLogger.log("Error saving image to temp file", e);
				}
			}
			int originalType = bufferedImage.getType();
			BufferedImage renderedSelection = ImUtils.
				composeOverCanvas(pntOperable, bufferedImage, canvas);
			// composeOverCanvas returns a new image when it changed the pixels. The original alpha
			// is then scaled separately and merged back into the result.
			boolean changed = (bufferedImage != renderedSelection);
			BufferedImage mainImageCanv = null;
			// With crop, the result is drawn at the requested size onto a canvas of the fit size,
			// so the parts beyond it are cut off; with scaleDown, the target size itself is
			// replaced by the fit size.
			if (info != null)
			{	if (info.crop)
					mainImageCanv = ImUtils.createArgb(
						/* width = */ info.size.width,
						/* height = */ info.size.height);
				else if (info.scaleDown)
				{	width = info.size.width;
					height = info.size.height;
				}
			}
			BufferedImage alphaChannel = null;
			// The alpha channel is scaled from the image before composition, either into a
			// crop-sized canvas or with SCALE_SMOOTH to the target size.
			if (changed)
			{	if (mainImageCanv != null)
				{	alphaChannel = ImUtils.createArgb(mainImageCanv.getWidth(),
						mainImageCanv.getHeight());
					Graphics2D g2D = alphaChannel.createGraphics();
					g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
					g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
					g2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
					g2D.drawImage(bufferedImage, 0, 0, width, height, canvas);
					g2D.dispose();
				}
				else
				{	alphaChannel = ImUtils.convertToType(bufferedImage.
						getScaledInstance(width, height, Image.SCALE_SMOOTH),
						BufferedImage.TYPE_INT_ARGB);
				}
			}
			Image newImage_;
			BufferedImage newImage;
			if (mainImageCanv != null)
			{	newImage = mainImageCanv;
				boolean hasAlpha = ImUtils.
					hasTransparentPixels(renderedSelection);
				Graphics2D g2D = mainImageCanv.createGraphics();
				g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
				// The quality rendering hint is set only when the composed selection has no
				// transparent pixels.
				if (!hasAlpha)
					g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				g2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				// AlphaComposite.Src copies source pixels, alpha included, instead of blending
				// them with the blank canvas.
				g2D.setComposite(AlphaComposite.Src);
				g2D.drawImage(renderedSelection, 0, 0, width, height, canvas);
				g2D.dispose();
			}
			else if (smooth)
			{	newImage_ = Toolkit.getDefaultToolkit().createImage(
					new FilteredImageSource(renderedSelection.getSource(),
					new HArAvSclFlt(width, height)));
				newImage = ImUtils.convertToType(newImage_, originalType);
			}
			else
			{	newImage_ = renderedSelection.getScaledInstance(width, height,
					Image.SCALE_REPLICATE);
				newImage = ImUtils.convertToType(newImage_, originalType);
			}
			if (alphaChannel != null)
			{	/* Merge the scaled alpha channel into the new image. */
				ImUtils.mergeAlpha(newImage, alphaChannel);
			}
			// A resize dragged from a left or top corner moves the overlay's origin, so the
			// selection is moved to that origin before the new pixels are applied.
			if (pntOperable == selection)
			{	/* Move the selection to the top left of the resize
				 * overlay. */
				Rectangle rect = resizeOverlay.getBounds();
				selection.moveOverlay(rect.x -
					selection.getOverlayX(), rect.y -
					selection.getOverlayY());
			}
			// After a successful apply, the overlay is reset to the new selection rectangle so
			// further drags start from the result.
			if (pntOperable.applyImage(newImage, true))
			{	pntOperable.endOperation(true, false, false);
				if (resizeOverlay != null)
				{	resizeOverlay.setShape(pntOperable.
						getSelectionRect());
					updateResizeOverlay(true);
				}
			}
		}
		finally
		{	resizing = false; }
	}

	/**
	 * Schedule the image to be rotated, checking first whether the rotated
	 * image needs cropping or scaling down.
	 * @param angle  The target clockwise angle of rotation
	 */
	private void scheduleRotate(double angle)
	{	if (angle % 360.0 == 0.0) return;
		System.gc();
		int width = -1, height = -1;
		boolean cancelAction = false;
		CropOrScaleDownInfo info = null;
		BufferedImage curImage = canvas.getActiveOperable().getImage();
		// Java's % keeps the sign, so -450 becomes -90 here and is turned into 270 further down.
		angle = angle % 360.0;
		// While a rotation temp file exists, the saved original is rotated by the new total angle;
		// turning by 30 and then 30 again rotates the original once by 60.
		if (rotateTempFile != null)
		{	/* Rotate the saved original by the accumulated angle. */
			try
			{	curImage = HFrm.loadTempImage(rotateTempFile);
				angle = (rotationAngle + angle) % 360.0;
			}
			catch (IOException e)
			{	if (HFrm.logErrors)
					ErrorLogger.log("Error loading image from temp file", e);
			}
		}
		rotationAngle = angle;
		double tempAngle = angle;
		if (tempAngle < 0) tempAngle += 360.0;
		// Only angles that are not right angles need a larger bounding box. For a 100x50 image at
		// 30 degrees it is ceil(86.6 + 25) = 112 wide and ceil(50 + 43.3) = 94 tall, and the
		// canvas is asked how to fit that.
		if ((tempAngle % 90.0) != 0.0)
		{	int oldWidth = curImage.getWidth();
			int oldHeight = curImage.getHeight();
			double radianAngle = (tempAngle * 2.0 * Math.PI) / 360.0;
			double cos = Math.cos(radianAngle);
			double sin = Math.sin(radianAngle);
			width = (int)Math.ceil(
				Math.abs(oldWidth * cos) + Math.abs(oldHeight * sin));
			height = (int)Math.ceil(
				Math.abs(oldWidth * sin) + Math.abs(oldHeight * cos));
			info = canvas.getCropOrScaleDownInfo(width, height, true);
			cancelAction = info.cancelled;
		}
		// The values are copied into final locals for the scheduled listener.
		if (!cancelAction)
		{	final double defAngle = tempAngle;
			final BufferedImage defCurImage = curImage;
			final int defWidth = width;
			final int defHeight = height;
			final CropOrScaleDownInfo defInfo = info;
			frame.runAction(new ActionListener()
				{	public void actionPerformed(ActionEvent evt)
					{	rotateImage(defAngle, defCurImage, defWidth, defHeight, defInfo); }
				}, null);
		}
	}

	/**
	 * Rotate the image by the given clockwise angle.
	 * @param angle     The target clockwise angle of rotation in degrees
	 * @param curImage  Current image to be rotated
	 * @param width     Target width of rotated image
	 * @param height    Target height of rotated image
	 * @param info      Whether it is necessary to scale down (or crop) the
	 *                  image
	 */
	private void rotateImage(double angle, BufferedImage curImage, int width,
		int height, CropOrScaleDownInfo info)
	{	resetTempState(2);
		// Keeping type 2 preserves the rotation temp file and its accumulated angle across
		// rotations.
		try
		{	rotating = true;
			boolean noResize = true;
			PntOperable pntOperable = canvas.getActiveOperable();
			AffineTransform translateTx = null;
			AffineTransform scaleTx = null;
			BufferedImage mainImageCanv = null;
			int oldWidth = curImage.getWidth();
			int oldHeight = curImage.getHeight();
			double tempAngle = angle;
			double radianAngle = (tempAngle * 2.0 * Math.PI) / 360.0;
			double xOrigin = 0.0, yOrigin = 0.0;
			// Right angles turn about a centre that lands the result at 0,0: at 90 degrees about
			// (h/2, h/2), the corners (0,h) and (w,0) of a w by h image move to (0,0) and (h,w),
			// filling an h by w box. 180 turns about the image centre and 270 about (w/2, w/2); an
			// accumulated 0 rotates by nothing.
			if (tempAngle == 0)
				xOrigin = yOrigin = (double)(oldHeight) * 0.5;
			else if (tempAngle == 90)
				xOrigin = yOrigin = (double)(oldHeight) * 0.5;
			else if (tempAngle == 180)
			{	xOrigin = (double)(oldWidth) * 0.5;
				yOrigin = (double)(oldHeight) * 0.5;
			}
			else if (tempAngle == 270)
				xOrigin = yOrigin = (double)(oldWidth) * 0.5;
			else
			{	if (rotateTempFile == null)
				{	try
					{	rotateTempFile = frame.saveTempImage(curImage); }
					catch (IOException e)
					{	if (HFrm.logErrors)
							ErrorLogger.log("Error saving image to temp file", e);
					}
				}
				double cos = Math.cos(radianAngle);
				double sin = Math.sin(radianAngle);
				/* Rotated corners, relative to the rotated top left. */
				double topRightX = cos * oldWidth;
				double topRightY = sin * oldWidth;
				double bottomLeftX = -sin * oldHeight;
				double bottomLeftY = cos * oldHeight;
				double bottomRightX = bottomLeftX + topRightX;
				double bottomRightY = bottomLeftY + topRightY;
				double minX = Math.min(Math.min(0.0d, topRightX),
					Math.min(bottomRightX, bottomLeftX));
				int origOffLeft = 0, origOffTop = 0;
				if (minX < 0.0)
					origOffLeft = (int)Math.ceil(-minX);
				double minY = Math.min(Math.min(0.0d, topRightY),
					Math.min(bottomRightY, bottomLeftY));
				if (minY < 0.0)
					origOffTop = (int)Math.ceil(-minY);
				if (origOffLeft != 0 ||
					 origOffTop != 0)
				{	translateTx = AffineTransform.
						getTranslateInstance(origOffLeft, origOffTop);
				}
				// The scale divides by the box size plus one, and a crop draws into a blank image
				// of the fit size.
				if (info.scaleDown)
				{	scaleTx = AffineTransform.getScaleInstance((1.0 *
						(double)info.size.getWidth()) / (double)(width + 1),
						(1.0 * (double)info.size.getHeight()) /
						(double)(height + 1));
				}
				else if (info.crop)
					mainImageCanv = pntOperable.createBlankImage(
						/* width = */ info.size.width,
						/* height = */ info.size.height);
				noResize = false;
			}
			AffineTransform rotateTx = AffineTransform.getRotateInstance(
				radianAngle, xOrigin, yOrigin);
			// concatenate makes the rotation apply first and the translation after it; the scale,
			// when present, is applied last of all.
			if (translateTx != null)
			{	translateTx.concatenate(rotateTx);
				rotateTx = translateTx;
			}
			if (scaleTx != null)
			{	scaleTx.concatenate(rotateTx);
				rotateTx = scaleTx;
			}
			if (pntOperable.transformImage(rotateTx, curImage,
				mainImageCanv, noResize))
			{	pntOperable.endOperation(true, false, false);
			}
		}
		finally
		{	rotating = false; }
	}

	/**
	 * Schedule the image to be skewed as required.
	 * @param hSkew  The horizontal skew angle in degrees
	 * @param vSkew  The vertical skew angle in degrees
	 */
	private void scheduleSkew(int hSkew, int vSkew)
	{	System.gc();
		// Values outside -89..89 or a zero skew on both axes schedule nothing.
		if (hSkew < -89 ||
			 hSkew > 89 ||
			 vSkew < -89 ||
			 vSkew > 89 ||
			 (hSkew == 0.0 &&
			 vSkew == 0.0))
		{	return; }
		int oldWidth = canvas.getActiveOperable().getImageWidth();
		int oldHeight = canvas.getActiveOperable().getImageHeight();
		// h and v are the sideways offsets in pixels. For example, hSkew 45 on a height of 100
		// gives h = 100. The new width adds |h|, so the bounds grow by the offset either way.
		double h = (double)oldHeight * Math.tan(hSkew * 2.0 * Math.PI / 360.0);
		double v = (double)oldWidth * Math.tan(vSkew * 2.0 * Math.PI / 360.0);
		int newWidth = (int)Math.ceil((double)oldWidth + Math.abs(h));
		int newHeight = (int)Math.ceil((double)oldHeight + Math.abs(v));
		// These carry the pixel offsets h and v. skewImage
		// divides them again by the image size to get the shear factors.
		final double hOffset = h;
		final double vOffset = v;
		final CropOrScaleDownInfo info = canvas.getCropOrScaleDownInfo(
			newWidth, newHeight, true);
		final int defNewWidth = newWidth;
		final int defNewHeight = newHeight;
		if (!info.cancelled)
		{	frame.runAction(new ActionListener()
			{	public void actionPerformed(ActionEvent evt)
				{	skewImage(defNewWidth, defNewHeight, hOffset, vOffset, info); }
			}, null);
		}
	}

	/**
	 * Recovers the shear factors by dividing the offsets by the image size, then builds translate,
	 * shear and optional scale, applied to each point in reverse order: scale first, then shear,
	 * then translate.
	 */
	private void skewImage(int newWidth, int newHeight,
		double hOffset, double vOffset, CropOrScaleDownInfo info)
	{	resetTempState(3);
		PntOperable pntOperable = canvas.getActiveOperable();
		BufferedImage curImage = pntOperable.getImage();
		int width = curImage.getWidth();
		int height = curImage.getHeight();
		double h = hOffset / (double)height;
		double v = vOffset / (double)width;
		// With scaleDown, the offsets shrink by the fit ratio, while the shear factors stay as
		// they were computed above.
		if (info.scaleDown)
		{	hOffset *= (double)info.size.getWidth() /
				(double)newWidth;
			vOffset *= (double)info.size.getHeight() /
				(double)newHeight;
		}
		AffineTransform tx = new AffineTransform();
		// Only positive offsets need a shift. With hSkew 45 on a 100 pixel tall image the factor
		// is 1 and the offset 100: point (0,0) maps to x 100 and (0,100) to x 0. A negative skew
		// stays at x 0 or more without a shift.
		if (hOffset > 0 ||
			 vOffset > 0)
		{	tx.translate((hOffset > 0)? hOffset: 0,
				(vOffset > 0)? vOffset: 0);
		}
		tx.shear(-h, -v);
		BufferedImage output = null;
		if (info.scaleDown)
		{	tx.scale((1.0 * (double)info.size.getWidth()) /
				(double)(newWidth + 1), (1.0 * (double)info.size.getHeight()) /
				(double)(newHeight + 1));
		}
		else if (info.crop)
		{	output = pntOperable.createBlankImage(
				/* width = */ info.size.width,
				/* height = */ info.size.height);
		}
		// A crop passes a blank output image of the fit size; otherwise output stays null.
		if (pntOperable.transformSelection(tx, output, false))
		{	pntOperable.endOperation(true, false, false);
		}
	}

	/**
	 * Nothing happens unless a corner changed since the last perspective, so the apply button has
	 * no effect on an untouched quad.
	 */
	private void schedulePerspective(Point2D origPt1, Point2D origPt2,
		Point2D origPt3, Point2D origPt4)
	{	if (!pendingPerspective) return;
		System.gc();
		// The corners are rounded outward (floor for left and top, ceil for right and bottom) into
		// a closed polygon, and its bounds give the size that the canvas is asked to fit without
		// enlarging; spinner corners are whole numbers, so these roundings leave them unchanged.
		Polygon mainPoly = new Polygon();
		mainPoly.addPoint((int)Math.floor(origPt1.getX()),
			(int)Math.floor(origPt1.getY()));
		mainPoly.addPoint((int)Math.ceil(origPt2.getX()),
			(int)Math.floor(origPt2.getY()));
		mainPoly.addPoint((int)Math.ceil(origPt3.getX()),
			(int)Math.ceil(origPt3.getY()));
		mainPoly.addPoint((int)Math.floor(origPt4.getX()),
			(int)Math.ceil(origPt4.getY()));
		mainPoly.addPoint((int)Math.floor(origPt1.getX()),
			(int)Math.floor(origPt1.getY()));
		Rectangle bounds = mainPoly.getBounds();
		final int width = bounds.width;
		final int height = bounds.height;
		final CropOrScaleDownInfo info = canvas.getCropOrScaleDownInfo(width,
			height, false);
		if (!info.cancelled)
		{	frame.runAction(new ActionListener()
			{	public void actionPerformed(ActionEvent evt)
				{	perspectiveImage(origPt1, origPt2, origPt3, origPt4, width,
					height, info); }
			}, null);
			// The pending flag is cleared only when the work is actually scheduled, so after a
			// cancelled fit the same quad can be applied again.
			pendingPerspective = false;
		}
	}

	private void perspectiveImage(Point2D origPt1, Point2D origPt2,
		Point2D origPt3, Point2D origPt4, int width, int height,
		CropOrScaleDownInfo info)
	{	resetTempState(4);
		try
		{	perspBusy = true;
			PntOperable pntOperable = canvas.getActiveOperable();
			BufferedImage curImage = pntOperable.getImage();
			if (perspTempFile != null)
			{	try
				{	curImage = HFrm.loadTempImage(perspTempFile); }
				catch (IOException e)
				{	if (HFrm.logErrors)
						ErrorLogger.log("Error loading image from temp file", e);
				}
			}
			else
			{	try
				{	perspTempFile = frame.saveTempImage(curImage); }
				catch (IOException e)
				{	if (HFrm.logErrors)
						ErrorLogger.log(e);
				}
			}
			// With scaleDown, the image and all four corners are scaled by the same factors, fit
			// size divided by quad bounds, using bicubic interpolation.
			if (info.scaleDown)
			{	AffineTransformOp aOp;
				double xScale = info.size.getWidth() / width;
				double yScale = info.size.getHeight() / height;
				origPt1 = new Point2D.Double(origPt1.getX() * xScale,
					origPt1.getY() * yScale);
				origPt2 = new Point2D.Double(origPt2.getX() * xScale,
					origPt2.getY() * yScale);
				origPt3 = new Point2D.Double(origPt3.getX() * xScale,
					origPt3.getY() * yScale);
				origPt4 = new Point2D.Double(origPt4.getX() * xScale,
					origPt4.getY() * yScale);
				aOp = new AffineTransformOp(AffineTransform.getScaleInstance(
					xScale, yScale), AffineTransformOp.TYPE_BICUBIC);
				curImage = aOp.filter(curImage, null);
			}
			// The corners are pixel positions; the right and bottom ones lie one pixel further
			// out, as updatePerspOverlay draws them, so the quad takes in the last column and row.
			PerspectiveFilter filt = new PerspectiveFilter();
			filt.setCorners(
				(float)origPt1.getX(), (float)origPt1.getY(),
				(float)origPt2.getX() + 1, (float)origPt2.getY(),
				(float)origPt3.getX() + 1, (float)origPt3.getY() + 1,
				(float)origPt4.getX(), (float)origPt4.getY() + 1);
			// pts holds the same point objects as origPt1 to origPt4, so the shifts below also
			// change those points, and setPerspSpinners later receives the moved values.
			Point2D[] pts = new Point2D[4];
			pts[0] = origPt1;
			pts[1] = origPt2;
			pts[2] = origPt3;
			pts[3] = origPt4;
			/* Find the top-left extent of the points. */
			double minX = Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			for (int i = 0; i < 4; i++)
			{	if (pts[i].getX() < minX)
					minX = pts[i].getX();
				if (pts[i].getY() < minY)
					minY = pts[i].getY();
			}
			int shiftX = 0;
			int shiftY = 0;
			// Images without full translucency are converted to TYPE_INT_ARGB so the result has an
			// alpha channel.
			if (curImage.getTransparency() !=
				Transparency.TRANSLUCENT)
			{	curImage = ImUtils.convertToType(
					(Image)curImage, BufferedImage.TYPE_INT_ARGB);
			}
			BufferedImage newImage = null;
			if (pntOperable == canvas)
			{	/* Shift the points so the top-left lies at 0,0. */
				// For the canvas, the quad is moved so its smallest x and y lie at 0,0. The shape
				// uses the same +1 right and bottom edges as the overlay, and
				// ImUtils.filterWithFill receives the filter, image, shape and
				// frame.backgroundPaint.
				if (minX != 0.0 || minY != 0.0)
				{	double x = -minX;
					double y = -minY;
					for (int i = 0; i < 4; i++)
						pts[i].setLocation(pts[i].getX() + x,
							pts[i].getY() + y);
				}
				/* Set persp shape and fill it. */
				GeneralPath persObjShape = new GeneralPath();
				persObjShape.moveTo((float)pts[0].getX(),
					(float)pts[0].getY());
				persObjShape.lineTo((float)(pts[1].getX() + 1),
					(float)pts[1].getY());
				persObjShape.lineTo((float)(pts[2].getX() + 1),
					(float)(pts[2].getY() + 1));
				persObjShape.lineTo((float)pts[3].getX(),
					(float)(pts[3].getY() + 1));
				persObjShape.lineTo((float)pts[0].getX(),
					(float)pts[0].getY());
				newImage = ImUtils.filterWithFill(filt, curImage, persObjShape,
					frame.backgroundPaint, canvas);
			}
			else if (pntOperable == selection)
			{	curImage = filt.filter(curImage, null);
				/* Crop the filtered image. */
				ImUtils.TrimmedImageIncSection cropData = ImUtils.
					trim(curImage);
				newImage = cropData.image;
				cropData.image = null;
				int offLeft = cropData.bounds.x;
				int offTop = cropData.bounds.y;
				shiftX = ((int)minX - selection.getOverlayX()) +
					offLeft;
				shiftY = ((int)minY - selection.getOverlayY()) +
					offTop;
				// Moving the shape by -(overlayX + shiftX) places the quad's smallest x at
				// -offLeft, the trimmed image's own coordinates, and y works the same way, so
				// clipToShape cuts along the quad.
				double x = -selection.getOverlayX() - shiftX;
				double y = -selection.getOverlayY() - shiftY;
				GeneralPath persObjShape = new GeneralPath();
				persObjShape.moveTo((float)(pts[0].getX() + x),
					(float)(pts[0].getY() + y));
				persObjShape.lineTo((float)(pts[1].getX() + x + 1),
					(float)(pts[1].getY() + y));
				persObjShape.lineTo((float)(pts[2].getX() + x + 1),
					(float)(pts[2].getY() + y + 1));
				persObjShape.lineTo((float)(pts[3].getX() + x),
					(float)(pts[3].getY() + y + 1));
				persObjShape.lineTo((float)(pts[0].getX() + x),
					(float)(pts[0].getY() + y));
				ImUtils.clipToShape(newImage, null,
					persObjShape, canvas);
			}
			// Only on a successful apply is the selection moved, and the spinners and overlay are
			// rebuilt from the corners actually used, before the operation is ended.
			if (pntOperable.applyImage(newImage, false))
			{	if (pntOperable == selection)
				{	if (shiftX != 0 ||
						 shiftY != 0)
					{	((SelAra)pntOperable).moveOverlay(shiftX,
							shiftY);
					}
				}
				setPerspSpinners(pts);
				updatePerspOverlay(false);
				pntOperable.endOperation(true, false, false);
			}
		}
		finally
		{	perspBusy = false; }
	}

	/** Callback methods, see {@link ActionListener} */
	public final void actionPerformed(final ActionEvent evt)
	{	Object source = evt.getSource();
		if (source == flipHorizButton)
		{	scheduleFlip(true); }
		else if (source == flipVertButton)
		{	scheduleFlip(false); }
		else if (source == rotateCtrl)
		{	double angle = rotateCtrl.getAngle(true);
			/* Now try to apply the rotation. */
			if (!Double.isNaN(angle))
				scheduleRotate(angle);
		}
		else if (source == skewButton)
		{	int hSkew = 0, vSkew = 0;
			boolean err = false;
			try
			{	String hSkewString = hSkewField.getText();
				String vSkewString = vSkewField.getText();
				// Blank skew fields count as 0. DecimalFormat.parse reads the leading number and
				// the cast truncates, so 45.9 becomes 45; unparsable text or a value outside
				// -89..89 shows the range message instead.
				if (hSkewString.trim().equals("")) hSkewString = "0";
				if (vSkewString.trim().equals("")) vSkewString = "0";
				DecimalFormat decimalFormat = new DecimalFormat("0.########");
				Number number = decimalFormat.parse(hSkewString);
				hSkew = (int)number.doubleValue();
				number = decimalFormat.parse(vSkewString);
				vSkew = (int)number.doubleValue();
				if (hSkew < -89 ||
					 hSkew > 89 ||
					 vSkew < -89 ||
					 vSkew > 89)
				{	err = true; }
			}
			catch (ParseException e)
			{	err = true; }
			if (!err)
				scheduleSkew(hSkew, vSkew);
			else
			{	JOptionPane.showMessageDialog(canvas,
					Lang.format(Lang.strings.skewRangeError, -89, 89),
						"HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (source == resizeButton)
		{	/* Calculate the new width and height. */
			// Unparsable or non-positive entries fall back to the operable's current size.
			int width = canvas.getActiveOperable().getImageWidth();
			int height = canvas.getActiveOperable().getImageHeight();
			int oldWidth = width;
			int oldHeight = height;
			boolean smooth = smoothCheckBox.isSelected();
			Number number;
			DecimalFormat decimalFormat = new DecimalFormat("0.########");
			try
			{	number = decimalFormat.parse(widthField.getText());
				width = (int)number.doubleValue();
				if (width <= 0) width = oldWidth;
			}
			catch (ParseException e)
			{	/* Do nothing. */ }
			try
			{	number = decimalFormat.parse(heightField.getText());
				height = (int)number.doubleValue();
				if (height <= 0) height = oldHeight;
			}
			catch (ParseException e)
			{	/* Do nothing. */ }
			// With the lock on, the other side follows the edited one using integer arithmetic:
			// 200x100 with width 300 from the width field gives height 100 * 300 / 200 = 150,
			// never below 1.
			if (lockAspectButton.isSelected())
			{	if (fromWidthField)
				{	height = oldHeight * width / oldWidth;
					if (height < 1) height = 1;
				}
				else
				{	width = oldWidth * height / oldHeight;
					if (width < 1) width = 1;
				}
			}
			scheduleResize(width, height, smooth);
			// The fields are then reset to the operable's size at this point.
			imageWidth = canvas.getActiveOperable().getImageWidth();
			imageHeight = canvas.getActiveOperable().getImageHeight();
			widthField.setText("" + imageWidth);
			heightField.setText("" + imageHeight);
		}
		else if (source == perspectiveButton)
		{	Point2D origPt1 = new Point2D.Double(spinnerValue(perspX1),
				spinnerValue(perspY1));
			Point2D origPt2 = new Point2D.Double(spinnerValue(perspX2),
				spinnerValue(perspY2));
			Point2D origPt3 = new Point2D.Double(spinnerValue(perspX3),
				spinnerValue(perspY3));
			Point2D origPt4 = new Point2D.Double(spinnerValue(perspX4),
				spinnerValue(perspY4));
			schedulePerspective(origPt1, origPt2, origPt3, origPt4);
		}
	}

	/**
	 * Check the width and height fields, correct out-of-range values, keep
	 * the aspect ratio if locked and update the resize overlay.
	 */
	private void commitSizeFields()
	{	int width = imageWidth;
		// Starts from the last committed size, so an unparsable field keeps its previous value.
		int height = imageHeight;
		Number number;
		DecimalFormat decimalFormat = new DecimalFormat("0.########");
		try
		{	number = decimalFormat.parse(widthField.getText());
			// 0 becomes 1, a negative value keeps the last committed size, and values above 999999
			// are capped.
			width = (int)number.doubleValue();
			if (width == 0)
				width = 1;
			else if (width < 0)
				width = imageWidth;
			else if (width > 999999)
				width = 999999;
		}
		catch (ParseException e)
		{	/* Do nothing. */ }
		try
		{	number = decimalFormat.parse(heightField.getText());
			height = (int)number.doubleValue();
			if (height == 0)
				height = 1;
			else if (height < 0)
				height = imageHeight;
			else if (height > 999999)
				height = 999999;
		}
		catch (ParseException e)
		{	/* Do nothing. */ }
		// With the lock on, a changed width sets the height to width / aspectRatio, truncated: a
		// ratio of 2.0 and width 300 give 150. Otherwise a changed height sets the width; if both
		// changed, the width wins.
		if (lockAspectButton.isSelected())
		{	if (width != imageWidth)
			{	height = (int)(width / aspectRatio);
				if (height <= 0)
					height = 1;
			}
			else if (height != imageHeight)
			{	width = (int)(height * aspectRatio);
				if (width <= 0)
					width = 1;
			}
		}
		imageWidth = width;
		imageHeight = height;
		String w = "" + width;
		String h = "" + height;
		// A field is rewritten only when its trimmed text differs from the committed value.
		if (!w.equals(widthField.getText().trim()))
			widthField.setText(w);
		if (!h.equals(heightField.getText().trim()))
			heightField.setText(h);
		// The overlay keeps its top-left corner and takes the new size.
		if (resizeOverlay != null)
		{	Rectangle rect = resizeOverlay.getBounds();
			resizeOverlay.setShape(new Rectangle2D.Double(
				(double)rect.x, (double)rect.y,
				(double)width, (double)height));
			updateResizeOverlay(true);
		}
	}

	/**
	 * Empties pendingItems, then lets each update method add back its overlay's markers; only the
	 * overlay of the selected tab is restored.
	 */
	private void clearAndRefresh(boolean repaint)
	{	pendingItems.clear();
		updateResizeOverlay(false);
		updatePerspOverlay(false);
		if (repaint)
			canvas.repaint();
	}

	/**
	 * On the size tab, creates the green overlay on first use at the operable's overlay position
	 * with the size from imageWidth and imageHeight. Removing by name before collecting keeps
	 * repeated calls from adding duplicate markers.
	 */
	private void updateResizeOverlay(boolean repaint)
	{	if (tabPane.getSelectedIndex() == /* tab = */ 0)
		{	if (resizeOverlay == null)
			{	resizeOverlay = new GhostDashLnShapeGraphOvrl(canvas,
					LnDec.dashPatterns[17], 2.5f, false);
				resizeOverlay.setName("0");
				resizeOverlay.enableMarkers(true, 18.0d, (byte)1);
				resizeOverlay.setDarkColor(Color.green);
				resizeOverlay.setAnimationFlags(18);
				PntOperable pntOperable = canvas.opInfo.getOperable();
				float x = pntOperable.getOverlayX();
				float y = pntOperable.getOverlayY();
				resizeOverlay.setShape(new Rectangle2D.Double(x, y,
					imageWidth, imageHeight));
			}
			AbstractGraphOvrl.removeByName(pendingItems, "0");
			resizeOverlay.collectMarkers(pendingItems);
			if (repaint)
				canvas.repaint();
		}
	}

	private void updatePerspOverlay(boolean repaint)
	{	if (tabPane.getSelectedIndex() == /* tab = */ 4)
		{	if (perspOverlay == null)
			{	/* Set the spinners to the corners of the working area. */
				// A new overlay starts at the operable's pixel corners. For a 100x50 image at 0,0
				// the spinners show 1,1 / 100,1 / 100,50 / 1,50, which spinnerValue reads as 0,0 /
				// 99,0 / 99,49 / 0,49.
				PntOperable pntOperable = canvas.opInfo.getOperable();
				int overlayX = pntOperable.getOverlayX();
				int overlayY = pntOperable.getOverlayY();
				int x1 = overlayX + 1;
				int y1 = overlayY + 1;
				int x2 = x1 + pntOperable.getImageWidth() - 1;
				int y2 = y1 + pntOperable.getImageHeight() - 1;
				updatingSpinners = true;
				perspX1.setValue(Integer.valueOf(x1));
				perspY1.setValue(Integer.valueOf(y1));
				perspX2.setValue(Integer.valueOf(x2));
				perspY2.setValue(Integer.valueOf(y1));
				perspX3.setValue(Integer.valueOf(x2));
				perspY3.setValue(Integer.valueOf(y2));
				perspX4.setValue(Integer.valueOf(x1));
				perspY4.setValue(Integer.valueOf(y2));
				updatingSpinners = false;
				perspOverlay = new GhostDashLnShapeGraphOvrl(canvas,
					LnDec.dashPatterns[17], 2.5f, false);
				perspOverlay.setName("4");
				perspOverlay.enableMarkers(true, 18.0d, (byte)1);
				perspOverlay.setDarkColor(Color.red);
				perspOverlay.setAnimationFlags(18);
			}
			Point2D[] pts = getPerspPoints();
			if (pts != null)
			{	GeneralPath persObjShape = new GeneralPath();
				persObjShape.moveTo((float)pts[0].getX(),
					(float)pts[0].getY());
				persObjShape.lineTo((float)(pts[1].getX() + 1.0),
					(float)pts[1].getY());
				persObjShape.lineTo((float)(pts[2].getX() + 1.0),
					(float)(pts[2].getY() + 1.0));
				persObjShape.lineTo((float)pts[3].getX(),
					(float)(pts[3].getY() + 1.0));
				persObjShape.lineTo((float)pts[0].getX(),
					(float)pts[0].getY());
				perspOverlay.setShape(persObjShape);
			}
			AbstractGraphOvrl.removeByName(pendingItems, "4");
			perspOverlay.collectMarkers(pendingItems);
			if (repaint)
				canvas.repaint();
		}
	}

	/**
	 * Returns 0-based corners from the spinners in the order top left, top right, bottom right,
	 * bottom left, or null when Integer.parseInt rejects a spinner value.
	 */
	private Point2D[] getPerspPoints()
	{	try
		{	Point2D[] pt = new Point2D[4];
			pt[0] = new Point2D.Double(spinnerValue(perspX1),
				spinnerValue(perspY1));
			pt[1] = new Point2D.Double(spinnerValue(perspX2),
				spinnerValue(perspY2));
			pt[2] = new Point2D.Double(spinnerValue(perspX3),
				spinnerValue(perspY3));
			pt[3] = new Point2D.Double(spinnerValue(perspX4),
				spinnerValue(perspY4));
			return pt;
		}
		catch (NumberFormatException e)
		{	return null; }
	}

	/* Whether the four points form a usable perspective shape. */
	private static boolean isValidQuad(Point2D[] pts)
	{	if (pts != null)
		{	GeneralPath persObjShape = new GeneralPath();
			persObjShape.moveTo((float)pts[0].getX(),
				(float)pts[0].getY());
			persObjShape.lineTo((float)pts[1].getX(),
				(float)pts[1].getY());
			persObjShape.lineTo((float)pts[2].getX(),
				(float)pts[2].getY());
			persObjShape.lineTo((float)pts[3].getX(),
				(float)pts[3].getY());
			persObjShape.lineTo((float)pts[0].getX(),
				(float)pts[0].getY());
			// The path joins the corners without the +1 edge offsets. It is accepted only when
			// Geo.pathMetrics returns a result whose second entry is at least 181; null input or a
			// null result gives false.
			double[] tempResult = Geo.pathMetrics(persObjShape);
			if (tempResult != null)
				return (tempResult[1] >= 181.0);
		}
		return false;
	}

	/**
	 * Get the value from a {@link JSpinner}.
	 * @param spinner  {@link JSpinner} to get value from
	 * @return         Value selected
	 * @exception NumberFormatException  The content of the editor of textfield
	 *                                   part of the {@link JSpinner} isn't
	 *                                   numeric.
	 */
	private static int spinnerValue(JSpinner spinner)
		throws NumberFormatException
	{	return Integer.parseInt(spinner.getValue().toString()) - 1; }

	/**
	 * Make imageWidth, imageHeight, widthField and heightField reflect overlay
	 * selection bounds.
	 */
	private void syncSizeFields()
	{	Rectangle rect = resizeOverlay.getBounds();
		// Called during resize drags so the fields show the overlay's whole-pixel bounds.
		imageWidth = rect.width;
		imageHeight = rect.height;
		widthField.setText(imageWidth + "");
		heightField.setText(imageHeight + "");
	}

	/**
	 * Set the perspective [spinner] data shown in the GUI.
	 * @param tempPoint  The data to display
	 */
	private void setPerspSpinners(Point2D[] tempPoint)
	{	updatingSpinners = true;
		// With null, the corners come from the overlay markers. Right and bottom markers lie one
		// pixel beyond their corner pixels, so 1 is taken off there: marker (100,50) for the
		// bottom right becomes pixel (99,49) and is shown as 100, 50.
		if (tempPoint == null)
		{	List<GhostPointMarkerGraphOvrl> markerList = perspOverlay.
				getPointMarkers();
			tempPoint = new Point2D[4];
			tempPoint[0] = markerList.get(0).getPoint();
			tempPoint[1] = markerList.get(1).getPoint();
			tempPoint[1] = new Point2D.Double(tempPoint[1].getX() - 1,
				tempPoint[1].getY());
			tempPoint[2] = markerList.get(2).getPoint();
			tempPoint[2] = new Point2D.Double(tempPoint[2].getX() - 1,
				tempPoint[2].getY() - 1);
			tempPoint[3] = markerList.get(3).getPoint();
			tempPoint[3] = new Point2D.Double(tempPoint[3].getX(),
				tempPoint[3].getY() - 1);
		}
		// The int cast truncates toward zero, and each value gets +1 for the 1-based display;
		// updatingSpinners keeps these writes from reaching the change listener.
		perspX1.setValue(Integer.valueOf((int)tempPoint[0].getX() + 1));
		perspY1.setValue(Integer.valueOf((int)tempPoint[0].getY() + 1));
		perspX2.setValue(Integer.valueOf((int)tempPoint[1].getX() + 1));
		perspY2.setValue(Integer.valueOf((int)tempPoint[1].getY() + 1));
		perspX3.setValue(Integer.valueOf((int)tempPoint[2].getX() + 1));
		perspY3.setValue(Integer.valueOf((int)tempPoint[2].getY() + 1));
		perspX4.setValue(Integer.valueOf((int)tempPoint[3].getX() + 1));
		perspY4.setValue(Integer.valueOf((int)tempPoint[3].getY() + 1));
		updatingSpinners = false;
	}
}
