/*
 * Implements a paint-can tool that paints pixels matching a clicked pixel, either as a connected
 * region grown breadth-first (floodFill) or as every matching pixel in the image
 * (applyTolerantFill). A drag copies the operable's image into snapshot and runs fillAt. Every
 * match test reads snapshot rather than the image being painted, so a refill after a settings
 * change starts from the unpainted pixels. Changes to the tolerance slider, channel, global toggle
 * or neighbour toggle call scheduleRefill, which redoes the fill at clickPoint when auto refill is
 * ticked. The last* fields and paintChanged decide whether pixels left outside the new fill are
 * restored from snapshot. commitToHistory clears snapshot and clickPoint, which stops refills
 * until the next drag, and BleedExampleStrip previews which values the current channel and
 * tolerance would paint.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Paint can tool: fills the image with paint starting from the clicked pixel.
 */
final class PntCnTl extends Tl {

    /**
     * Global mode toggle. When it is selected, fillAt calls applyTolerantFill instead of
     * floodFill, and the neighbours panel is hidden because the whole-image scan never reads the
     * neighbour choice.
     */
    private JToggleButton globalFillButton;
    /**
     * Slider with range 0 to 255. Its value is the colour tolerance passed to the Cols range
     * helpers.
     */
    private JSlider toleranceSlider;
    /**
     * Tolerance at the last released slider change. A fill restores pixels when this is greater
     * than the current slider value, that is, when the tolerance was lowered (for example from 120
     * to 60). Raising the tolerance only widens a fill, so it needs no restore.
     */
    private int lastTolerance;
    /**
     * Live slider value, read by the fills and by BleedExampleStrip. Unlike lastTolerance, it also
     * follows the slider while the slider is being dragged.
     */
    int tolerance;
    private BleedExampleStrip bleedStrip;
    /**
     * Pattern that keeps at most one decimal, so slider value 128 gives 128 / 2.55 = 50.196 and
     * shows as "50.2".
     */
    private DecimalFormat percentFormat = new DecimalFormat("##0.#");
    private JLabel toleranceLabel;
    /**
     * Copy of the operable's image taken at each drag. Both fills compare against it and restore
     * unfilled pixels from it, so refills keep seeing the image as it was before paint.
     * commitToHistory sets it to null.
     */
    private BufferedImage snapshot;
    /**
     * Set for the whole of a fillAt call. A call that arrives while it is set returns at once
     * without filling.
     */
    private boolean busy;
    /**
     * Seed of the last fill. scheduleRefill reuses it and does nothing while it is null.
     */
    private Point clickPoint;
    private JCheckBox repaintBleedBox;
    private JToggleButton neighbour8Button;
    /**
     * Package-visible because BleedExampleStrip reads the selected channel. Judging by the ImUtils
     * value each branch compares, channel 0 is RGB, 1 hue, 2 saturation, 3 brightness and 4
     * lightness.
     */
    PxlGrbCChanHelper channelHelper;
    /**
     * lastChannel, lastGlobal and lastNeighbour8 hold the settings as of the last scheduled
     * refill. A fill compares them with the current controls to decide whether pixels outside the
     * new fill must be put back.
     */
    private int lastChannel;
    private boolean lastGlobal;
    private boolean lastNeighbour8;
    // Set by setPaint, so the next fill also restores the pixels an earlier fill painted.
    private boolean paintChanged;

    PntCnTl(HFrm frm, ImCanv canv) {
        super(frm, canv);
    }

    @Override
    final Icon getIcon() {
        return UIUtils.loadIcon("paint_can.png");
    }

    @Override
    final String getName() {
        return Lang.strings.paintCanTool;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        // Help text rendered by QG.write. The channel, paint fill, neighbours and auto refill
        // wording uses the same Lang strings as the control labels, so the help follows any change
        // to those labels.
        QG.write(doc,
                new Object[][]{{"    "}, {getIcon()}, {"  "},
                {"Paint Can Tool:", "bold_und"}, {"   Flood fills the image with paint starting wherever you click."},
                {"\n\n              The ", }, {Lang.strings.fillChannel, "regular_und"}, {" choice affects how pixels next to the one clicked on are chosen for flooding into."},
                {"\n              This is either by having similar RGB colour, hue, saturation, brightness or luminance.\n\n              ", }, {Lang.strings.paintFill, "regular_und"}, {" lets the paint flow into pixels that are nearly the same as the one clicked on."},
                {"\n              At 0% paint fill, paint only fills pixels with exactly the same RGB colour, hue, saturation, brightness"},
                {"\n              or luminance as the one clicked on.  At 100% paint fill, the paint fills everywhere."},
                {"\n\n              If [ global fill ", }, {UIUtils.loadIcon("earth.png")}, {" ] is on, then everywhere with similar colour to the pixel clicked on is painted."},
                {"\n\n              The ", }, {Lang.strings.neighbours, "regular_und"}, {" lets you decide if paint will also flow into diagonally adjacent pixels (8 neighbours)"},
                {"\n              or only pixels up, down, left and right (4 neighbours)."},
                {"\n\n              If ", }, {Lang.strings.autoRefill, "regular_und"}, {" is ticked, the last paint can fill is redone immediately on changing "},
                {"\n              the \"" + Lang.strings.paintFill + "\", the \"" +
                        Lang.strings.neighbours + "\" or the local/global replace choice."},
                {"\n\n              If an area of the image is selected (the  ", }, {frame.selectAreaButton.getSelectedIcon()},
                {"  button is on), then only that area can be painted."},});
    }

