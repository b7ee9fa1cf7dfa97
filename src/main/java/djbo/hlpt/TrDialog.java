/*
 * Applies a gradient-driven adjustment to the colour channels of the target's mask image and
 * previews it live in a zoomable canvas. showPopup builds the window once and restores every
 * control from PFileManager keys; saveSettings and ChannelValue.save write the same keys back when
 * dispose runs. Control changes go through requestRender or requestRenderFinal, which hand
 * renderPreview to the parent frame. renderPreview fills a grayscale gradient image from the
 * handle geometry kept in _TransPanel, maps each source pixel through the enabled channels into
 * previewImage and pastes that onto the target. OK commits through endOperation, while Cancel or a
 * declined close pastes the untouched source copy back.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TrDialog extends JFrame implements HPopupWin {

    /**
     * Lower bound for zoom-out; a step that lands at or below it is clamped to exactly this value,
     * so repeated clicks stop changing the zoom.
     */
    private static final float MIN_ZOOM_LEVEL = 0.1f;
    /**
     * Upper bound for zoom-in, equal to 1000; each zoom-in multiplies by 1.1 and is clamped here.
     */
    private static final float MAX_ZOOM_LEVEL = 10f * 100f;
    /**
     * Same object as TrDialog.this; the Cancel listener uses it to hide and dispose the frame.
     */
    private final TrDialog self;
    private final HFrm parentFrame;
    private TexturePaint gridPaint;
    /**
     * Supplies the mask that is copied at startup and receives every pasted preview, the commit in
     * applyAndClose and the restore on cancel.
     */
    private final PntOperable target;
    /**
     * sourceImage is a duplicate of the target mask that no render writes to, so it is the input
     * of each render and the image pasted back on cancel; previewImage is its ARGB copy,
     * overwritten pixel by pixel in renderPreview.
     */
    private BufferedImage sourceImage, previewImage;
    private int imageWidth, imageHeight;
    /**
     * Multiplier applied on top of the fit-to-viewport scale in paintComponent; 1.0 means the
     * image just fits the visible area.
     */
    private float zoom;
    /**
     * Image-sized TYPE_BYTE_GRAY buffer created on the first render; each sample from 0 to 255 is
     * the gradient level of that pixel. gradientGraphics stays open so the buffer can be refilled,
     * and releaseImages disposes it.
     */
    private BufferedImage gradientImage;
    private Graphics2D gradientGraphics;
    private HIconSingleClickBtn zoomInButton, zoomOutButton, zoomFitButton;
    private JComboBox groupCombo, typeCombo;
    /**
     * Copy of the type combo index; the type listener needs the previous value so applyRange can
     * store the old bar positions before loading the new range.
     */
    private int adjustType;
    private HScrollPane scrollPane;
    /**
     * True at startup and after zoom-to-fit; the next paintComponent centres the viewport once and
     * clears it.
     */
    private boolean fitPending = true;
    private _TransPanel canvas;
    private JPanel alphaPanel, redPanel, greenPanel, bluePanel, cyanPanel,
            magentaPanel, yellowPanel, huePanel, saturationPanel, brightnessPanel;
    private JCheckBox cyclicCheck;
    private JToggleButton linearButton, radialButton, conicalButton, starButton;
    /**
     * Maps the row names "Alpha", "Red" and so on to their ChannelValue. createChannelRow fills
     * it, and hasActiveChannels and renderPreview dereference its entries directly, so all ten
     * rows must exist before either runs.
     */
    private Map channelValues;
    /**
     * Set by the reset handler while it unchecks rows and moves bars, so that requestRender and
     * requestRenderFinal ignore the burst of listener calls and one render runs at the end.
     */
    private boolean updating;
    /**
     * Forces the gradient image to be refilled on the next renderPreview even when the call is not
     * a final render. Reset sets it, and so does a final render with every channel of the group
     * off.
     */
    private boolean fillNecessary;
    /**
     * Set at the end of showPopup so that a second call returns at once.
     */
    private boolean initialized;
    private final double[] pointBuffer;

    /**
     * Only stores references; all widgets and images are built later in showPopup.
     */
    TrDialog(final PntOperable target, final HFrm parentFrame) {
        this.self = this;
        this.parentFrame = parentFrame;
        this.target = target;
        pointBuffer = new double[2];
    }

    /**
     * Builds the whole window on the first call. The order matters: adjustType is read and
     * channelValues is created before the rows, because createChannelRow picks each bar range from
     * adjustType and registers into the map. Each combo gets its stored index before its listener
     * is added, so the restore does not trigger applyRange or a render. The wait cursor set here
     * is cleared on the last line.
     */
    public final void showPopup() {
        if (this.initialized) return;
        parentFrame.setCursor(HFrm.waitCursor);
        // The mask is duplicated so that preview pastes onto the target cannot alter the input;
        // the ARGB conversion gives previewImage the packed-int pixel format that setRGB writes.
        this.sourceImage = ImUtils.duplicate(this.target.getMask());
        this.previewImage = ImUtils.convertToType(this.sourceImage,
                BufferedImage.TYPE_INT_ARGB);
        this.imageWidth = this.previewImage.getWidth();
        this.imageHeight = this.previewImage.getHeight();
        this.gridPaint = PFactory.transparencyPattern();
        this.zoom = 1.0f;
        this.zoomInButton = UIUtils.createIconButtonFromIcon(
                this.parentFrame.zoomInButton.getIcon(), Lang.strings.zoomIn,
                10, 8);
        this.zoomInButton.installKeyListener();
        this.zoomOutButton = UIUtils.createIconButtonFromIcon(
                this.parentFrame.zoomOutButton.getIcon(), Lang.strings.zoomOut,
                10, 8);
        this.zoomOutButton.installKeyListener();
        this.zoomFitButton = UIUtils.createIconButton("zoom_to_fit.gif",
                Lang.strings.zoomToFit, 10, 8);
        // Zoom in multiplies by 1.1, so from 1.0 the steps are 1.1, 1.21 and so on until clamped
        // at MAX_ZOOM_LEVEL. When already at the maximum, newZoom equals zoom and the canvas is
        // not notified.
        this.zoomInButton.setActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                float newZoom;
                if ((newZoom = TrDialog.this.zoom * 1.1f) >
                        TrDialog.MAX_ZOOM_LEVEL) {
                    newZoom = TrDialog.MAX_ZOOM_LEVEL;
                }
                if (newZoom != TrDialog.this.zoom) {
                    final float oldZoom = TrDialog.this.zoom;
                    TrDialog.this.zoom = newZoom;
                    TrDialog.this.canvas.onZoomChanged(oldZoom);
                }
            }
        });
        // Zoom out multiplies by 0.9: from 0.11 the product 0.099 is at or below the minimum and
        // becomes 0.1, and at 0.1 the clamped result equals the current zoom, so nothing is
        // notified.
        this.zoomOutButton.setActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                float newZoom;
                if ((newZoom = TrDialog.this.zoom * 0.9f) <=
                        TrDialog.MIN_ZOOM_LEVEL) {
                    newZoom = TrDialog.MIN_ZOOM_LEVEL;
                }
                if (newZoom != TrDialog.this.zoom) {
                    final float oldZoom = TrDialog.this.zoom;
                    TrDialog.this.zoom = newZoom;
                    TrDialog.this.canvas.onZoomChanged(oldZoom);
                }
            }
        });
        // Zoom-to-fit resets the multiplier to 1.0, which paintComponent treats as
        // fit-to-viewport, and sets fitPending so the next paint centres the viewport.
        this.zoomFitButton.setActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                if (1.0f != TrDialog.this.zoom) {
                    final float oldZoom = TrDialog.this.zoom;
                    TrDialog.this.zoom = 1.0f;
                    TrDialog.this.canvas.onZoomChanged(oldZoom);
                }
                TrDialog.this.fitPending = true;
                TrDialog.this.repaint();
            }
        });
        // The canvas constructor calls resetPoints, which reads imageWidth and imageHeight, so it
        // has to be created after they are set above.
        this.canvas = new _TransPanel();
        // Index order 0, 1 and 2 is the group number used by updateGroupVisibility and by the
        // branches of renderPreview.
        this.groupCombo = new JComboBox(new String[]{
                    Lang.strings.rgbGroup, Lang.strings.cmyGroup, Lang.strings.hsbGroup});
        this.groupCombo.setToolTipText(Lang.strings.channelGroupTip);
        final JPanel groupPanel, typePanel;
        (groupPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)))
                .add(new JLabel(Lang.strings.channelGroup + ":  "));
        groupPanel.add(this.groupCombo);
        // Index order 0 proportional, 1 additive, 2 absolute matches the branch numbers in
        // renderPreview and the type arrays given to each ChannelRangeData.
        this.typeCombo = new JComboBox(new String[]{Lang.strings.adjustProportional,
                    Lang.strings.adjustAdditive, Lang.strings.adjustAbsolute});
        this.typeCombo.setToolTipText(Lang.strings.adjustTypeTip);
        (typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)))
                .add(new JLabel(Lang.strings.adjustType + ":  "));
        typePanel.add(this.typeCombo);
        final JToolBar toolBar;
        (toolBar = new JToolBar()).setFloatable(false);
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        final JPanel toolBarPanel;
        toolBar.add(this.zoomInButton.getButton());
        toolBar.add(this.zoomOutButton.getButton());
        toolBar.add(this.zoomFitButton.getButton());
        toolBar.add(UIUtils.createSpacer(27, 1));
        toolBar.add(groupPanel);
        toolBar.add(UIUtils.createSpacer(23, 1));
        toolBar.add(typePanel);
        (toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)))
                .add(toolBar);
        final JPanel mainChAdjustPanel = new JPanel(new FlowLayout(
                FlowLayout.LEFT, 0, 0)), channelsPanel;
        this.channelValues = new HashMap();
        final ImageIcon transGradImage;
        transGradImage = UIUtils.loadIcon("trans_grad.gif");
        // The stored index is read with bounds 0 and the last combo index, so a stored value
        // outside the list cannot select a missing item.
        this.adjustType = PFileManager.getInt("chan_grad_adjust_type", 0, 0,
                this.typeCombo.getItemCount() - 1);
        this.typeCombo.setSelectedIndex(this.adjustType);
        // On a new selection, every row stores its current bar positions into the range of the
        // previous type and loads the range of the new one, then updates its tooltips. Types 0 and
        // 1 share one range object, so switching between them stores and reloads the same numbers.
        // Switching Red from additive to absolute moves its bars from the -255..255 range to the
        // 0..255 range.
        this.typeCombo.addItemListener(new ItemListener() {
            public final void itemStateChanged(final ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    final JComboBox typeCombo = (JComboBox) event.getSource();
                    final int selectedIndex = typeCombo.getSelectedIndex();
                    final int previousIndex = TrDialog.this.adjustType;
                    TrDialog.this.adjustType = selectedIndex;
                    ChannelValue channel;
                    for (Iterator it = TrDialog.this.channelValues.values().
                            iterator(); it.hasNext(); ) {
                        (channel = (ChannelValue)it.next()).applyRange(
                                selectedIndex, previousIndex);
                        channel.updateLabels(selectedIndex == 2);
                    }
                    // The preview is recomputed only when some channel, alpha included, is on;
                    // with all rows off the new type has no effect on the image.
                    if (TrDialog.this.hasActiveChannels(true)) {
                        TrDialog.this.requestRender();
                    }
                }
            }
        });
        // Each row is given two ranges: one serving types 0 and 1 and one serving type 2. The
        // ChannelRangeData arguments are min, max, default left, default right; alpha uses
        // -255..255 with defaults 255 and -255 for the relative types, and 0..255 with defaults
        // 255 and 0 for absolute.
        this.alphaPanel = createChannelRow("Alpha", Lang.strings.alpha,
                PFileManager.getBoolean("chan_grad_on_Alpha", false),
                PFileManager.getBoolean("chan_grad_dir_Alpha", true),
                transGradImage,
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Alpha",
                        new int[]{0, 1}, -255, 255, 255, -255),
                    new ChannelRangeData(this, "Alpha", new int[]{2}, 0,
                        255, 255, 0)})
        );
        // The six RGB and CMY rows share the same limits: relative -255..255 with defaults 255 and
        // 0, absolute 0..255 with defaults 255 and 0.
        this.redPanel = createChannelRow("Red", Lang.strings.red,
                PFileManager.getBoolean("chan_grad_on_Red", false),
                PFileManager.getBoolean("chan_grad_dir_Red", true),
                UIUtils.loadIcon("char_R.gif"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Red",
                        new int[]{0, 1}, -255, 255, 255, 0),
                    new ChannelRangeData(this, "Red", new int[]{2}, 0, 255,
                        255, 0)})
        );
        this.greenPanel = createChannelRow("Green", Lang.strings.green,
                PFileManager.getBoolean("chan_grad_on_Green", false),
                PFileManager.getBoolean("chan_grad_dir_Green", true),
                UIUtils.loadIcon("char_G.gif"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Green",
                        new int[]{0, 1}, -255, 255, 255, 0),
                    new ChannelRangeData(this, "Green", new int[]{2}, 0, 255,
                        255, 0)})
        );
        this.bluePanel = createChannelRow("Blue", Lang.strings.blue,
                PFileManager.getBoolean("chan_grad_on_Blue", false),
                PFileManager.getBoolean("chan_grad_dir_Blue", true),
                UIUtils.loadIcon("char_B.gif"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Blue",
                        new int[]{0, 1}, -255, 255, 255, 0),
                    new ChannelRangeData(this, "Blue", new int[]{2}, 0, 255,
                        255, 0)})
        );
        this.cyanPanel = createChannelRow("Cyan", Lang.strings.cyan,
                PFileManager.getBoolean("chan_grad_on_Cyan", false),
                PFileManager.getBoolean("chan_grad_dir_Cyan", true),
                UIUtils.loadIcon("char_C.gif"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Cyan",
                        new int[]{0, 1}, -255, 255, 255, 0),
                    new ChannelRangeData(this, "Cyan", new int[]{2}, 0, 255,
                        255, 0)})
        );
        this.magentaPanel = createChannelRow("Magenta", Lang.strings.magenta,
                PFileManager.getBoolean("chan_grad_on_Magenta", false),
                PFileManager.getBoolean("chan_grad_dir_Magenta", true),
                UIUtils.loadIcon("char_M.gif"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Magenta",
                        new int[]{0, 1}, -255, 255, 255, 0),
                    new ChannelRangeData(this, "Magenta", new int[]{2}, 0,
                        255, 255, 0)})
        );
        this.yellowPanel = createChannelRow("Yellow", Lang.strings.yellow,
                PFileManager.getBoolean("chan_grad_on_Yellow", false),
                PFileManager.getBoolean("chan_grad_dir_Yellow", true),
                UIUtils.loadIcon("char_Y.gif"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Yellow",
                        new int[]{0, 1}, -255, 255, 255, 0),
                    new ChannelRangeData(this, "Yellow", new int[]{2}, 0, 255,
                        255, 0)})
        );
        // Hue limits are -359..359 for the relative types and 0..359 for absolute, both with
        // defaults 0 and 200; renderPreview rescales them to fractions of a full turn.
        this.huePanel = createChannelRow("Hue", Lang.strings.hue,
                PFileManager.getBoolean("chan_grad_on_Hue", false),
                PFileManager.getBoolean("chan_grad_dir_Hue", true),
                UIUtils.loadIcon("char_H.png"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Hue",
                        new int[]{0, 1}, -359, 359, 0, 200),
                    new ChannelRangeData(this, "Hue", new int[]{2}, 0, 359, 0, 200)})
        );
        // Saturation and brightness use -100..100 relative with defaults 0 and -100, and 0..100
        // absolute with defaults 100 and 0.
        this.saturationPanel = createChannelRow("Saturation", Lang.strings.saturation,
                PFileManager.getBoolean("chan_grad_on_Saturation", false),
                PFileManager.getBoolean("chan_grad_dir_Saturation", true),
                UIUtils.loadIcon("char_S.png"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Saturation",
                        new int[]{0, 1}, -100, 100, 0, -100),
                    new ChannelRangeData(this, "Saturation",
                        new int[]{2}, 0, 100, 100, 0)})
        );
        this.brightnessPanel = createChannelRow("Brightness", Lang.strings.brightness,
                PFileManager.getBoolean("chan_grad_on_Brightness", false),
                PFileManager.getBoolean("chan_grad_dir_Brightness", true),
                UIUtils.loadIcon("char_Br.png"),
                java.util.Arrays.asList(new ChannelRangeData[]{
                    new ChannelRangeData(this, "Brightness",
                        new int[]{0, 1}, -100, 100, 0, -100),
                    new ChannelRangeData(this, "Brightness",
                        new int[]{2}, 0, 100, 100, 0)})
        );
        // The group is restored and applied to row visibility before its listener is added, so the
        // restore neither hides rows twice nor triggers a render.
        final int groupIndex = PFileManager.getInt("chan_grad_adjust_grp", 0, 0,
                this.groupCombo.getItemCount() - 1);
        this.groupCombo.setSelectedIndex(groupIndex);
        updateGroupVisibility(groupIndex);
        // The alpha row appears in every group, so a group switch only changes the output when
        // some colour channel is on; hasActiveChannels(false) checks all nine colour rows, visible
        // or hidden.
        this.groupCombo.addItemListener(new ItemListener() {
            public final void itemStateChanged(final ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    final JComboBox groupCombo = (JComboBox) event.getSource();
                    updateGroupVisibility(groupCombo.getSelectedIndex());
                    if (TrDialog.this.hasActiveChannels(false)) {
                        TrDialog.this.requestRender();
                    }
                }
            }
        });
        // Each of the three row panels holds one channel from each group: red, cyan and hue in the
        // first; green, magenta and saturation in the second; blue, yellow and brightness in the
        // third. updateGroupVisibility hides two of each three, so each row shows one channel of
        // the selected group under the alpha row.
        final JPanel rgbPanel, cmykPanel, hsbPanel;
        (rgbPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).
                add(this.redPanel);
        rgbPanel.add(this.cyanPanel);
        rgbPanel.add(this.huePanel);
        (cmykPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).
                add(this.greenPanel);
        cmykPanel.add(this.magentaPanel);
        cmykPanel.add(this.saturationPanel);
        (hsbPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).
                add(this.bluePanel);
        hsbPanel.add(this.yellowPanel);
        hsbPanel.add(this.brightnessPanel);
        (channelsPanel = new JPanel(new GridLayout(4, 1, 0, 3))).
                add(this.alphaPanel);
        channelsPanel.add(rgbPanel);
        channelsPanel.add(cmykPanel);
        channelsPanel.add(hsbPanel);
        mainChAdjustPanel.add(channelsPanel);
        final JPanel upperPanel, centralPanel;
        (upperPanel = new JPanel(new BorderLayout())).add(toolBarPanel,
                BorderLayout.NORTH);
        upperPanel.add(mainChAdjustPanel, BorderLayout.CENTER);
        (centralPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0))).add(upperPanel);
        // The button icons are 50x50 images painted with the same linear, radial and conical
        // PFactory paints that renderPreview uses for the gradient mask, non-cyclic and white to
        // black.
        final BufferedImage linearImage;
        final Graphics2D linearImageGraphics;
        (linearImageGraphics = (linearImage = ImUtils.createRgb(
                50, 50)).createGraphics()).setPaint(PFactory.createLinearPaint(
                0, 0, Color.white, 50, 50, Color.black, false));
        linearImageGraphics.fillRect(0, 0, 50, 50);
        linearImageGraphics.dispose();
        final BufferedImage radialImage;
        final Graphics2D radialImageGraphics;
        (radialImageGraphics = (radialImage = ImUtils.createRgb(
                50, 50)).createGraphics()).setPaint(
                PFactory.createRadialPaint(new Point2D.Double(25, 25),
                0, Color.white, new Point2D.Double(50, 50),
                Color.black, false));
        radialImageGraphics.fillRect(0, 0, 50, 50);
        radialImageGraphics.dispose();
        final BufferedImage conicalImage;
        final Graphics2D conicalImageGraphics;
        (conicalImageGraphics = (conicalImage = ImUtils.createRgb(
                50, 50)).createGraphics()).setPaint(
                PFactory.createConicalPaint(new Point2D.Double(25, 25), 0, Color.white,
                new Point2D.Double(50, 50),
                Color.black, false));
        conicalImageGraphics.fillRect(0, 0, 50, 50);
        conicalImageGraphics.dispose();
        this.linearButton = UIUtils.createToggleButtonFromImage(linearImage,
                true, 6, 6, Lang.strings.linearGradient);
        this.radialButton = UIUtils.createToggleButtonFromImage(radialImage,
                true, 6, 6, Lang.strings.radialGradient);
        this.conicalButton = UIUtils.createToggleButtonFromImage(conicalImage,
                true, 6, 6, Lang.strings.conicalGradient);
        this.starButton = UIUtils.createToggleButtonFromName("grad_star.gif",
                true, 6, 6, Lang.strings.starGradient);
        final JToolBar gradToolBar;
        (gradToolBar = new JToolBar()).setFloatable(false);
        gradToolBar.setLayout(new GridLayout(4, 1));
        // The button group keeps exactly one pattern selected; renderPreview tests linear, radial
        // and conical in turn and treats anything else as the star pattern.
        final ButtonGroup gradButtonGroup;
        (gradButtonGroup = new ButtonGroup()).add(this.linearButton);
        gradButtonGroup.add(this.radialButton);
        gradButtonGroup.add(this.conicalButton);
        gradButtonGroup.add(this.starButton);
        gradToolBar.add(this.linearButton);
        gradToolBar.add(this.radialButton);
        gradToolBar.add(this.conicalButton);
        gradToolBar.add(this.starButton);
        // Stored pattern 1, 2 or 3 selects radial, conical or star; 0 selects linear. The same
        // numbers are written by saveSettings.
        final int gradPatternIndex = PFileManager.getInt("chan_grad_grad_pat", 0, 0, 3);
        if (gradPatternIndex == 1) {
            this.radialButton.setSelected(true);
        }
        else if (gradPatternIndex == 2) {
            this.conicalButton.setSelected(true);
        }
        else if (gradPatternIndex == 3) {
            this.starButton.setSelected(true);
        }
        else {
            this.linearButton.setSelected(true);
        }
        // The cyclic box is hidden for the star pattern because that branch of renderPreview
        // builds its paint without the cyclic flag. A pattern change alters the gradient mask, so
        // it asks for a final render, which refills it.
        final ActionListener patternListener = new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                TrDialog.this.cyclicCheck.setVisible(!TrDialog.this.starButton.isSelected());
                TrDialog.this.requestRenderFinal();
            }
        };
        this.linearButton.addActionListener(patternListener);
        this.radialButton.addActionListener(patternListener);
        this.conicalButton.addActionListener(patternListener);
        this.starButton.addActionListener(patternListener);
        final JPanel gradientPanel;
        (gradientPanel = new JPanel(new BorderLayout())).add(gradToolBar,
                BorderLayout.NORTH);
        (this.cyclicCheck = new JCheckBox(Lang.strings.cyclic)).
                setSelected(PFileManager.getBoolean("chan_grad_grad_cyclic", false));
        this.cyclicCheck.setToolTipText(Lang.strings.cyclicTip);
        // The cyclic flag changes the paint, so the gradient mask has to be refilled;
        // requestRenderFinal passes complete as true.
        this.cyclicCheck.addItemListener(new ItemListener() {
            public final void itemStateChanged(final ItemEvent event) {
                TrDialog.this.requestRenderFinal();
            }
        });
        gradientPanel.add(this.cyclicCheck, BorderLayout.SOUTH);
        final JPanel rightPanel;
        (rightPanel = new JPanel(new BorderLayout())).add(gradientPanel, BorderLayout.NORTH);
        final JPanel bottomCentralPanel;
        bottomCentralPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 4));
        final JButton OKButton;
        (OKButton = new JButton(Lang.strings.ok, UIUtils.loadIcon("green_tick.gif"))).
                addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                TrDialog.this.applyAndClose();
            }
        });
        bottomCentralPanel.add(OKButton);
        // Cancel hides the window first, pastes the source copy back only when some channel, alpha
        // included, is on, and then disposes, which also saves the settings.
        final JButton cancelButton;
        (cancelButton = new JButton(Lang.strings.cancel, UIUtils.loadIcon("red_cancel.png"))).
                addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                TrDialog.this.self.setVisible(false);
                if (TrDialog.this.hasActiveChannels(true)) {
                    TrDialog.this.target.pasteImage(
                            TrDialog.this.sourceImage);
                }
                TrDialog.this.self.dispose();
            }
        });
        bottomCentralPanel.add(cancelButton);
        final JButton undoButton;
        (undoButton = new JButton(Lang.strings.reset,
                UIUtils.loadIcon("undo.png"))).addActionListener(
                new ActionListener() {
            // Reset sets updating so that unchecking each row and moving its bars does not start a
            // render per event. It rebuilds previewImage from the source, puts the handles back in
            // their starting place, marks the gradient mask for refilling and puts every stored
            // bar position back to its default before one render runs.
            public final void actionPerformed(final ActionEvent event) {
                TrDialog.this.updating = true;
                for (Iterator it = TrDialog.this.channelValues.values().
                        iterator(); it.hasNext(); ) {
                    ((ChannelValue)it.next()).disable();
                }
                TrDialog.this.previewImage = null;
                TrDialog.this.previewImage = ImUtils.convertToType(
                        TrDialog.this.sourceImage,
                        BufferedImage.TYPE_INT_ARGB);
                TrDialog.this.canvas.resetPoints();
                TrDialog.this.fillNecessary = true;
                for (Iterator it = TrDialog.this.channelValues.values().
                        iterator(); it.hasNext(); ) {
                    ((ChannelValue)it.next()).applyGradients();
                }
                TrDialog.this.updating = false;
                TrDialog.this.requestRender();
            }
        });
        bottomCentralPanel.add(undoButton);
        final JButton centerPointButton;
        (centerPointButton = new JButton(Lang.strings.centerPoint, UIUtils.loadIcon("cross_hairs.png"))).
                setToolTipText(Lang.strings.centerPointTip);
        // Moves the gradient centre to the image centre; recenterPoint renders only when the
        // centre actually moved.
        centerPointButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                TrDialog.this.canvas.recenterPoint();
            }
        });
        bottomCentralPanel.add(centerPointButton);
        // Once the scroll pane exists, onZoomChanged can revalidate and scroll; its null check
        // covers calls made before this line.
        this.scrollPane = new HScrollPane(this.canvas);
        final JPanel contentPanel;
        (contentPanel = new JPanel(new BorderLayout())).add(centralPanel, BorderLayout.NORTH);
        contentPanel.add(this.scrollPane, BorderLayout.CENTER);
        contentPanel.add(rightPanel, BorderLayout.EAST);
        contentPanel.add(bottomCentralPanel, BorderLayout.SOUTH);
        this.setContentPane(contentPanel);
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // pack computes the layout from preferred sizes, after which setSize below replaces the
        // packed size with a fixed 770 by 550 window.
        this.pack();
        final StringBuilder titleBuilder;
        (titleBuilder = new StringBuilder(Lang.strings.channelGradient + ": ")).append((this.target instanceof SelAra) ?
                Lang.strings.selection : Lang.strings.layer);
        titleBuilder.append(" (").append(this.imageWidth).append(" x ").append(
                this.imageHeight).append(")");
        this.setTitle(titleBuilder.toString());
        this.setIconImage(UIUtils.loadImage("grad.gif"));
        this.setSize(770, 550);
        // Rows restored as enabled get an initial preview without waiting for user input.
        if (hasActiveChannels(true)) {
            requestRender();
        }
        this.cyclicCheck.setVisible(!this.starButton.isSelected());
        // The parent frame stays disabled while this window is open; dispose re-enables it and
        // brings it to the front.
        parentFrame.setEnabled(false);
        this.toFront();
        this.setVisible(true);
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public final void componentResized(ComponentEvent e) {
            }
        });
        this.initialized = true;
        parentFrame.setCursor(HFrm.defaultCursor);
    }

    /**
     * Index 0 shows red, green and blue, 1 shows cyan, magenta and yellow, 2 shows hue, saturation
     * and brightness. The alpha row is not touched, so it stays visible for every group.
     */
    private void updateGroupVisibility(final int groupIndex) {
        final boolean firstPanelsEnabled, secondPanelsEnabled,
                thirdPanelsEnabled;
        firstPanelsEnabled = groupIndex == 0;
        secondPanelsEnabled = groupIndex == 1;
        thirdPanelsEnabled = groupIndex == 2;
        redPanel.setVisible(firstPanelsEnabled);
        greenPanel.setVisible(firstPanelsEnabled);
        bluePanel.setVisible(firstPanelsEnabled);
        cyanPanel.setVisible(secondPanelsEnabled);
        magentaPanel.setVisible(secondPanelsEnabled);
        yellowPanel.setVisible(secondPanelsEnabled);
        huePanel.setVisible(thirdPanelsEnabled);
        saturationPanel.setVisible(thirdPanelsEnabled);
        brightnessPanel.setVisible(thirdPanelsEnabled);
    }

    /**
     * Builds one channel row: icon, enable box, start bar, direction combo and end bar, and
     * registers a ChannelValue for it under name. The bar range comes from the ChannelRangeData
     * whose type list contains the current adjustType, so the given list must cover that type. The
     * name chooses the bar kind: tinted bars for the six RGB and CMY names, and alpha, hue,
     * saturation and grey bars for the rest.
     */
    private JPanel createChannelRow(final String name, final String text,
            final boolean on, final boolean desc, final Icon icon,
            final List variableRanges) {
        final String lowerName;
        lowerName = text.toLowerCase();
        ChannelRangeData range, r;
        range = null;
        // The loop keeps scanning after a match, so when several ranges list the same type the
        // last one wins; each list built in showPopup has exactly one match per type.
        for (Iterator it = variableRanges.iterator(); it.hasNext(); ) {
            r = (ChannelRangeData)it.next();
            for (int i = 0; i < r.channels.length; i++) {
                if (this.adjustType == r.channels[i]) {
                    range = r;
                    break;
                }
            }
        }
        final int minRange, maxRange, leftBarGradient, rightBarGradient;
        minRange = range.minValue;
        maxRange = range.maxValue;
        leftBarGradient = range.leftGradient;
        rightBarGradient = range.rightGradient;
        ColChannelBar leftBar;
        leftBar = null;
        ColChannelBar rightBar;
        rightBar = null;
        Color channelCol;
        channelCol = null;
        if ("Red".equals(name)) {
            channelCol = Color.red;
        }
        else if ("Green".equals(name)) {
            channelCol = Color.green;
        }
        else if ("Blue".equals(name)) {
            channelCol = Color.blue;
        }
        else if ("Cyan".equals(name)) {
            channelCol = Color.cyan;
        }
        else if ("Magenta".equals(name)) {
            channelCol = Color.magenta;
        }
        else if ("Yellow".equals(name)) {
            channelCol = Color.yellow;
        }
        if (channelCol != null) {
            final Color thumb2Col;
            // The second thumb colour is white on the cyan, magenta and yellow bars and black on
            // the red, green and blue bars.
            thumb2Col = ((channelCol == Color.cyan) || (channelCol ==
                    Color.magenta) || (channelCol == Color.yellow)) ?
                    Color.white : Color.black;
            leftBar = ColChannelBFactory.gradientBar(255,
                18, true, thumb2Col, channelCol,
                minRange, maxRange, leftBarGradient, (byte) 1,
                Color.black, Color.white, 1.0, null
            );
            rightBar = ColChannelBFactory.gradientBar(255,
                18, true, thumb2Col, channelCol,
                minRange, maxRange, rightBarGradient, (byte) 1,
                Color.black, Color.white, 1.0, null
            );
        }
        else if ("Alpha".equals(name)) {
            leftBar = ColChannelBFactory.alphaBar(255,
                18, true, false, minRange,
                maxRange, leftBarGradient, (byte) 1, 1.0,
                null
            );
            rightBar = ColChannelBFactory.alphaBar(255,
                18, true, false, minRange,
                maxRange, rightBarGradient, (byte) 1, 1.0,
                null
            );
        }
        else if ("Hue".equals(name)) {
            leftBar = ColChannelBFactory.hueBar(255,
                    18, true, minRange, maxRange,
                    leftBarGradient, (byte) 1, 1.0, null);
            rightBar = ColChannelBFactory.hueBar(255,
                    18, true, minRange, maxRange,
                    rightBarGradient, (byte) 1, 1.0, null);
        }
        else if ("Saturation".equals(name)) {
            leftBar = ColChannelBFactory.hsbFieldBar(255,
                    18, true, minRange, maxRange,
                    leftBarGradient, (byte) 1, 1.0, null);
            rightBar = ColChannelBFactory.hsbFieldBar(255,
                    18, true, minRange, maxRange,
                    rightBarGradient, (byte) 1, 1.0, null);
        }
        else if ("Brightness".equals(name)) {
            leftBar = ColChannelBFactory.greyBar(255,
                    18, true, minRange, maxRange,
                    leftBarGradient, (byte) 1, 1.0, null);
            rightBar = ColChannelBFactory.greyBar(255,
                    18, true, minRange, maxRange,
                    rightBarGradient, (byte) 1, 1.0, null);
        }
        final JLabel chIcon;
        (chIcon = new JLabel(icon)).setToolTipText(lowerName);
        final JCheckBox channelCheck;
        (channelCheck = new JCheckBox()).setSelected(on);
        channelCheck.setToolTipText(
                Lang.format(Lang.strings.enableChannelTip, lowerName));
        final LRArrECmbo arrowCombo;
        arrowCombo = new LRArrECmbo(this.parentFrame, true);
        // desc true keeps the first combo item, which ChannelValue reads as descending and as the
        // main bar being the start; false selects the second item.
        if (!desc) {
            arrowCombo.setSelectedIndex(1);
        }
        final JPanel ch;
        (ch = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3))).add(chIcon);
        ch.add(channelCheck);
        ch.add(leftBar.getPanel());
        ch.add(arrowCombo.getComponent());
        ch.add(rightBar.getPanel());
        final ChannelValue value;
        value = new ChannelValue(name, lowerName, channelCheck,
                leftBar, rightBar, arrowCombo, variableRanges);
        // Tooltips are set for the current type before the row is shown; type 2 selects the
        // absolute wording.
        value.updateLabels(this.adjustType == 2);
        this.channelValues.put(name, value);
        final ChangeListener changeListener;
        // Moving a bar of a row that is off only checks its box, and the box's item listener then
        // renders. When the row is already on, a render starts only once the bar is not dragging,
        // so a drag produces one render at its end instead of one per step.
        changeListener = new ChangeListener() {
            public final void stateChanged(final ChangeEvent event) {
                if (!channelCheck.isSelected()) {
                    channelCheck.setSelected(true);
                }
                else {
                    if (!((ColChannelBar)event.getSource()).isDragging()) {
                        TrDialog.this.requestRender();
                    }
                }
            }
        };
        leftBar.setChangeListener(changeListener, true);
        rightBar.setChangeListener(changeListener, true);
        channelCheck.addItemListener(new ItemListener() {
            public final void itemStateChanged(final ItemEvent event) {
                TrDialog.this.requestRender();
            }
        });
        // Changing direction swaps which bar is the start, so the tooltips are redone first; like
        // a bar move, it switches an off row on, and otherwise renders directly.
        arrowCombo.addItemListener(new ItemListener() {
            public final void itemStateChanged(final ItemEvent event) {
                value.updateLabels(TrDialog.this.adjustType == 2);
                if (!channelCheck.isSelected()) {
                    channelCheck.setSelected(true);
                }
                else {
                    TrDialog.this.requestRender();
                }
            }
        });
        return ch;
    }

    /**
     * True when any of the nine colour rows is on, or when alpha is true and the alpha row is on.
     * The check covers rows of every group, not just the visible one, and every name must be in
     * channelValues.
     */
    private boolean hasActiveChannels(final boolean alpha) {
        final ChannelValue alphaChannel, redChannel, greenChannel,
                blueChannel, cyanChannel, magentaChannel, yellowChannel,
                hueChannel, saturationChannel, brightnessChannel;
        alphaChannel = (ChannelValue)this.channelValues.get("Alpha");
        redChannel = (ChannelValue)this.channelValues.get("Red");
        greenChannel = (ChannelValue)this.channelValues.get("Green");
        blueChannel = (ChannelValue)this.channelValues.get("Blue");
        cyanChannel = (ChannelValue)this.channelValues.get("Cyan");
        magentaChannel = (ChannelValue)this.channelValues.get("Magenta");
        yellowChannel = (ChannelValue)this.channelValues.get("Yellow");
        hueChannel = (ChannelValue)this.channelValues.get("Hue");
        saturationChannel = (ChannelValue)this.channelValues.get("Saturation");
        brightnessChannel = (ChannelValue)this.channelValues.get("Brightness");
        if (!(redChannel.isOn() || greenChannel.isOn() || blueChannel.isOn() ||
            cyanChannel.isOn() || magentaChannel.isOn() || yellowChannel.isOn() ||
            hueChannel.isOn() || saturationChannel.isOn() || brightnessChannel.isOn() ||
            (alpha && alphaChannel.isOn()))) {
            return false;
        }
        return true;
    }

    /**
     * Hands renderPreview(false) to the parent frame's busy runner, which reuses the existing
     * gradient mask. Nothing is scheduled while updating is set.
     */
    private void requestRender() {
        if (!this.updating) {
            parentFrame.runBusyInWindow(this,
                new ActionListener() {
                    public final void actionPerformed(final ActionEvent event) {
                        TrDialog.this.renderPreview(false);
                    }
                },
                null,
                500
            );
        }
    }

    // also repaints the gradient mask before applying it
    private void requestRenderFinal() {
        if (!this.updating) {
            parentFrame.runBusyInWindow(this,
                new ActionListener() {
                    public final void actionPerformed(final ActionEvent event) {
                        TrDialog.this.renderPreview(true);
                    }
                },
                null,
                500
            );
        }
    }

    // Adjust types: 0 scales towards the channel limits, 1 adds and clamps, 2 sets the value.
    private void renderPreview(final boolean complete) {
        // True when the target is not the parent canvas, that is, the selected area. In that case
        // every pixel is processed and zero results are written unchanged.
        final boolean previewOnTransparentBg = this.target !=
                this.parentFrame.canvas;
        // The type combo is read here rather than from adjustType; the type listener keeps the two
        // equal.
        final int colorChannelsType = this.groupCombo.getSelectedIndex(),
                channel0Type = this.typeCombo.getSelectedIndex();
        // The array always holds alpha first and then the three rows of the selected group,
        // matching the channel1 to channel3 roles in the branches below.
        final ChannelValue[] channels;
        if (colorChannelsType == 0) {
            channels = new ChannelValue[]{
                    (ChannelValue)this.channelValues.get("Alpha"),
                    (ChannelValue)this.channelValues.get("Red"),
                    (ChannelValue)this.channelValues.get("Green"),
                    (ChannelValue)this.channelValues.get("Blue")};
        }
        else if (colorChannelsType == 1) {
            channels = new ChannelValue[]{
                    (ChannelValue)this.channelValues.get("Alpha"),
                    (ChannelValue)this.channelValues.get("Cyan"),
                    (ChannelValue)this.channelValues.get("Magenta"),
                    (ChannelValue)this.channelValues.get("Yellow")};
        }
        else {
            channels = new ChannelValue[]{
                    (ChannelValue)this.channelValues.get("Alpha"),
                    (ChannelValue)this.channelValues.get("Hue"),
                    (ChannelValue)this.channelValues.get("Saturation"),
                    (ChannelValue)this.channelValues.get("Brightness")};
        }
        boolean allOff = true;
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].isOn()) {
                allOff = false;
                break;
            }
        }
        boolean changed = false;
        if (allOff && complete) {
            this.fillNecessary = true;
        }
        else {
            final Point2D center, radialPoint;
            center = this.canvas.handlePoint;
            radialPoint = this.canvas.lastPoint;
            final BufferedImage srcImage = this.sourceImage;
            final BufferedImage image = this.previewImage;
            final int imageWidth, imageHeight;
            imageWidth = this.imageWidth;
            imageHeight = this.imageHeight;
            // The gradient only changes with the handles, the pattern or the cyclic flag, all of
            // which call requestRenderFinal; bar and checkbox changes reuse the existing mask
            // unless fillNecessary was set.
            boolean fillGradient = complete || this.fillNecessary;
            if (this.gradientImage == null) {
                this.gradientImage = new BufferedImage(imageWidth, imageHeight,
                        BufferedImage.TYPE_BYTE_GRAY);
                this.gradientGraphics = this.gradientImage.createGraphics();
                fillGradient = true;
            }
            if (fillGradient) {
                Paint newPaint;
                // Linear: the white end starts at handleRadius from the centre, in the direction
                // of lastPoint, and the black end is lastPoint itself, so the band between them
                // carries the full ramp.
                if (this.linearButton.isSelected()) {
                    final double centerAngle;
                    Point2D newPoint;
                    float x1, y1, x2, y2, dx, dy;
                    centerAngle = Geo.angle(center.getX(), center.getY(),
                            radialPoint.getX(), radialPoint.getY());
                    newPoint = Geo.pointAt(center, this.canvas.handleRadius,
                            centerAngle);
                    x1 = (float)newPoint.getX();
                    y1 = (float)newPoint.getY();
                    x2 = (float)radialPoint.getX();
                    y2 = (float)radialPoint.getY();
                    dx = x1 - x2;
                    dy = y1 - y2;
                    // a zero length gradient is moved back by half a pixel
                    if ((float)Math.sqrt(dx * dx + dy * dy) == 0.0f) {
                        newPoint = Geo.pointAt(center,
                                this.canvas.handleRadius - 0.5, centerAngle);
                        x1 = (float)newPoint.getX();
                        y1 = (float)newPoint.getY();
                        x2 = (float)radialPoint.getX();
                        y2 = (float)radialPoint.getY();
                    }
                    newPaint = PFactory.createLinearPaint(x1, y1,
                            Color.white, x2, y2, Color.black, this.cyclicCheck.isSelected());
                }
                else if (this.radialButton.isSelected()) {
                    newPaint = PFactory.createRadialPaint(center,
                            this.canvas.handleRadius, Color.white, radialPoint,
                            Color.black, this.cyclicCheck.isSelected());
                }
                else if (this.conicalButton.isSelected()) {
                    newPaint = PFactory.createConicalPaint(center,
                            this.canvas.handleRadius, Color.white, radialPoint,
                            Color.black, this.cyclicCheck.isSelected());
                }
                else {
                    // For a target other than the parent canvas, the star paint is given a fresh
                    // RGB image of the same size instead of the source image.
                    final BufferedImage solidBgImg;
                    if (previewOnTransparentBg) {
                        solidBgImg = ImUtils.createRgb(srcImage.getWidth(),
                                srcImage.getHeight());
                    }
                    else {
                        solidBgImg = srcImage;
                    }
                    newPaint = PFactory.createShapePaint(center,
                            this.canvas.handleRadius, Color.white, radialPoint,
                            Color.black, solidBgImg);
                }
                // The gradient graphics object is kept across renders, so its previous paint is
                // put back after the fill.
                final Paint oldPaint;
                oldPaint = this.gradientGraphics.getPaint();
                this.gradientGraphics.setPaint(newPaint);
                this.gradientGraphics.fillRect(0, 0, imageWidth, imageHeight);
                this.gradientGraphics.setPaint(oldPaint);
                this.fillNecessary = false;
            }
            // getData returns a copy of the mask, so the pixel loops read a snapshot; band 0 of
            // the gray image is the level from 0 to 255.
            final Raster raster = this.gradientImage.getData();
            if (colorChannelsType == 0) {
                final ChannelValue channel0 = channels[0], channel1 = channels[1],
                        channel2 = channels[2], channel3 = channels[3];
                final boolean alphaOn = channel0.isOn(), redOn = channel1.isOn(),
                        greenOn = channel2.isOn(), blueOn = channel3.isOn();
                // leftInterp and rightInterp map the bar positions onto base..255, giving the
                // value at level 255 (high) and at level 0 (low); step spreads the difference over
                // 255 levels. With both bars in -255..255 and base -255 the mapping is identity,
                // so bars at 200 and -100 give high 200, low -100 and step 300/255.
                final float base = channel0Type == 2 ? 0.0f : -255.0f;
                final float alphaHigh = channel0.leftInterp(base, 255.0f);
                final float alphaLow = channel0.rightInterp(base, 255.0f);
                final float alphaStep = (alphaHigh - alphaLow) / 255.0f;
                final float redHigh = channel1.leftInterp(base, 255.0f);
                final float redLow = channel1.rightInterp(base, 255.0f);
                final float redStep = (redHigh - redLow) / 255.0f;
                final float greenHigh = channel2.leftInterp(base, 255.0f);
                final float greenLow = channel2.rightInterp(base, 255.0f);
                final float greenStep = (greenHigh - greenLow) / 255.0f;
                final float blueHigh = channel3.leftInterp(base, 255.0f);
                final float blueLow = channel3.rightInterp(base, 255.0f);
                final float blueStep = (blueHigh - blueLow) / 255.0f;
                // Absolute: an enabled channel takes low plus level times step. With bars at 255
                // and 0, step is 1 and a level of 128 gives 128, while disabled channels keep the
                // source value.
                if (channel0Type == 2) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            // Source pixels that are entirely zero are skipped for the parent
                            // canvas, so they keep whatever previewImage already holds; other
                            // targets process every pixel.
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                final int alpha = alphaOn ? (int)(level * alphaStep + alphaLow) : rgb >> 24 & 0xff;
                                final int red = redOn ? (int)(level * redStep + redLow) : rgb >> 16 & 0xff;
                                final int green = greenOn ? (int)(level * greenStep + greenLow) : rgb >> 8 & 0xff;
                                final int blue = blueOn ? (int)(level * blueStep + blueLow) : rgb & 0xff;
                                int argb;
                                // keeps the pixel apart from an empty one
                                if ((argb = alpha << 24 | red << 16 | green << 8 | blue) == 0 && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
                else if (channel0Type == 1) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                int alpha = rgb >> 24 & 0xff;
                                if (alphaOn) {
                                    if ((alpha += (int)(level * alphaStep + alphaLow)) < 0) {
                                        alpha = 0;
                                    } else if (alpha > 255) {
                                        alpha = 255;
                                    }
                                }
                                int red = rgb >> 16 & 0xff;
                                if (redOn) {
                                    if ((red += (int)(level * redStep + redLow)) < 0) {
                                        red = 0;
                                    } else if (red > 255) {
                                        red = 255;
                                    }
                                }
                                int green = rgb >> 8 & 0xff;
                                if (greenOn) {
                                    if ((green += (int)(level * greenStep + greenLow)) < 0) {
                                        green = 0;
                                    } else if (green > 255) {
                                        green = 255;
                                    }
                                }
                                int blue = rgb & 0xff;
                                if (blueOn) {
                                    if ((blue += (int)(level * blueStep + blueLow)) < 0) {
                                        blue = 0;
                                    } else if (blue > 255) {
                                        blue = 255;
                                    }
                                }
                                int argb;
                                if ((argb = alpha << 24 | red << 16 | green << 8 | blue) == 0 && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
                else if (channel0Type == 0) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                int alpha = rgb >> 24 & 0xff;
                                if (alphaOn) {
                                    final float factor = (level * alphaStep + alphaLow) / 255.0f;
                                    alpha += Math.round((factor > 0.0f ? 255 - alpha : alpha) * factor);
                                }
                                int red = rgb >> 16 & 0xff;
                                if (redOn) {
                                    final float factor = (level * redStep + redLow) / 255.0f;
                                    red += Math.round((factor > 0.0f ? 255 - red : red) * factor);
                                }
                                int green = rgb >> 8 & 0xff;
                                if (greenOn) {
                                    final float factor = (level * greenStep + greenLow) / 255.0f;
                                    green += Math.round((factor > 0.0f ? 255 - green : green) * factor);
                                }
                                int blue = rgb & 0xff;
                                if (blueOn) {
                                    final float factor = (level * blueStep + blueLow) / 255.0f;
                                    blue += Math.round((factor > 0.0f ? 255 - blue : blue) * factor);
                                }
                                int argb;
                                if ((argb = alpha << 24 | red << 16 | green << 8 | blue) == 0 && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
            }
            else if (colorChannelsType == 1) {
                final ChannelValue channel0 = channels[0], channel1 = channels[1],
                        channel2 = channels[2], channel3 = channels[3];
                final boolean alphaOn = channel0.isOn(), cyanOn = channel1.isOn(),
                        magentaOn = channel2.isOn(), yellowOn = channel3.isOn();
                // Same high, low and step derivation as the RGB group; the bars give cyan, magenta
                // and yellow amounts.
                final float base = channel0Type == 2 ? 0.0f : -255.0f;
                final float alphaHigh = channel0.leftInterp(base, 255.0f);
                final float alphaLow = channel0.rightInterp(base, 255.0f);
                final float alphaStep = (alphaHigh - alphaLow) / 255.0f;
                final float cyanHigh = channel1.leftInterp(base, 255.0f);
                final float cyanLow = channel1.rightInterp(base, 255.0f);
                final float cyanStep = (cyanHigh - cyanLow) / 255.0f;
                final float magentaHigh = channel2.leftInterp(base, 255.0f);
                final float magentaLow = channel2.rightInterp(base, 255.0f);
                final float magentaStep = (magentaHigh - magentaLow) / 255.0f;
                final float yellowHigh = channel3.leftInterp(base, 255.0f);
                final float yellowLow = channel3.rightInterp(base, 255.0f);
                final float yellowStep = (yellowHigh - yellowLow) / 255.0f;
                // cyan, magenta and yellow work on the inverted red, green and blue
                if (channel0Type == 2) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                final int alpha = alphaOn ? (int)(level * alphaStep + alphaLow) : rgb >> 24 & 0xff;
                                final int red = cyanOn ? 255 - (int)(level * cyanStep + cyanLow) : rgb >> 16 & 0xff;
                                final int green = magentaOn ? 255 - (int)(level * magentaStep + magentaLow) : rgb >> 8 & 0xff;
                                final int blue = yellowOn ? 255 - (int)(level * yellowStep + yellowLow) : rgb & 0xff;
                                int argb;
                                if ((argb = alpha << 24 | red << 16 | green << 8 | blue) == 0 && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
                else if (channel0Type == 1) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                int alpha = rgb >> 24 & 0xff;
                                if (alphaOn) {
                                    if ((alpha += (int)(level * alphaStep + alphaLow)) < 0) {
                                        alpha = 0;
                                    } else if (alpha > 255) {
                                        alpha = 255;
                                    }
                                }
                                int red = rgb >> 16 & 0xff;
                                if (cyanOn) {
                                    if ((red -= (int)(level * cyanStep + cyanLow)) < 0) {
                                        red = 0;
                                    } else if (red > 255) {
                                        red = 255;
                                    }
                                }
                                int green = rgb >> 8 & 0xff;
                                if (magentaOn) {
                                    if ((green -= (int)(level * magentaStep + magentaLow)) < 0) {
                                        green = 0;
                                    } else if (green > 255) {
                                        green = 255;
                                    }
                                }
                                int blue = rgb & 0xff;
                                if (yellowOn) {
                                    if ((blue -= (int)(level * yellowStep + yellowLow)) < 0) {
                                        blue = 0;
                                    } else if (blue > 255) {
                                        blue = 255;
                                    }
                                }
                                int argb;
                                if ((argb = alpha << 24 | red << 16 | green << 8 | blue) == 0 && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
                else if (channel0Type == 0) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                int alpha = rgb >> 24 & 0xff;
                                if (alphaOn) {
                                    final float factor = (level * alphaStep + alphaLow) / 255.0f;
                                    alpha += Math.round((factor > 0.0f ? 255 - alpha : alpha) * factor);
                                }
                                int red = rgb >> 16 & 0xff;
                                if (cyanOn) {
                                    final float factor = (level * cyanStep + cyanLow) / 255.0f;
                                    red -= Math.round((factor > 0.0f ? red : 255 - red) * factor);
                                }
                                int green = rgb >> 8 & 0xff;
                                if (magentaOn) {
                                    final float factor = (level * magentaStep + magentaLow) / 255.0f;
                                    green -= Math.round((factor > 0.0f ? green : 255 - green) * factor);
                                }
                                int blue = rgb & 0xff;
                                if (yellowOn) {
                                    final float factor = (level * yellowStep + yellowLow) / 255.0f;
                                    blue -= Math.round((factor > 0.0f ? blue : 255 - blue) * factor);
                                }
                                int argb;
                                if ((argb = alpha << 24 | red << 16 | green << 8 | blue) == 0 && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
            }
            else if (colorChannelsType == 2) {
                final ChannelValue channel0 = channels[0], channel1 = channels[1],
                        channel2 = channels[2], channel3 = channels[3];
                final boolean alphaOn = channel0.isOn(), hueOn = channel1.isOn(),
                        saturationOn = channel2.isOn(), brightnessOn = channel3.isOn();
                // All spans start at zero so that rows that are off contribute nothing; the alpha
                // values are only derived when alpha is on.
                float alphaLow = 0.0f;
                float alphaStep = 0.0f;
                float hueLow = 0.0f;
                float hueSpan = 0.0f;
                float saturationLow = 0.0f;
                float saturationSpan = 0.0f;
                float brightnessLow = 0.0f;
                float brightnessSpan = 0.0f;
                if (alphaOn) {
                    final float alphaBase = channel0Type == 2 ? 0.0f : -255.0f;
                    final float alphaHigh = channel0.leftInterp(alphaBase, 255.0f);
                    alphaLow = channel0.rightInterp(alphaBase, 255.0f);
                    alphaStep = (alphaHigh - alphaLow) / 255.0f;
                }
                // Hue, saturation and brightness are rescaled to fractions: base -1 up to 1 for
                // the relative types and 0 up to 1 for absolute, so a hue bar at 180 in -359..359
                // becomes about 0.5 of a turn.
                final float base = channel0Type == 2 ? 0.0f : -1.0f;
                if (hueOn) {
                    float hueHigh = channel1.leftInterp(base, 1.0f);
                    hueLow = channel1.rightInterp(base, 1.0f);
                    // the hue wraps around, so the span keeps the chosen direction
                    if (channel1.isDescending()) {
                        if (hueLow < hueHigh) {
                            hueLow += 1.0f;
                        }
                        hueSpan = hueHigh - hueLow;
                    }
                    else {
                        if (hueLow > hueHigh) {
                            hueHigh += 1.0f;
                        }
                        hueSpan = -(hueLow - hueHigh);
                    }
                }
                if (saturationOn) {
                    final float saturationHigh = channel2.leftInterp(base, 1.0f);
                    saturationLow = channel2.rightInterp(base, 1.0f);
                    saturationSpan = saturationHigh - saturationLow;
                }
                if (brightnessOn) {
                    final float brightnessHigh = channel3.leftInterp(base, 1.0f);
                    brightnessLow = channel3.rightInterp(base, 1.0f);
                    brightnessSpan = brightnessHigh - brightnessLow;
                }
                final float[] hsb = new float[3];
                // Absolute HSB: each enabled component becomes low plus fraction times span, with
                // fraction = level / 255; hue above 1 is wrapped down by one turn. RGBtoHSB
                // refills the shared hsb array for each pixel, so disabled components keep the
                // source values.
                if (channel0Type == 2) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                final float fraction = level / 255.0f;
                                final int alpha = alphaOn ? (int)(level * alphaStep + alphaLow) : rgb >> 24 & 0xff;
                                Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, hsb);
                                if (hueOn) {
                                    hsb[0] = fraction * hueSpan + hueLow;
                                    if (hsb[0] > 1.0f) {
                                        hsb[0] -= 1.0f;
                                    }
                                }
                                if (saturationOn) {
                                    hsb[1] = fraction * saturationSpan + saturationLow;
                                }
                                if (brightnessOn) {
                                    hsb[2] = fraction * brightnessSpan + brightnessLow;
                                }
                                int argb;
                                if ((argb = ImUtils.hsbToArgb(hsb, alpha)) == 0 && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
                else if (channel0Type == 1) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                final float fraction = level / 255.0f;
                                int alpha = rgb >> 24 & 0xff;
                                if (alphaOn) {
                                    if ((alpha += (int)(level * alphaStep + alphaLow)) < 0) {
                                        alpha = 0;
                                    } else if (alpha > 255) {
                                        alpha = 255;
                                    }
                                }
                                Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, hsb);
                                float hue = hsb[0];
                                float saturation = hsb[1];
                                float brightness = hsb[2];
                                if (hueOn) {
                                    if ((hue += fraction * hueSpan + hueLow) > 1.0f) {
                                        hue -= 1.0f;
                                    } else if (hue < 0.0f) {
                                        hue += 1.0f;
                                    }
                                }
                                if (saturationOn) {
                                    if ((saturation += fraction * saturationSpan + saturationLow) > 1.0f) {
                                        saturation = 1.0f;
                                    } else if (saturation < 0.0f) {
                                        saturation = 0.0f;
                                    }
                                }
                                if (brightnessOn) {
                                    if ((brightness += fraction * brightnessSpan + brightnessLow) > 1.0f) {
                                        brightness = 1.0f;
                                    } else if (brightness < 0.0f) {
                                        brightness = 0.0f;
                                    }
                                }
                                int argb;
                                if ((argb = alpha << 24 | Color.HSBtoRGB(hue, saturation, brightness) & 0xffffff) == 0
                                        && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
                else if (channel0Type == 0) {
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            final int rgb = srcImage.getRGB(x, y);
                            if (previewOnTransparentBg || rgb != 0) {
                                final float level = raster.getSample(x, y, 0);
                                final float fraction = level / 255.0f;
                                int alpha = rgb >> 24 & 0xff;
                                if (alphaOn) {
                                    final float factor = (level * alphaStep + alphaLow) / 255.0f;
                                    alpha += Math.round((factor > 0.0f ? 255 - alpha : alpha) * factor);
                                }
                                Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, hsb);
                                float hue = hsb[0];
                                float saturation = hsb[1];
                                float brightness = hsb[2];
                                if (hueOn) {
                                    final float factor = fraction * hueSpan + hueLow;
                                    if ((hue += (factor > 0.0f ? 1.0f - hue : hue) * factor) > 1.0f) {
                                        hue -= 1.0f;
                                    } else if (hue < 0.0f) {
                                        hue += 1.0f;
                                    }
                                }
                                if (saturationOn) {
                                    final float factor = fraction * saturationSpan + saturationLow;
                                    saturation += (factor > 0.0f ? 1.0f - saturation : saturation) * factor;
                                }
                                if (brightnessOn) {
                                    final float factor = fraction * brightnessSpan + brightnessLow;
                                    brightness += (factor > 0.0f ? 1.0f - brightness : brightness) * factor;
                                }
                                int argb;
                                if ((argb = alpha << 24 | Color.HSBtoRGB(hue, saturation, brightness) & 0xffffff) == 0
                                        && !previewOnTransparentBg) {
                                    argb = 65793;
                                }
                                image.setRGB(x, y, argb);
                            }
                        }
                    }
                }
            }
            changed = true;
        }
        this.canvas.repaint();
        if (changed) {
            // Only pixel passes paste; the branch that merely marks the gradient for refilling
            // leaves the target as it was.
            this.target.pasteImage(this.previewImage, 'y');
        }
    }

    /**
     * Commits the preview and closes the window. The check on previewImage, which releaseImages
     * clears, makes a repeated call do nothing. With no channel on, nothing is committed and the
     * window just closes, leaving the target holding whatever was last pasted.
     */
    private void applyAndClose() {
        if (this.previewImage != null) {
            releaseImages();
            if (hasActiveChannels(true)) {
                // The target is marked changed over its whole area before endOperation, and the
                // parent canvas is repainted to show the committed result.
                this.target.markChanged();
                this.target.affectWholeArea();
                // Records the change as its own history step.
                this.target.endOperation(false, false, false);
                this.parentFrame.canvas.repaint();
            }
            setVisible(false);
            dispose();
        }
    }

    /**
     * Writes the same keys that showPopup reads: group, type, pattern index 0 to 3 in the order
     * linear, radial, conical, star, and the cyclic flag; each row then saves its own enable
     * state, direction and bar positions.
     */
    private void saveSettings() {
        PFileManager.putInt("chan_grad_adjust_grp", this.groupCombo.getSelectedIndex());
        PFileManager.putInt("chan_grad_adjust_type", this.typeCombo.getSelectedIndex());
        int pattern = 0;
        if (this.linearButton.isSelected()) {
            pattern = 0;
        }
        else if (this.radialButton.isSelected()) {
            pattern = 1;
        }
        else if (this.conicalButton.isSelected()) {
            pattern = 2;
        }
        else if (this.starButton.isSelected()) {
            pattern = 3;
        }
        PFileManager.putInt("chan_grad_grad_pat", pattern);
        PFileManager.putBoolean("chan_grad_grad_cyclic", this.cyclicCheck.isSelected());
        for (Iterator it = this.channelValues.values().iterator(); it.hasNext(); ) {
            ((ChannelValue)it.next()).save();
        }
    }

    @Override
    public final void processWindowEvent(final WindowEvent event) {
        // Closing with any channel on asks the user: answer 0 commits as OK does, answer 1 pastes
        // the source back and disposes, and any other answer sets cancelled so the default close
        // handling is skipped and the window stays open. With no channel on, the window closes
        // directly.
        if (event.getID() == WindowEvent.WINDOW_CLOSING) {
            boolean cancelled = false;
            if (hasActiveChannels(true)) {
                final int answer;
                if ((answer = UIUtils.showOptionDialog(this, UIUtils.loadIcon("dialog_question.png"),
                        Lang.strings.applyChangesQuestion, "HeliosPaint", 1,
                        Integer.valueOf(2), null)) == 0) {
                    applyAndClose();
                }
                else if (answer == 1) {
                    this.target.pasteImage(this.sourceImage);
                    dispose();
                }
                else {
                    cancelled = true;
                }
            }
            if (!cancelled) {
                super.processWindowEvent(event);
            }
        }
    }

    /**
     * Releases the images, hands control back to the parent frame and saves the settings; the
     * widgets are still alive at this point, so saveSettings can read them before super.dispose
     * runs.
     */
    @Override
    public final void dispose() {
        releaseImages();
        this.parentFrame.setEnabled(true);
        this.parentFrame.toFront();
        saveSettings();
        super.dispose();
    }

    /**
     * Clears the graphics reference before disposing it and leaves every field null, so a second
     * call, as happens when applyAndClose is followed by dispose, finds nothing to release.
     */
    private void releaseImages() {
        final Graphics2D graphics = this.gradientGraphics;
        this.gradientGraphics = null;
        if (graphics != null) {
            graphics.dispose();
        }
        this.sourceImage = null;
        this.previewImage = null;
        this.gradientImage = null;
    }

    /**
     * The value range of one channel row for a set of adjust types, with the stored bar positions.
     */
    static final class ChannelRangeData {
        final int[] channels;
        final int minValue;
        final int maxValue;
        private final int defaultLeft;
        private final int defaultRight;

        /** Reads the stored gradient positions, bounded by the given range. */
        ChannelRangeData(final TrDialog tl, final String mode,
                final int[] grad, final int minV, final int maxV,
                final int defLeft, final int defRight) {
            channels = grad;
            minValue = minV;
            maxValue = maxV;
            defaultLeft = defLeft;
            defaultRight = defRight;
            // Both positions are bounded to minValue..maxValue with the defaults as fallback, for
            // example "chan_grad_left_Red0" for the shared relative range of the red row.
            leftGradient = PFileManager.getInt("chan_grad_left_" + mode + grad[0], defLeft, minValue, maxValue);
            rightGradient = PFileManager.getInt("chan_grad_right_" + mode + grad[0], defRight, minValue, maxValue);
        }

        int leftGradient;

        int rightGradient;

        /** Resets the gradient positions to their defaults. */
        final void resetGradients() {
            leftGradient = defaultLeft;
            rightGradient = defaultRight;
        }
    }

    /**
     * Binds one row's enable box, main (left) bar, second (right) bar and direction combo to its
     * list of ranges. The combo decides which bar is the gradient start: with the first item
     * selected, the main bar is the start and the row counts as descending.
     */
    private final class ChannelValue {
        private final ColChannelBar mainBar, secondBar;
        private final JCheckBox checkBox;
        private final String channelName, channelKey;
        private final LRArrECmbo comboBox;
        private final List ranges;

        private ChannelValue(final String name, final String lowerName,
                final JCheckBox channelCheck, final ColChannelBar leftBar,
                final ColChannelBar rightBar, final LRArrECmbo arrowCombo,
                final List variableRanges) {
            this.channelName = name;
            this.channelKey = lowerName;
            this.checkBox = channelCheck;
            this.mainBar = leftBar;
            this.secondBar = rightBar;
            this.comboBox = arrowCombo;
            this.ranges = variableRanges;
        }

        // the bar's value if one of the given adjust types is selected, else the stored one
        private int leftValue(final int[] array) {
            for (int i = 0; i < array.length; i++) {
                if (TrDialog.this.typeCombo.getSelectedIndex() == array[i]) {
                    return this.mainBar.getRoundedValue();
                }
            }
            return this.getRange(array[0]).leftGradient;
        }

        private int rightValue(final int[] array) {
            for (int i = 0; i < array.length; i++) {
                if (TrDialog.this.typeCombo.getSelectedIndex() == array[i]) {
                    return this.secondBar.getRoundedValue();
                }
            }
            return this.getRange(array[0]).rightGradient;
        }

        private int mainValue() {
            return this.mainBar.getRoundedValue();
        }

        private int secondValue() {
            return this.secondBar.getRoundedValue();
        }

        /**
         * Start value of the gradient: the main bar when the first combo item is selected,
         * otherwise the second bar; otherValue returns the opposite bar.
         */
        private int selectedValue() {
            if (this.comboBox.isFirstSelected()) {
                return this.mainBar.getRoundedValue();
            }
            return this.secondBar.getRoundedValue();
        }

        private int otherValue() {
            if (this.comboBox.isFirstSelected()) {
                return this.secondBar.getRoundedValue();
            }
            return this.mainBar.getRoundedValue();
        }

        /**
         * Both bars always carry the same range because applyRange sets them together, so the main
         * bar's limits serve for both.
         */
        private int minRound() {
            return this.mainBar.getRoundedMin();
        }

        private int maxRound() {
            return this.mainBar.getRoundedMax();
        }

        private boolean isDescending() {
            return this.comboBox.isFirstSelected();
        }

        private boolean isOn() {
            return this.checkBox.isSelected();
        }

        private void disable() {
            this.checkBox.setSelected(false);
        }

        /**
         * Maps the start bar from its own range onto min..max. With an absolute hue bar at 180 in
         * 0..359 and target 0..1, the result is 180 / 359, about 0.501. rightInterp does the same
         * for the end bar.
         */
        private float leftInterp(final float min, final float max) {
            return (this.selectedValue() - this.minRound()) * 1.0f /
                    (this.maxRound() - this.minRound()) * (max - min) + min;
        }

        private float rightInterp(final float min, final float max) {
            return (this.otherValue() - this.minRound()) * 1.0f /
                    (this.maxRound() - this.minRound()) * (max - min) + min;
        }

        /**
         * Stores the live bar positions into the range of the old type, then gives both bars the
         * new range and its stored positions. When both types share one range object, the stored
         * values are simply reloaded.
         */
        private void applyRange(final int newType, final int oldType) {
            final ChannelRangeData oldRange, newRange;
            oldRange = this.getRange(oldType);
            newRange = this.getRange(newType);
            oldRange.leftGradient = this.mainValue();
            oldRange.rightGradient = this.secondValue();
            this.mainBar.setRange(newRange.minValue, newRange.maxValue,
                    newRange.leftGradient, 1.0);
            this.secondBar.setRange(newRange.minValue, newRange.maxValue,
                    newRange.rightGradient, 1.0);
        }

        /**
         * Puts every range of the row back to its defaults and moves the bars to the defaults of
         * the range serving the selected type; the bar limits are left unchanged.
         */
        private void applyGradients() {
            ChannelRangeData range;
            for (Iterator it = this.ranges.iterator(); it.hasNext(); ) {
                (range = (ChannelRangeData)it.next()).resetGradients();
                for (int i = 0; i < range.channels.length; i++) {
                    if (TrDialog.this.typeCombo.getSelectedIndex() ==
                            range.channels[i]) {
                        this.mainBar.setValue(range.leftGradient);
                        this.secondBar.setValue(range.rightGradient);
                        break;
                    }
                }
            }
        }

        /**
         * Returns the first range whose type list contains index, and throws IllegalStateException
         * when none does; the lists built in showPopup cover types 0, 1 and 2.
         */
        private ChannelRangeData getRange(final int index) {
            ChannelRangeData range;
            for (Iterator it = this.ranges.iterator(); it.hasNext(); ) {
                range = (ChannelRangeData)it.next();
                for (int i = 0; i < range.channels.length; i++) {
                    if (index == range.channels[i]) {
                        return range;
                    }
                }
            }
            throw new IllegalStateException();
        }

        /**
         * Keys are built from the capitalised row name, matching the reads in showPopup and in
         * ChannelRangeData; each range stores both positions under its first type number.
         */
        private void save() {
            PFileManager.putBoolean("chan_grad_on_" + this.channelName,
                    this.isOn());
            PFileManager.putBoolean("chan_grad_dir_" + this.channelName,
                    this.isDescending());
            ChannelRangeData range;
            for (Iterator it = this.ranges.iterator(); it.hasNext(); ) {
                range = (ChannelRangeData)it.next();
                PFileManager.putInt("chan_grad_left_" + this.channelName +
                        range.channels[0], this.leftValue(range.channels));
                PFileManager.putInt("chan_grad_right_" + this.channelName +
                        range.channels[0], this.rightValue(range.channels));
            }
        }

        /**
         * Start and end tooltips follow the direction combo, so after a swap the bar that now
         * starts the gradient gets the start text; hsbType selects the absolute wording.
         */
        private void updateLabels(final boolean hsbType) {
            ColChannelBar left, right;
            if (this.comboBox.isFirstSelected()) {
                left = this.mainBar;
                right = this.secondBar;
            }
            else {
                left = this.secondBar;
                right = this.mainBar;
            }
            left.setToolTip(hsbType ? Lang.format(Lang.strings.absoluteStartTip,
                    this.channelKey) : Lang.format(Lang.strings.relativeStartTip,
                    this.channelKey));
            right.setToolTip(hsbType ? Lang.format(Lang.strings.absoluteEndTip,
                    this.channelKey) : Lang.format(Lang.strings.relativeEndTip,
                    this.channelKey));
        }
    }

    /**
     * Canvas that shows previewImage fitted to the viewport with the gradient handles drawn over
     * it. handlePoint, handleRadius and lastPoint are in image pixels and drive renderPreview,
     * while centerBounds and widthHandle are screen shapes saved by each paint for the mouse hit
     * tests. scale converts screen offsets back to image pixels.
     */
    private class _TransPanel extends JPanel implements MouseListener, MouseMotionListener {
        private Point2D handlePoint;
        private Rectangle2D centerBounds;
        private double handleRadius;
        private GeneralPath widthHandle;
        private Point2D lastPoint;
        private double scale;
        private boolean movingCenter;
        private boolean resizingWidth;

        private _TransPanel() {
            setPreferredSize(new Dimension(2310, 1650));
            resetPoints();
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        /**
         * The preferred size grows with the zoom, so at zoom 2 it is 4620 by 3300; revalidate runs
         * before scrollToPoint so the scroll pane sees the new size.
         */
        private void onZoomChanged(final float oldZoom) {
            setPreferredSize(new Dimension((int) (2310.0F * TrDialog.this.zoom),
                    (int) (1650.0F * TrDialog.this.zoom)));
            if (TrDialog.this.scrollPane != null) {
                revalidate();
                TrDialog.this.scrollPane.scrollToPoint(oldZoom, TrDialog.this.zoom, 2310, 1650);
                repaint();
            }
        }

        /**
         * Starting handles: centre in the middle, zero radius and end at the bottom-right corner;
         * a 200 by 100 image gives a centre at (100, 50) and an end at (200, 100).
         */
        private void resetPoints() {
            handlePoint = new Point2D.Double(TrDialog.this.imageWidth / 2.0, TrDialog.this.imageHeight / 2.0);
            handleRadius = 0.0;
            lastPoint = new Point2D.Double(TrDialog.this.imageWidth, TrDialog.this.imageHeight);
        }

        /**
         * Renders only when the centre actually moves; fitRadius keeps the radius no larger than
         * the new distance to the end point.
         */
        private void recenterPoint() {
            final Point2D imageCenter = new Point2D.Double(TrDialog.this.imageWidth / 2.0,
                    TrDialog.this.imageHeight / 2.0);
            if (handlePoint.getX() != imageCenter.getX() || handlePoint.getY() != imageCenter.getY()) {
                handlePoint = imageCenter;
                fitRadius();
                TrDialog.this.requestRenderFinal();
            }
        }

        @Override
        public void paintComponent(final Graphics graphics) {
            final Graphics2D g2 = (Graphics2D) graphics;
            final int width = getWidth();
            final int height = getHeight();
            final Rectangle visibleRect = TrDialog.this.scrollPane.getViewport().getVisibleRect();
            final int visibleWidth = visibleRect.width;
            final int visibleHeight = visibleRect.height;
            final float zoom = TrDialog.this.zoom;
            final double fit = Math.min(1.0 * visibleWidth / TrDialog.this.imageWidth,
                    1.0 * visibleHeight / TrDialog.this.imageHeight);
            double displayWidth = TrDialog.this.imageWidth * fit;
            double displayHeight = TrDialog.this.imageHeight * fit;
            if (zoom != 1.0F) {
                displayWidth *= (double) zoom;
                displayHeight *= (double) zoom;
            }
            final int drawWidth = (int) Math.round(displayWidth);
            final int drawHeight = (int) Math.round(displayHeight);
            final int left = (width - drawWidth) / 2;
            final int top = (height - drawHeight) / 2;
            scale = 1.0 * TrDialog.this.imageWidth / drawWidth;
            g2.setColor(Color.white);
            g2.fillRect(0, 0, width, height);
            g2.setPaint(TrDialog.this.gridPaint);
            g2.fillRect(left, top, drawWidth, drawHeight);
            g2.drawImage(TrDialog.this.previewImage, left, top, drawWidth, drawHeight, this);
            g2.setColor(Color.black);
            g2.drawRect(left, top, drawWidth, drawHeight);
            g2.setColor(Color.gray);
            // XOR mode keeps the overlay visible over both light and dark pixels.
            g2.setXORMode(Cols.shiftColour(Color.gray));
            final double centerX = handlePoint.getX();
            final double centerY = handlePoint.getY();
            final double endX = this.lastPoint.getX();
            final double endY = this.lastPoint.getY();
            final double screenCenterX = left + drawWidth * (centerX / TrDialog.this.imageWidth);
            final double screenCenterY = top + drawHeight * (centerY / TrDialog.this.imageHeight);
            final Point2D.Double screenCenter = new Point2D.Double(screenCenterX, screenCenterY);
            final double screenEndX = left + drawWidth * (endX / TrDialog.this.imageWidth);
            final double screenEndY = top + drawHeight * (endY / TrDialog.this.imageHeight);
            final Point2D.Double screenEnd = new Point2D.Double(screenEndX, screenEndY);
            // The screen radius uses the horizontal scale only; drawWidth / imageWidth equals the
            // vertical ratio up to rounding.
            final double screenRadius = drawWidth * this.handleRadius / TrDialog.this.imageWidth;
            final double angle = Geo.angle(screenEndX, screenEndY, screenCenterX, screenCenterY);
            final Point2D radiusPoint = Geo.pointAt(screenCenter, screenRadius, angle + 180.0);
            final Rectangle2D.Double centerBox = new Rectangle2D.Double(screenCenterX - 7.0,
                    screenCenterY - 7.0, 14.0, 14.0);
            g2.draw(centerBox);
            g2.fill(new Rectangle2D.Double(screenCenterX - 4.0, screenCenterY - 4.0, 9.0, 9.0));
            g2.draw(new Line2D.Double(screenCenterX, screenCenterY, screenEndX, screenEndY));
            drawArrowHead(screenEnd, angle, g2);
            // The width handle is a thin quadrilateral 60 pixels across, placed at the radius and
            // perpendicular to the centre-to-end line, with an arrow on each end.
            final Point2D sideA = Geo.pointAt(radiusPoint, 30.0, angle - 90.0);
            final Point2D sideB = Geo.pointAt(radiusPoint, 30.0, angle + 90.0);
            final Point2D sideAFront = Geo.pointAt(sideA, 2.0, angle);
            final Point2D sideABack = Geo.pointAt(sideA, 2.0, angle + 180.0);
            final Point2D sideBFront = Geo.pointAt(sideB, 2.0, angle);
            final Point2D sideBBack = Geo.pointAt(sideB, 2.0, angle + 180.0);
            final GeneralPath path;
            (path = new GeneralPath()).moveTo((float) sideAFront.getX(), (float) sideAFront.getY());
            path.lineTo((float) sideABack.getX(), (float) sideABack.getY());
            path.lineTo((float) sideBBack.getX(), (float) sideBBack.getY());
            path.lineTo((float) sideBFront.getX(), (float) sideBFront.getY());
            g2.fill(path);
            g2.draw(path);
            drawArrow(sideA, 18.0, angle, g2);
            drawArrow(sideB, 18.0, angle, g2);
            // Saving the drawn shapes here means hit tests always match what was last painted.
            centerBounds = centerBox;
            this.widthHandle = path;
            if (TrDialog.this.fitPending) {
                TrDialog.this.scrollPane.centreViewport();
                TrDialog.this.fitPending = false;
            }
        }

        @Override
        public void update(final Graphics graphics) {
            paint(graphics);
        }

        /**
         * Two 12-pixel strokes from the tip at plus and minus 22.5 degrees around the given angle.
         */
        private static void drawArrowHead(final Point2D tip, final double angle, final Graphics2D g2) {
            final Point2D wingA = Geo.pointAt(tip, 12.0, angle + 22.5);
            final Point2D wingB = Geo.pointAt(tip, 12.0, angle - 22.5);
            g2.draw(new Line2D.Double(tip, wingA));
            g2.draw(new Line2D.Double(tip, wingB));
        }

        /**
         * Draws a shaft of the given length from start, pointing opposite to angle, and puts an
         * arrow head at its far end.
         */
        private void drawArrow(final Point2D start, final double length, final double angle, final Graphics2D g2) {
            final Point2D tip = Geo.pointAt(start, length, angle + 180.0);
            g2.draw(new Line2D.Double(start, tip));
            drawArrowHead(tip, angle, g2);
        }

        public void mouseClicked(final MouseEvent event) {}

        /**
         * Hit tests run in order: the centre box starts moving the centre, then the width handle
         * starts resizing; a press anywhere else sets a new end point, and if that point lies
         * inside the current radius the radius is shrunk toward it.
         */
        public void mousePressed(final MouseEvent event) {
            if (centerBounds.contains(event.getX(), event.getY())) {
                movingCenter = true;
                return;
            }
            if (widthHandle.contains(event.getX(), event.getY())) {
                resizingWidth = true;
                return;
            }
            lastPoint = toImagePoint((double) event.getX(), (double) event.getY());
            if (handlePoint.distance(lastPoint) < handleRadius) {
                updateRadius(event.getX(), event.getY(), false);
            }
            repaint();
        }

        public void mouseReleased(final MouseEvent event) {
            // Deferred so the final render and the clearing of the drag flags run after events
            // already queued; every release, including one without a drag, requests a final
            // render.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    TrDialog.this.requestRenderFinal();
                    _TransPanel.this.movingCenter = false;
                    _TransPanel.this.resizingWidth = false;
                }
            });
        }

        public void mouseEntered(final MouseEvent event) {
            updateCursor(event.getX(), event.getY());
        }

        public void mouseExited(final MouseEvent event) {
            updateCursor(event.getX(), event.getY());
        }

        public void mouseDragged(final MouseEvent event) {
            // While moving the centre, the mouse is clamped to the panel so the centre cannot
            // leave the canvas. Moving the centre or the end point can make their distance shorter
            // than the radius, which fitRadius corrects.
            int x = event.getX();
            int y = event.getY();
            if (movingCenter) {
                final int width = getWidth();
                final int height = getHeight();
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
                handlePoint = toImagePoint((double) x, (double) y);
                fitRadius();
            } else if (resizingWidth) {
                updateRadius(x, y, false);
            } else {
                lastPoint = toImagePoint((double) x, (double) y);
                fitRadius();
            }
            repaint();
        }

        public void mouseMoved(final MouseEvent event) {
            updateCursor(event.getX(), event.getY());
        }

        // keeps the radius within the distance between the center and the end point
        private void fitRadius() {
            if (handlePoint.distance(lastPoint) < handleRadius) {
                updateRadius(-1, -1, true);
            }
        }

        /**
         * The target point is the end point itself, or the mouse position converted to image
         * pixels and clamped into the box spanned by centre and end. The radius becomes the
         * distance from the centre to the point Geo.ellipsePoint returns for the ellipse centred
         * on handlePoint with half-axes equal to the centre-to-end offsets. A result with a NaN
         * coordinate leaves the radius as it was; x and y are ignored when toLastPoint is true.
         */
        private void updateRadius(final int x, final int y, final boolean toLastPoint) {
            final Point2D center = this.handlePoint;
            final Point2D end = this.lastPoint;
            final double centerX = center.getX();
            final double centerY = center.getY();
            final double endX = end.getX();
            final double endY = end.getY();
            double targetX;
            double targetY;
            if (toLastPoint) {
                targetX = endX;
                targetY = endY;
            } else {
                final double minX = Math.min(centerX, endX);
                final double minY = Math.min(centerY, endY);
                final double maxX = Math.max(centerX, endX);
                final double maxY = Math.max(centerY, endY);
                final Point2D point;
                double pointX = (point = toImagePoint((double) x, (double) y)).getX();
                double pointY = point.getY();
                if (pointX < minX) {
                    pointX = minX;
                } else if (pointX > maxX) {
                    pointX = maxX;
                }
                if (pointY < minY) {
                    pointY = minY;
                } else if (pointY > maxY) {
                    pointY = maxY;
                }
                targetX = pointX;
                targetY = pointY;
            }
            final double halfWidth = Math.abs(endX - centerX);
            final double halfHeight = Math.abs(endY - centerY);
            final Point2D edgePoint;
            if (!Double.isNaN((edgePoint = Geo.ellipsePoint(new Rectangle2D.Double(centerX - halfWidth,
                    centerY - halfHeight, halfWidth * 2.0, halfHeight * 2.0),
                    new Point2D.Double(targetX, targetY))).getX()) && !Double.isNaN(edgePoint.getY())) {
                this.handleRadius = edgePoint.distance(center);
            }
        }

        /**
         * The cursor is only set when its type differs, so plain mouse moves do not reassign it
         * each time; both shapes may still be null before the first paint.
         */
        private void updateCursor(final int x, final int y) {
            Cursor cursor = HFrm.defaultCursor;
            if (centerBounds != null && centerBounds.contains(x, y)) {
                cursor = HFrm.moveCursor;
            } else if (widthHandle != null && widthHandle.contains(x, y)) {
                cursor = HFrm.handCursor;
            }
            if (getCursor().getType() != cursor.getType()) {
                setCursor(cursor);
            }
        }

        /**
         * Inverts the centred drawing: the offset from the panel centre is scaled back and added
         * to the image centre. With a 1000 by 800 panel, a 300 by 100 image and scale 0.5, a click
         * at (500, 400) maps to (150, 50).
         */
        private Point2D toImagePoint(final double x, final double y) {
            final double offsetX = x - getWidth() * 0.5;
            final double offsetY = y - getHeight() * 0.5;
            final double imageX = offsetX * scale + TrDialog.this.imageWidth * 0.5;
            final double imageY = offsetY * scale + TrDialog.this.imageHeight * 0.5;
            return new Point2D.Double(imageX, imageY);
        }
    }
}