    /**
     * Builds the option controls and restores their saved values under the same keys that
     * onRefresh writes. It then attaches listeners that keep tolerance and the last* fields
     * current and trigger refills. The controls are kept in fields so that clearState can null
     * them after saving.
     */
    @Override
    final HPopupWin buildPopup(PaintOpInfo info) {
        // Build the controls.
        boolean global = PFileManager.getBoolean("paint_can_global", false);
        globalFillButton = UIUtils.createToggleButtonFromName("earth_button.png", false, 7, 6, Lang.strings.globalFillTip);
        globalFillButton.setSelected(global);
        // lastGlobal starts at the loaded value, so the first fill does not count the global
        // setting as changed.
        lastGlobal = global;
        frame.installKeyBindings(globalFillButton, null);
        // JSlider(0, 255) starts at 127 until the saved value is set further down.
        toleranceSlider = new JSlider(0, 255);
        // The same 256-pixel width is passed to BleedExampleStrip so the strip lines up under the
        // slider. Across 256 columns, its 1/255 steps run from 0 to about 1.
        Dimension sliderSize = new Dimension(256, 40);
        toleranceSlider.setPreferredSize(sliderSize);
        toleranceSlider.setMinorTickSpacing(10);
        toleranceSlider.setMajorTickSpacing(50);
        toleranceSlider.setPaintLabels(true);
        toleranceSlider.setPaintTicks(true);
        toleranceSlider.setToolTipText(Lang.strings.paintFillTip);
        frame.installKeyBindings(toleranceSlider, null);
        // Placeholder text. The slider listener replaces it with the real percentage.
        toleranceLabel = new JLabel(Lang.strings.paintFill + " 0%   ");
        channelHelper = new PxlGrbCChanHelper(frame, Lang.strings.fillChannel + ":", Lang.strings.fillChannelTip, "paint_can_bleed_col_chan");
        // lastChannel starts at the current choice, so opening the tool does not count as a
        // channel change.
        lastChannel = channelHelper.getSelectedChannel();
        // The strip is 15 pixels high and shares the slider's width.
        bleedStrip = new BleedExampleStrip(this, sliderSize.width, 15);
        bleedStrip.setToolTipText(toleranceSlider.getToolTipText());
        repaintBleedBox = new JCheckBox(Lang.strings.autoRefill);
        repaintBleedBox.setToolTipText(Lang.strings.autoRefillTip);
        frame.installKeyBindings(repaintBleedBox, null);
        repaintBleedBox.setSelected(PFileManager.getBoolean("paint_can_repaint_bleed", true));

        // Build bleed percentage panel.
        JPanel bleedPanel = new JPanel(new BorderLayout(0, 8));
        bleedPanel.add(toleranceLabel, BorderLayout.CENTER);
        bleedPanel.add(repaintBleedBox, BorderLayout.SOUTH);
        final JPanel sliderStackPanel = new JPanel(new BorderLayout());
        sliderStackPanel.add(toleranceSlider, BorderLayout.CENTER);
        sliderStackPanel.add(bleedStrip, BorderLayout.SOUTH);
        // fill reads owner.channelHelper, so the helper has to exist before this call. The strip
        // uses whatever colour and tolerance it holds at this point.
        bleedStrip.fill();

        // Listen to the slider.
        toleranceSlider.addChangeListener(new ChangeListener() {
            // Copies the slider value into tolerance and refreshes the label and strip on every
            // change, including changes during a drag of the knob.
            public void stateChanged(ChangeEvent evt) {
                tolerance = toleranceSlider.getValue();
                // 255 maps to 100% and 0 to 0%. For example, 64 / 2.55 = 25.098 shows as "25.1%".
                float percent = tolerance / 2.55f;
                toleranceLabel.setText(Lang.strings.paintFill + " " + percentFormat.format(percent) + "%");
                bleedStrip.fill();
                // While the knob is being dragged, only the label and strip change. The refill
                // waits until the value settles, so the image is not refilled for every
                // intermediate value.
                if (!toleranceSlider.getValueIsAdjusting()) {
                    scheduleRefill();
                    // lastTolerance is updated after scheduleRefill is called, so a fill run
                    // during that call still compares against the previous tolerance and can
                    // restore pixels when it went down.
                    lastTolerance = toleranceSlider.getValue();
                }
            }
        });
        // Load saved value.
        int toleranceSaved = PFileManager.getInt("paint_can_colour_bleed", 0);
        // The listener is attached first, so setting a different value here runs it, which copies
        // the value into tolerance and the label.
        toleranceSlider.setValue(toleranceSaved);
        // Recorded as the baseline, so the first fill does not see the loaded value as a lowered
        // tolerance.
        lastTolerance = toleranceSaved;

        // Build neighbour mode button.
        neighbour8Button = UIUtils.createToggleButton("neighbour4.gif", "neighbour8.gif", 5, 4, Lang.strings.neighboursTip);
        frame.installKeyBindings(neighbour8Button, null);
        neighbour8Button.setSelected(PFileManager.getBoolean("paint_can_neigh_8", false));
        // Baseline for the neighbour choice, with the same role as lastGlobal.
        lastNeighbour8 = neighbour8Button.isSelected();

        // Build neighbour mode panel.
        final JPanel subsamplePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        subsamplePanel.add(new JLabel(Lang.strings.neighbours + ":"));
        subsamplePanel.add(neighbour8Button);
        // The panel starts hidden in global mode because the neighbour choice only matters to
        // floodFill.
        subsamplePanel.setVisible(!globalFillButton.isSelected());

        // Assemble all the control panels.
        JPanel channelIconPanel = new JPanel();
        channelIconPanel.add(channelHelper.panel);
        channelIconPanel.add(globalFillButton);
        JPanel channelSubsamplingPanel = new JPanel(new BorderLayout(0, 1));
        channelSubsamplingPanel.add(channelIconPanel, BorderLayout.NORTH);
        channelSubsamplingPanel.add(subsamplePanel, BorderLayout.SOUTH);
        // optionsComponent is a field of the base class. This tool fills it rather than building a
        // window of its own.
        optionsComponent = new JPanel();
        optionsComponent.setLayout(new FlowLayout(FlowLayout.LEFT));
        optionsComponent.add(UIUtils.createSpacer(8, 1));
        optionsComponent.add(channelSubsamplingPanel);
        optionsComponent.add(UIUtils.createSpacer(8, 1));
        optionsComponent.add(sliderStackPanel);
        optionsComponent.add(bleedPanel);

        // Listen to the fill mode choosers.
        ItemListener changeListener = new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // Toggle buttons pass on both selection and deselection. Any other source, such as
                // the channel selector, passes only on a SELECTED event, so a deselect from it
                // does not trigger a second refill.
                if (evt.getStateChange() == ItemEvent.SELECTED
                        || evt.getSource() == neighbour8Button
                        || evt.getSource() == globalFillButton) {
                    // Only a channel change alters what the strip shows. Global and neighbour
                    // changes leave the preview alone.
                    if (evt.getSource() == channelHelper.channelCombo) {
                        bleedStrip.fill(); // View changed.
                    }
                    boolean newGlobalState = globalFillButton.isSelected();
                    // Follows the global toggle, hiding the neighbour controls while global fill
                    // is on.
                    subsamplePanel.setVisible(!newGlobalState);
                    // The last* fields are reassigned after this call, so a refill run inside it
                    // compares against the settings from before the change and restores pixels
                    // when needed.
                    scheduleRefill();
                    lastGlobal = newGlobalState;
                    lastChannel = channelHelper.getSelectedChannel();
                    lastNeighbour8 = neighbour8Button.isSelected();
                }
            }
        };
        // One listener serves all three controls, so any of them triggers the same refill and
        // baseline update.
        globalFillButton.addItemListener(changeListener);
        channelHelper.addChangeListener(changeListener);
        neighbour8Button.addItemListener(changeListener);

        // The base class finishes the popup after optionsComponent is filled in.
        super.buildPopup(info);
        // The popup is built into optionsComponent and the base class, so no separate window is
        // returned.
        return null;
    }

    @Override
    final void clearState(PaintOpInfo info) {
        // Order matters here. commitToHistory ends any pending fill, and onRefresh saves the
        // settings while the controls still exist. onRefresh dereferences every control, so
        // nulling them first would make it fail.
        commitToHistory();
        onRefresh();
        globalFillButton = null;
        repaintBleedBox = null;
        neighbour8Button = null;
        toleranceSlider = null;
        bleedStrip = null;
        toleranceLabel = null;
        channelHelper = null;
        super.clearState(info);
    }

    @Override
    final void onRefresh() {
        // These keys match those read in buildPopup, so the next time the tool opens it starts
        // with these settings.
        PFileManager.putBoolean("paint_can_global", globalFillButton.isSelected());
        PFileManager.putInt("paint_can_colour_bleed", toleranceSlider.getValue());
        PFileManager.putBoolean("paint_can_repaint_bleed", repaintBleedBox.isSelected());
        PFileManager.putBoolean("paint_can_neigh_8", neighbour8Button.isSelected());
        channelHelper.saveSelection();
    }

    @Override
    final void drag(final PaintOpInfo info, boolean lastDrag) {
        // Each drag event takes a fresh snapshot of the operable's image, then fills from the
        // pointer position.
        final PntOperable operable = info.getOperable();
        Point point = info.getPoint();
        final int x = point.x;
        final int y = point.y;
        if (operable.isInside(x, y)) {
            // The previous snapshot is passed in and the result is stored back, so snapshot always
            // refers to what ImUtils.copyInto returns.
            snapshot = ImUtils.copyInto(operable.getImage(), snapshot);
            // Guards getRGB, which throws for coordinates outside the image. The strip then
            // previews against the colour under the pointer.
            if (x < snapshot.getWidth() && y < snapshot.getHeight()) {
                bleedStrip.colour = snapshot.getRGB(x, y);
                bleedStrip.fill();
            }
            // The fill runs through frame.runAction with recordInHistory set to true. Refills from
            // scheduleRefill pass false.
            frame.runAction(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    fillAt(operable, x, y, true);
                }
            }, null);
        } else {
            // A drag outside the operable does not fill. It only calls onOperationStart.
            operable.onOperationStart();
        }
    }

    /**
     * Picks global or connected filling from the toggle. Only when that fill reports a change does
     * it mark the operable changed, repaint the canvas and end the operation. The busy flag drops
     * a call that arrives while another is still running.
     */
    final void fillAt(final PntOperable operable, int x, int y, boolean recordInHistory) {
        if (!busy) {
            busy = true;
            boolean significantPaintDone = false;
            if (globalFillButton.isSelected()) {
                significantPaintDone = applyTolerantFill(operable, x, y, recordInHistory);
            } else {
                significantPaintDone = floodFill(operable, x, y, recordInHistory);
            }
            // When nothing was painted or restored, the operable is left unmarked and the canvas
            // is not repainted.
            if (significantPaintDone == true) {
                operable.markChanged();
                canvas.repaint();
                operable.endOperation(false, false, true);
            }
            // Cleared after every fill attempt that runs, even one that paints nothing. A paint
            // change therefore forces a restore on only the next fill.
            paintChanged = false;
            busy = false;
        }
    }

    // Paints the matching pixels connected to the clicked one.
    private boolean floodFill(final PntOperable operable, int x, int y, boolean recordInHistory) {
        // Paint goes into the live image, while every colour test below reads compareImage (the
        // snapshot). Pixels painted earlier in this pass therefore never change what matches.
        BufferedImage targetImage = operable.getImage();
        int width = targetImage.getWidth();
        int height = targetImage.getHeight();
        BufferedImage compareImage = snapshot;
        // In proxy mode, snapshot pixels with zero alpha are neither painted nor spread through. A
        // seed on such a pixel fills nothing.
        boolean proxyMode = operable == selection;
        PntOpAffArea affectedArea = operable.getAffectedArea();
        if ((x >= 0) && (y >= 0) && (x < width) && (y < height)
                && (proxyMode == false || (compareImage.getRGB(x, y) & 0xFF000000) != 0)) {
            int colourTolerance = tolerance;
            clickPoint = new Point(x, y);
            // The seed's alpha is forced opaque before building ranges, so only its RGB or derived
            // values set the match range.
            int seedColour = compareImage.getRGB(x, y);
            seedColour = Cols.withOpaqueAlpha(seedColour);
            int channel = channelHelper.getSelectedChannel();
            boolean eightNeighbours = neighbour8Button.isSelected();
            // eightNeighbours holds the 8-neighbour choice. When it is set, diagonal neighbours are
            // visited as well.
            int maxNeighbours = eightNeighbours ? 8 : 4;
            // Reused buffer of neighbour coordinates that Geo.fillNeighbours rewrites for each
            // dequeued pixel. Only the first maxNeighbours rows are read.
            int[][] neighbours = new int[maxNeighbours][2];
            if ((x >= 0) && (y >= 0) && (x < width) && (y < height)) {
                // First-in first-out queue of {x, y} pairs, which makes the fill breadth-first
                // from the seed. The seed is queued without a colour test.
                LinkedList pointQueue = new LinkedList();
                pointQueue.addLast(new int[]{x, y});
                // One flag per pixel at index py * width + px. For example, in a 100-pixel-wide
                // image, pixel (3, 2) is at 203. It costs width * height bytes per fill.
                byte[] scanned = new byte[width * height];
                if (0 == channel) { // RGB.
                    // Per-channel inclusive bounds around the seed for this tolerance. Row 0 is
                    // red, row 1 green and row 2 blue, each holding {min, max}.
                    int[][] minMaxArr = Cols.getRgbRanges(seedColour, colourTolerance);
                    int minRed = minMaxArr[0][0];
                    int maxRed = minMaxArr[0][1];
                    int minGrn = minMaxArr[1][0];
                    int maxGrn = minMaxArr[1][1];
                    int minBlu = minMaxArr[2][0];
                    int maxBlu = minMaxArr[2][1];
                    while (pointQueue.isEmpty() == false) {
                        int[] point = (int[]) pointQueue.removeFirst();
                        int px = point[0];
                        int py = point[1];
                        // Neighbours are queued without checking scanned, so a pixel can sit in
                        // the queue more than once. This check at removal makes sure each one is
                        // painted and expanded only once.
                        if (scanned[py * width + px] == (byte) 0x01) {
                            continue;
                        }
                        int targetColour = compareImage.getRGB(px, py);
                        // A zero-alpha pixel in proxy mode is skipped before it is marked scanned.
                        // It therefore neither spreads the fill nor counts as scanned for the
                        // restore pass.
                        if (proxyMode != true || (targetColour & 0xFF000000) != 0) {
                            // Paint.
                            int replacementColour = operable.matchPixel(targetColour, px, py, recordInHistory);
                            // Integer.MAX_VALUE from matchPixel means "leave this pixel". The
                            // pixel is still marked as scanned and its neighbours are still
                            // visited, so the fill can pass through pixels it does not change.
                            if (replacementColour != Integer.MAX_VALUE) {
                                targetImage.setRGB(px, py, replacementColour);
                                affectedArea.include(px, py);
                            }
                            scanned[py * width + px] = (byte) 0x01;
                            // With eightNeighbours false, only the first 4 entries are used. The
                            // loop below reads exactly maxNeighbours of them.
                            Geo.fillNeighbours(neighbours, px, py, eightNeighbours);
                            for (int n = 0; n < maxNeighbours; n++) {
                                int tx = neighbours[n][0];
                                int ty = neighbours[n][1];
                                // Edge pixels produce coordinates outside the image, which are
                                // dropped here before getRGB can throw.
                                if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
                                    continue;
                                }
                                int colour = compareImage.getRGB(tx, ty);
                                int red = (colour >> 16) & 0xFF;
                                int grn = (colour >> 8) & 0xFF;
                                int blu = colour & 0xFF;
                                // A neighbour joins only if all three of its channels lie within
                                // their bounds. Failing any one channel stops the spread at that
                                // pixel.
                                if ((red < minRed || red > maxRed) || (grn < minGrn || grn > maxGrn)
                                        || (blu < minBlu || blu > maxBlu)) {
                                    continue;
                                }
                                pointQueue.addLast(new int[]{tx, ty});
                            }
                        }
                    }
                } else if (3 == channel) {
                    // Channel 3 compares ImUtils.brightness against the range that
                    // Cols.getBrightnessRange returns for the seed. The variable names say hue,
                    // but they hold those brightness bounds.
                    float[] seedHueMinMax = Cols.getBrightnessRange(seedColour, colourTolerance);
                    float minHue = seedHueMinMax[0];
                    float maxHue = seedHueMinMax[1];
                    while (pointQueue.isEmpty() == false) {
                        int[] point = (int[]) pointQueue.removeFirst();
                        int px = point[0];
                        int py = point[1];
                        if (scanned[py * width + px] == (byte) 0x01) {
                            continue;
                        }
                        int targetColour = compareImage.getRGB(px, py);
                        if (proxyMode != true || (targetColour & 0xFF000000) != 0) {
                            // Paint.
                            int replacementColour = operable.matchPixel(targetColour, px, py, recordInHistory);
                            if (replacementColour != Integer.MAX_VALUE) {
                                targetImage.setRGB(px, py, replacementColour);
                                affectedArea.include(px, py);
                            }
                            scanned[py * width + px] = (byte) 0x01;
                            Geo.fillNeighbours(neighbours, px, py, eightNeighbours);
                            for (int n = 0; n < maxNeighbours; n++) {
                                int tx = neighbours[n][0];
                                int ty = neighbours[n][1];
                                if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
                                    continue;
                                }
                                int colour = compareImage.getRGB(tx, ty);
                                // The neighbour is queued when its brightness lies within the
                                // inclusive bounds.
                                float brightness = ImUtils.brightness(colour);
                                if (brightness >= minHue && brightness <= maxHue) {
                                    pointQueue.addLast(new int[]{tx, ty});
                                }
                            }
                        }
                    }
                } else if (1 == channel) {
                    // A grey seed has no hue, so channel 2 is used instead, with zero tolerance unless it is full.
                    boolean seedIsGrey = Cols.isGray(seedColour);
                    final float[][] seedHueMinMaxArr;
                    final float minHue0;
                    final float minHue1;
                    final float minHue2;
                    final float maxHue0;
                    final float maxHue1;
                    final float maxHue2;
                    // The channel is switched to 2 and this branch runs no loop. The separate if
                    // (2 == channel) block below then does the fill. The restore test after the
                    // loops also sees channel 2, which differs from the stored channel 1.
                    if (seedIsGrey) {
                        channel = 2;
                        // Below 255, a grey seed fills only pixels whose saturation matches the
                        // seed's range at zero tolerance. At 255, the tolerance is kept.
                        if (colourTolerance < 255) {
                            colourTolerance = 0;
                        }
                    } else {
                        // Hue uses half the slider tolerance, for example 100 becomes 50. A pixel
                        // matches when its hue lies in any of the three {min, max} pairs returned.
                        seedHueMinMaxArr = Cols.getHueRanges(seedColour, colourTolerance * 0.5f);
                        minHue0 = seedHueMinMaxArr[0][0];
                        maxHue0 = seedHueMinMaxArr[0][1];
                        minHue1 = seedHueMinMaxArr[1][0];
                        maxHue1 = seedHueMinMaxArr[1][1];
                        minHue2 = seedHueMinMaxArr[2][0];
                        maxHue2 = seedHueMinMaxArr[2][1];
                        while (pointQueue.isEmpty() == false) {
                            int[] point = (int[]) pointQueue.removeFirst();
                            int px = point[0];
                            int py = point[1];
                            if (scanned[py * width + px] == (byte) 0x01) {
                                continue;
                            }
                            int targetColour = compareImage.getRGB(px, py);
                            if (proxyMode != true || (targetColour & 0xFF000000) != 0) {
                                // Paint.
                                int replacementColour = operable.matchPixel(targetColour, px, py, recordInHistory);
                                if (replacementColour != Integer.MAX_VALUE) {
                                    targetImage.setRGB(px, py, replacementColour);
                                    affectedArea.include(px, py);
                                }
                                scanned[py * width + px] = (byte) 0x01;
                                Geo.fillNeighbours(neighbours, px, py, eightNeighbours);
                                for (int n = 0; n < maxNeighbours; n++) {
                                    int tx = neighbours[n][0];
                                    int ty = neighbours[n][1];
                                    if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
                                        continue;
                                    }
                                    int colour = compareImage.getRGB(tx, ty);
                                    float hue = ImUtils.hue(colour);
                                    // Grey pixels only join at full tolerance.
                                    if ((colourTolerance == 255 || !Cols.isGray(colour))
                                            && ((hue >= minHue1 && hue <= maxHue1)
                                            || (hue >= minHue2 && hue <= maxHue2)
                                            || (hue >= minHue0 && hue <= maxHue0))) {
                                        pointQueue.addLast(new int[]{tx, ty});
                                    }
                                }
                            }
                        }
                    }
                }
                // Written as a separate if rather than else-if, like the channel 2 block below, so
                // a channel changed above can still reach a later block.
                if (4 == channel) {
                    // Channel 4 compares ImUtils.lightness against Cols.getLightnessRange. The
                    // variables named Sat hold those lightness bounds.
                    float[] seedSatMinMax = Cols.getLightnessRange(seedColour, colourTolerance);
                    float minSat = seedSatMinMax[0];
                    float maxSat = seedSatMinMax[1];
                    while (pointQueue.isEmpty() == false) {
                        int[] point = (int[]) pointQueue.removeFirst();
                        int px = point[0];
                        int py = point[1];
                        if (scanned[py * width + px] == (byte) 0x01) {
                            continue;
                        }
                        int targetColour = compareImage.getRGB(px, py);
                        if (proxyMode != true || (targetColour & 0xFF000000) != 0) {
                            // Paint.
                            int replacementColour = operable.matchPixel(targetColour, px, py, recordInHistory);
                            if (replacementColour != Integer.MAX_VALUE) {
                                targetImage.setRGB(px, py, replacementColour);
                                affectedArea.include(px, py);
                            }
                            scanned[py * width + px] = (byte) 0x01;
                            Geo.fillNeighbours(neighbours, px, py, eightNeighbours);
                            for (int n = 0; n < maxNeighbours; n++) {
                                int tx = neighbours[n][0];
                                int ty = neighbours[n][1];
                                if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
                                    continue;
                                }
                                int colour = compareImage.getRGB(tx, ty);
                                float lumi = ImUtils.lightness(colour);
                                if (lumi >= minSat && lumi <= maxSat) {
                                    pointQueue.addLast(new int[]{tx, ty});
                                }
                            }
                        }
                    }
                }
                if (2 == channel) { // Also reached from channel 1 when the seed is grey.
                    // Channel 2 compares ImUtils.saturation against Cols.getSaturationRange. The
                    // variables named Lum and lumi hold saturation values.
                    float[] seedBriMinMax = Cols.getSaturationRange(seedColour, colourTolerance);
                    float minLum = seedBriMinMax[0];
                    float maxLum = seedBriMinMax[1];
                    while (pointQueue.isEmpty() == false) {
                        int[] point = (int[]) pointQueue.removeFirst();
                        int px = point[0];
                        int py = point[1];
                        if (scanned[py * width + px] == (byte) 0x01) {
                            continue;
                        }
                        int targetColour = compareImage.getRGB(px, py);
                        if (proxyMode != true || (targetColour & 0xFF000000) != 0) {
                            // Paint.
                            int replacementColour = operable.matchPixel(targetColour, px, py, recordInHistory);
                            if (replacementColour != Integer.MAX_VALUE) {
                                targetImage.setRGB(px, py, replacementColour);
                                affectedArea.include(px, py);
                            }
                            scanned[py * width + px] = (byte) 0x01;
                            Geo.fillNeighbours(neighbours, px, py, eightNeighbours);
                            for (int n = 0; n < maxNeighbours; n++) {
                                int tx = neighbours[n][0];
                                int ty = neighbours[n][1];
                                if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
                                    continue;
                                }
                                int colour = compareImage.getRGB(tx, ty);
                                float lumi = ImUtils.saturation(colour);
                                if (lumi >= minLum && lumi <= maxLum) {
                                    pointQueue.addLast(new int[]{tx, ty});
                                }
                            }
                        }
                    }
                }
                // Restore the unfilled pixels when a setting changed since the last fill.
                if (lastTolerance > toleranceSlider.getValue()
                        || lastChannel != channel
                        || lastGlobal != globalFillButton.isSelected()
                        || lastNeighbour8 != neighbour8Button.isSelected()
                        || paintChanged) {
                    // Only unscanned pixels are checked, meaning pixels that this fill did not
                    // reach or that proxy mode skipped. Any that differ from the snapshot in RGB
                    // are rebuilt from the snapshot colour by Cols.withAlphaFrom. This clears
                    // paint left by an earlier, wider fill.
                    for (int px = 0; px < width; px++) {
                        for (int py = 0; py < height; py++) {
                            if (scanned[py * width + px] == (byte) 0x00) {
                                int snapColour = compareImage.getRGB(px, py);
                                // Pixels that already match the snapshot in RGB are not written,
                                // so they stay out of affectedArea.
                                if (Cols.differsInRgb(targetImage.getRGB(px, py), snapColour)) {
                                    targetImage.setRGB(px, py, Cols.withAlphaFrom(snapColour, targetImage.getRGB(px, py)));
                                    affectedArea.include(px, py);
                                }
                            }
                        }
                    }
                }
            }
        }
        // True only if some pixel was painted or restored. fillAt skips markChanged and the repaint
        // otherwise.
        if (affectedArea.toRectangle() == null) {
            return false;
        }
        return true;
    }

    // Paints every matching pixel of the image, connected or not.
    private boolean applyTolerantFill(final PntOperable operable, int x, int y, boolean recordInHistory) {
        BufferedImage targetImage = operable.getImage();
        int width = targetImage.getWidth();
        int height = targetImage.getHeight();
        BufferedImage compareImage = snapshot;
        boolean proxyMode = operable == selection;
        PntOpAffArea affectedArea = operable.getAffectedArea();
        if ((x >= 0) && (y >= 0) && (x < width) && (y < height)
                && (proxyMode == false || (compareImage.getRGB(x, y) & 0xFF000000) != 0)) {
            int colourTolerance = tolerance;
            clickPoint = new Point(x, y);
            int channel = channelHelper.getSelectedChannel();
            // Same change test as the restore pass in floodFill, except that the neighbour setting
            // is left out because a whole-image scan never uses it.
            boolean neededBleed = (lastTolerance > toleranceSlider.getValue()
                    || lastChannel != channel
                    || lastGlobal != globalFillButton.isSelected()
                    || paintChanged);
            // The seed's alpha is forced opaque before building ranges, as in floodFill.
            int seedColour = compareImage.getRGB(x, y);
            seedColour = Cols.withOpaqueAlpha(seedColour);
            // At full tolerance every pixel is handed to matchPixel whatever the channel, so no
            // range is built. In proxy mode, zero-alpha pixels are still skipped.
            if (colourTolerance >= 255) {
                for (int px = 0; px < width; px++) {
                    for (int py = 0; py < height; py++) {
                        int source = compareImage.getRGB(px, py);
                        if (proxyMode == false || (source & 0xFF000000) != 0) {
                            // Paint.
                            int replacementColour = operable.matchPixel(source, px, py, recordInHistory);
                            if (replacementColour != Integer.MAX_VALUE) {
                                targetImage.setRGB(px, py, replacementColour);
                                affectedArea.include(px, py);
                            } else {
                                // Pixels that matchPixel leaves alone are put back to the
                                // snapshot RGB, but only when settings changed since the last
                                // fill. This clears paint left by an earlier, wider fill.
                                if (neededBleed == true) {
                                    if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                        targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                        affectedArea.include(px, py);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-full tolerance. Each pixel is tested against the seed's range for the
                // selected channel, and every branch below treats a match and a miss the same way.
                if (0 == channel) { // RGB.
                    int[][] minMaxArr = Cols.getRgbRanges(seedColour, colourTolerance);
                    int minRed = minMaxArr[0][0];
                    int maxRed = minMaxArr[0][1];
                    int minGrn = minMaxArr[1][0];
                    int maxGrn = minMaxArr[1][1];
                    int minBlu = minMaxArr[2][0];
                    int maxBlu = minMaxArr[2][1];
                    for (int px = 0; px < width; px++) {
                        for (int py = 0; py < height; py++) {
                            int source = compareImage.getRGB(px, py);
                            if (proxyMode == false || (source & 0xFF000000) != 0) {
                                int red = (source >> 16) & 0xFF;
                                int grn = (source >> 8) & 0xFF;
                                int blu = source & 0xFF;
                                // All three channels must lie within their inclusive bounds. For
                                // example, with a seed red range of {100, 140}, a pixel with red
                                // 141 falls to the restore branch.
                                if ((red >= minRed) && (red <= maxRed)
                                        && (grn >= minGrn) && (grn <= maxGrn)
                                        && (blu >= minBlu) && (blu <= maxBlu)) {
                                    // Paint.
                                    int replacementColour = operable.matchPixel(source, px, py, recordInHistory);
                                    if (replacementColour != Integer.MAX_VALUE) {
                                        targetImage.setRGB(px, py, replacementColour);
                                        affectedArea.include(px, py);
                                    } else {
                                        if (neededBleed == true) {
                                            if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                                targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                                affectedArea.include(px, py);
                                            }
                                        }
                                    }
                                } else {
                                    if (neededBleed == true) {
                                        // Non-matching pixels are restored here under the same
                                        // rule as pixels that matchPixel skips.
                                        if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                            targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                            affectedArea.include(px, py);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (3 == channel) {
                    // Compares ImUtils.brightness against the seed's brightness range. The
                    // variables named hue hold brightness.
                    float[] seedHueMinMax = Cols.getBrightnessRange(seedColour, colourTolerance);
                    float minHue = seedHueMinMax[0];
                    float maxHue = seedHueMinMax[1];
                    for (int px = 0; px < width; px++) {
                        for (int py = 0; py < height; py++) {
                            int source = compareImage.getRGB(px, py);
                            if (proxyMode == false || (source & 0xFF000000) != 0) {
                                float hue = ImUtils.brightness(source);
                                if (hue >= minHue && hue <= maxHue) {
                                    // Paint.
                                    int replacementColour = operable.matchPixel(source, px, py, recordInHistory);
                                    if (replacementColour != Integer.MAX_VALUE) {
                                        targetImage.setRGB(px, py, replacementColour);
                                        affectedArea.include(px, py);
                                    } else {
                                        if (neededBleed == true) {
                                            if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                                targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                                affectedArea.include(px, py);
                                            }
                                        }
                                    }
                                } else {
                                    if (neededBleed == true) {
                                        if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                            targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                            affectedArea.include(px, py);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (1 == channel) {
                    // A grey seed has no hue, so channel 2 is used instead, with zero tolerance unless it is full.
                    boolean seedIsGrey = Cols.isGray(seedColour);
                    final float[][] seedHueMinMaxArr;
                    final float minHue0;
                    final float minHue1;
                    final float minHue2;
                    final float maxHue0;
                    final float maxHue1;
                    final float maxHue2;
                    // A grey seed switches to channel 2 and, below full tolerance, to zero
                    // tolerance. The fill then happens in the separate if (2 == channel) block
                    // below.
                    if (seedIsGrey) {
                        channel = 2;
                        if (colourTolerance < 255) {
                            colourTolerance = 0;
                        }
                    } else {
                        // Hue tolerance is halved as in floodFill, and a hue in any of the three
                        // pairs counts as a match.
                        seedHueMinMaxArr = Cols.getHueRanges(seedColour, colourTolerance * 0.5f);
                        minHue0 = seedHueMinMaxArr[0][0];
                        maxHue0 = seedHueMinMaxArr[0][1];
                        minHue1 = seedHueMinMaxArr[1][0];
                        maxHue1 = seedHueMinMaxArr[1][1];
                        minHue2 = seedHueMinMaxArr[2][0];
                        maxHue2 = seedHueMinMaxArr[2][1];
                        for (int px = 0; px < width; px++) {
                            for (int py = 0; py < height; py++) {
                                int source = compareImage.getRGB(px, py);
                                if (proxyMode == false || (source & 0xFF000000) != 0) {
                                    float hue = ImUtils.hue(source);
                                    // Grey pixels are only painted at full tolerance.
                                    if ((colourTolerance == 255 || !Cols.isGray(source))
                                            && ((hue >= minHue1 && hue <= maxHue1)
                                            || (hue >= minHue2 && hue <= maxHue2)
                                            || (hue >= minHue0 && hue <= maxHue0))) {
                                        // Paint.
                                        int replacementColour = operable.matchPixel(source, px, py, recordInHistory);
                                        if (replacementColour != Integer.MAX_VALUE) {
                                            targetImage.setRGB(px, py, replacementColour);
                                            affectedArea.include(px, py);
                                        } else {
                                            if (neededBleed == true) {
                                                if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                                    targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                                    affectedArea.include(px, py);
                                                }
                                            }
                                        }
                                    } else {
                                        if (neededBleed == true) {
                                            if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                                targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                                affectedArea.include(px, py);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (4 == channel) {
                    // Lightness bounds for the seed, held in variables named Sat.
                    float[] seedSatMinMax = Cols.getLightnessRange(seedColour, colourTolerance);
                    float minSat = seedSatMinMax[0];
                    float maxSat = seedSatMinMax[1];
                    for (int px = 0; px < width; px++) {
                        for (int py = 0; py < height; py++) {
                            int source = compareImage.getRGB(px, py);
                            if (proxyMode == false || (source & 0xFF000000) != 0) {
                                float lumi = ImUtils.lightness(source);
                                if (lumi >= minSat && lumi <= maxSat) {
                                    // Paint.
                                    int replacementColour = operable.matchPixel(source, px, py, recordInHistory);
                                    if (replacementColour != Integer.MAX_VALUE) {
                                        targetImage.setRGB(px, py, replacementColour);
                                        affectedArea.include(px, py);
                                    } else {
                                        if (neededBleed == true) {
                                            if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                                targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                                affectedArea.include(px, py);
                                            }
                                        }
                                    }
                                } else {
                                    if (neededBleed == true) {
                                        if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                            targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                            affectedArea.include(px, py);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (2 == channel) { // Also reached from channel 1 when the seed is grey.
                    // Saturation bounds for the seed, held in variables named Lum.
                    float[] seedBriMinMax = Cols.getSaturationRange(seedColour, colourTolerance);
                    float minLum = seedBriMinMax[0];
                    float maxLum = seedBriMinMax[1];
                    for (int px = 0; px < width; px++) {
                        for (int py = 0; py < height; py++) {
                            int source = compareImage.getRGB(px, py);
                            if (proxyMode == false || (source & 0xFF000000) != 0) {
                                float lumi = ImUtils.saturation(source);
                                if (lumi >= minLum && lumi <= maxLum) {
                                    // Paint.
                                    int replacementColour = operable.matchPixel(source, px, py, recordInHistory);
                                    if (replacementColour != Integer.MAX_VALUE) {
                                        targetImage.setRGB(px, py, replacementColour);
                                        affectedArea.include(px, py);
                                    } else {
                                        if (neededBleed == true) {
                                            if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                                targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                                affectedArea.include(px, py);
                                            }
                                        }
                                    }
                                } else {
                                    if (neededBleed == true) {
                                        if (Cols.differsInRgb(targetImage.getRGB(px, py), source)) {
                                            targetImage.setRGB(px, py, Cols.withAlphaFrom(source, targetImage.getRGB(px, py)));
                                            affectedArea.include(px, py);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reports whether the operable's affected area holds anything, which fillAt uses to decide
        // whether to mark the operable changed and repaint.
        if (affectedArea.toRectangle() == null) {
            return false;
        }
        return true;
    }

    private void scheduleRefill() { // Redoes the last fill when automatic refill is ticked.
        // clickPoint is null before the first drag and after commitToHistory, so a setting change
        // with no fill to redo does nothing.
        if (clickPoint == null) {
            return;
        }
        if (repaintBleedBox.isSelected()) {
            frame.runAction(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Refills target the canvas's active operable and pass false for
                    // recordInHistory, unlike the drag, which passes true. They reuse the existing
                    // snapshot, so they start from the image before any paint.
                    fillAt(canvas.getActiveOperable(), clickPoint.x, clickPoint.y, false);
                }
            }, null);
        }
    }

    @Override
    final void setPaint(Paint paint) {
        // Does not refill by itself. It makes the next fill, from auto refill or a drag, restore
        // pixels outside that fill from snapshot.
        paintChanged = true;
        // The strip draws its in-range part through the canvas's matchPixelRaw, so a paint change
        // alters the preview.
        bleedStrip.fill(); // Paint change.
    }

    @Override
    final void refreshPreview() {
        bleedStrip.fill();
    }

    @Override
    final void onClick(PaintOpInfo info) {
        // Each click commits the previous fill first. That clears snapshot and clickPoint, so
        // later setting changes cannot refill the committed result.
        commitToHistory();
    }

    @Override
    final void commitToHistory() {
        // The base class commits first, then the snapshot and seed are dropped so the next drag
        // starts a new fill.
        super.commitToHistory();
        snapshot = null;
        clickPoint = null;
    }

    /**
     * Preview panel under the slider. It draws a ramp of the selected channel's values and marks
     * the part the tolerance would paint.
     */
    static final class BleedExampleStrip extends JPanel {

        private final BufferedImage image;
        private final int width;
        private final int height;
        /**
         * Seed colour for the preview. It starts as opaque black, and drag replaces it with the
         * pixel under the pointer.
         */
        int colour = Color.black.getRGB();
        final PntCnTl owner;

        BleedExampleStrip(PntCnTl owner, int width, int height) {
            super();
            this.owner = owner;
            this.width = width;
            this.height = height;
            this.setPreferredSize(new Dimension(this.width, this.height));
            // Buffer created once at the strip's fixed size and redrawn in place by every fill
            // call.
            image = ImUtils.createRgb(this.width, this.height);
        }

        /**
         * Redraws the strip for the owner's current channel and tolerance, then requests a
         * repaint. Columns whose value lies in the tolerance range are drawn through
         * owner.canvas.matchPixelRaw, and other columns keep the plain ramp colour.
         */
        final void fill() {
            final int argb = colour;
            int cR = argb >> 16 & 0xFF;
            int cG = argb >> 8 & 0xFF;
            int cB = argb & 0xFF;

            // Read on every call, so the strip follows the selector without keeping a copy.
            int mode = owner.channelHelper.getSelectedChannel();
            float[] hsb = new float[3];

            // RGB channel. A ramp from black up to the seed colour, then from the seed colour to
            // white. Each column is tested against the same RGB bounds the fills use.
            if (0 == mode) {
                // get rgb values
                int[][] ranges = Cols.getRgbRanges(argb, owner.tolerance);
                int minR = ranges[0][0];
                int maxR = ranges[0][1];
                int minG = ranges[1][0];
                int maxG = ranges[1][1];
                int minB = ranges[2][0];
                int maxB = ranges[2][1];

                // Places the seed colour along the strip according to its channel sum out of 765
                // (3 × 255). For example, red (255, 0, 0) on a 256-wide strip gives round(256 /
                // 765 × 255) = round(85.33) = 85.
                int blackWidth = Math.round(width * 1F / 765F * (cR + cG + cB));
                float incR = cR * 1F;
                float incG = cG * 1F;
                float incB = cB * 1F;
                // A black seed gives a blackWidth of 0. The guard avoids dividing by zero, and the
                // first ramp loop then runs no columns.
                if (blackWidth > 0) {
                    incR /= blackWidth;
                    incG /= blackWidth;
                    incB /= blackWidth;
                }
                // Per-column steps from the seed up to 255. For red at blackWidth 85, green steps
                // by 255 / 170 = 1.5 and red by 0, so the last column (x = 255) reaches white
                // after 170 steps.
                float incR2 = (255F - cR) / (255F - blackWidth);
                float incG2 = (255F - cG) / (255F - blackWidth);
                float incB2 = (255F - cB) / (255F - blackWidth);

                float fred = 0, green = 0, blue = 0;
                // First segment, from black to the seed. For red, r = round(3 × x) runs 0, 3, 6 …
                // 252 over columns 0 to 84.
                for (int x = 0; x < blackWidth; ++x) {
                    int r = Math.round(fred);
                    int g = Math.round(green);
                    int b = Math.round(blue);
                    int col = 0xFF<<24 | r<<16 | g<<8 | b;

                    // Inclusive bounds, so the colour and every ramp colour within tolerance of it
                    // are drawn painted.
                    if (   r >= minR
                        && r <= maxR
                        && g >= minG
                        && g <= maxG
                        && b >= minB
                        && b <= maxB ) {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, owner.canvas.matchPixelRaw(col, x, y));
                        }
                    } else {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, col);
                        }
                    }
                    fred += incR;
                    green += incG;
                    blue += incB;
                }

                // The second segment restarts exactly at the seed colour, so the seed itself
                // appears at column blackWidth.
                fred = cR;
                green = cG;
                blue = cB;

                for (int x = blackWidth; x < width; ++x) {
                    int r = Math.round(fred);
                    int g = Math.round(green);
                    int b = Math.round(blue);
                    int col = 0xFF<<24 | r<<16 | g<<8 | b;

                    if (   r >= minR
                        && r <= maxR
                        && g >= minG
                        && g <= maxG
                        && b >= minB
                        && b <= maxB ) {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, owner.canvas.matchPixelRaw(col, x, y));
                        }
                    } else {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, col);
                        }
                    }
                    fred += incR2;
                    green += incG2;
                    blue += incB2;
                }

            } else if (3 == mode) {
                // Brightness channel. A grey ramp from brightness 0 rising by 1/255 per column is
                // tested against the seed's brightness bounds, then a marker column is drawn at
                // the seed's brightness.
                Color.RGBtoHSB(cR, cG, cB, hsb);
                float[] h = Cols.getBrightnessRange(argb, owner.tolerance);
                float hMin = h[0];
                float hMax = h[1];

                float value = 0F;
                float valuedelta = 1F/255F;

                for (int x = 0; x < width; ++x) {
                    int col = Color.HSBtoRGB(0F, 0F, value);

                    if (   value >= hMin
                        && value <= hMax ) {

                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, owner.canvas.matchPixelRaw(col, x, y));
                        }
                    } else {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, col);
                        }
                    }
                    value += valuedelta;
                }
                // The marker column for the seed's brightness. For example, brightness 0.5 on a
                // 256-wide strip gives round(127.5) = 128. It is always drawn through
                // matchPixelRaw, even when outside the range.
                int x = Math.round((width-1)*hsb[2]);
                int ydx = Color.HSBtoRGB(0F, 0F, hsb[2]);
                for (int y = 0; y < height; ++y) {
                    image.setRGB(x, y, owner.canvas.matchPixelRaw(ydx, x, y));
                }
            } else if (4 == mode) {
                // Lightness channel, drawn the same way as brightness but using HSL. hsb receives
                // the values from ImUtils.rgbToHsl, and its third entry is the lightness.
                ImUtils.rgbToHsl(argb, hsb);
                float[] s = Cols.getLightnessRange(argb, owner.tolerance);
                float sMin = s[0];
                float sMax = s[1];

                float value = 0F;
                float valuedelta = 1F/255F;

                for (int x = 0; x < width; ++x) {
                    float[] hsl = new float[] { 0F, 0F, value };
                    int col = ImUtils.hslToArgb(hsl, 255);

                    if (   value >= sMin
                        && value <= sMax ) {

                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, owner.canvas.matchPixelRaw(col, x, y));
                        }
                    } else {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, col);
                        }
                    }
                    value += valuedelta;
                }
                // Marker at the seed's lightness, drawn painted whatever the range.
                int x = Math.round((width-1)*hsb[2]);
                float[] hsl = new float[] { 0F, 0F, hsb[2] };
                int ydx = ImUtils.hslToArgb(hsl, 255);
                for (int y = 0; y < height; ++y) {
                    image.setRGB(x, y, owner.canvas.matchPixelRaw(ydx, x, y));
                }
            } else if (2 == mode) {
                // Saturation channel. Columns step saturation by 1/255 and rows step hue by
                // 1/height at full brightness, so each column shows one saturation across the hue
                // range.
                Color.RGBtoHSB(cR, cG, cB, hsb);
                float[] s = Cols.getSaturationRange(argb, owner.tolerance);
                float hue;
                float sMin = s[0];
                float sMax = s[1];

                float value = 0F;
                float valuedelta = 1F/255F;

                // With the 15-pixel height, hue steps by 1/15 per row, from 0 to 14/15.
                float hueD = 1F/height;
                for (int x = 0; x < width; ++x) {
                    hue = 0F;
                    for (int y = 0; y < height; ++y) {
                        int col = Color.HSBtoRGB(hue, value, 1F);
                        if (   value >= sMin
                            && value <= sMax ) {
                            // Each pixel of an in-range column is painted on its own, since the
                            // colour changes down the column.
                            col = owner.canvas.matchPixelRaw(col, x, y);
                        }

                        image.setRGB(x, y, col);
                        hue += hueD;
                    }
                    value += valuedelta;
                }
                // Marker column at the seed's saturation, drawn painted across every hue row.
                int x = Math.round((width-1)*hsb[1]);
                hue = 0F;
                for (int y = 0; y < height; ++y) {
                    int ydx = Color.HSBtoRGB(hue, hsb[1], 1F);
                    image.setRGB(x, y, owner.canvas.matchPixelRaw(ydx, x, y));
                    hue += hueD;
                }
            } else if (1 == mode) {
                float[] hsb2 = new float[3];
                Color.RGBtoHSB(cR, cG, cB, hsb2);
                // Hue uses half the tolerance, as in the fills. A column matches when its hue lies
                // in any of the three returned pairs.
                float[][] h = Cols.getHueRanges(argb, owner.tolerance * 0.5F);
                float hue;
                float hMR1 = h[0][0];
                float hMR2 = h[0][1];
                float hMB1 = h[1][0];
                float hMB2 = h[1][1];
                float hMY1 = h[2][0];
                float hMY2 = h[2][1];
                hue = 0F;
                // Hue rises by 1/255 per column at full saturation and brightness, so a 256-wide
                // strip spans hue 0 to about 1.
                float huedelta = 1F/255F;

                for (int x = 0; x < width; ++x) {
                    int col = Color.HSBtoRGB(hue, 1F, 1F);

                    if (hue >= hMB1 && hue <= hMB2 ||
                            hue >= hMY1 && hue <= hMY2 ||
                            hue >= hMR1 && hue <= hMR2) {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, owner.canvas.matchPixelRaw(col, x, y));
                        }
                    } else {
                        for (int y = 0; y < height; ++y) {
                            image.setRGB(x, y, col);
                        }
                    }
                    hue += huedelta;
                }
                // Marker column at the seed's hue, drawn painted at full saturation and
                // brightness.
                int x = Math.round((width-1)*hsb2[0]);
                int ydx = Color.HSBtoRGB(hsb2[0], 1F, 1F);
                for (int y = 0; y < height; ++y) {
                    image.setRGB(x, y, owner.canvas.matchPixelRaw(ydx, x, y));
                }
            }
            // The buffer was changed in place, so the repaint is what makes the new preview
            // appear.
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // The buffer fills the strip's whole preferred size and is drawn as it stands.
            graphics.drawImage(image, 0, 0, this);
        }
    }
}
