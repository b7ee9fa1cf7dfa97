/*
 * Adjusts the hue, saturation and brightness of the active operable's pixels as a previewable
 * colour effect. createPanel builds three sliders that run from -100 to 100 and start at 0, plus a
 * scaled-mode check-box. Each settled change replaces the shared settings array and calls
 * applyAsync. apply reads that array and converts each pixel inside the operable shape from RGB to
 * HSB with java.awt.Color. It shifts the hue, then multiplies (scaled mode) or adds to saturation
 * and brightness, clamps the values and writes the pixel back. createPanel must run before apply
 * or saveSettings, because it is what first fills settings.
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

final class HSBFilt extends Filt {
    /**
     * Holds the Integer hue, saturation and brightness slider values and a Boolean scaled flag, in
     * that order. apply casts each slot by position, so every place that builds the array must
     * keep that order and those types.
     */
    private Object[] settings;

    HSBFilt(ColEffTl tl) {
        super(tl);
    }

    @Override
    final String getTitle() {
        return Lang.strings.hsbFilterName;
    }

    @Override
    final String getLabel() {
        return Lang.strings.hsbFilterDescription;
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
        QG.write(doc, new Object[][]{
                { "\n              " }, { getIcon() }, { "  " }, { getTitle(),
                        "regular_und" }, { " - Changes the colour " },
                { "Hue", "regular_und" }, { ", colour " },
                { "Saturation", "regular_und" }, { " and image " },
                { "Brightness", "regular_und" }, { "." }, {
                        "\n              Also known as HSV (hue, saturation, value) or HSI (hue, saturation, intensity)." } });
    }

    @Override
    final String getIconFile() {
        return "hsb_filter.gif";
    }

    @Override
    final void saveSettings() {
        // Only the scaled flag is persisted. createPanel always starts the three sliders at 0, so
        // their values are not kept between panels.
        PFileManager.putString("col_eff_hsb_scaled", settings[3].toString());
    }

    @Override
    final JPanel createPanel() {
        // hue control
        final ColChannelBar hueBar = ColChannelBFactory.hueBar(200, 18, true,
                -100f, 100f, 0f, (byte) 1, 1, null);
        hueBar.attachTo(frame);
        JLabel hueLabel = new JLabel(Lang.strings.hue + ": ");

        // saturation control
        final ColChannelBar satBar = ColChannelBFactory.hsbFieldBar(200, 18, true,
                -100f, 100f, 0f, (byte) 1, 1, null);
        satBar.attachTo(frame);
        JLabel satLabel = new JLabel(Lang.strings.saturation + ": ");

        // brightness control
        final ColChannelBar briBar = ColChannelBFactory.greyBar(200, 18, true,
                -100f, 100f, 0f, (byte) 1, 1, null);
        briBar.attachTo(frame);
        JLabel briLabel = new JLabel(Lang.strings.brightness + ": ");

        // build HSB controls panel
        final JPanel hsbPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 1, 1, 1);

        c.gridx = 0;
        c.gridy = 0;
        hsbPanel.add(hueLabel, c);
        c.gridx = 1;
        hsbPanel.add(hueBar.getPanel(), c);

        c.gridx = 0;
        c.gridy = 1;
        hsbPanel.add(satLabel, c);
        c.gridx = 1;
        hsbPanel.add(satBar.getPanel(), c);

        c.gridx = 0;
        c.gridy = 2;
        hsbPanel.add(briLabel, c);
        c.gridx = 1;
        hsbPanel.add(briBar.getPanel(), c);

        // scaled mode check-box
        final JCheckBox reduceCB = new JCheckBox(Lang.strings.scaledLabel);
        // Restores the mode that saveSettings stored, defaulting to additive (unchecked) when
        // nothing is stored.
        reduceCB.setSelected(PFileManager.getBoolean("col_eff_hsb_scaled", false));
        reduceCB.setToolTipText(Lang.strings.hsbScaledTooltip);
        frame.installKeyBindings(reduceCB, null);

        // build sub panel
        final JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        subPanel.add(hsbPanel);
        subPanel.add(UIUtils.createSpacer(2, 1));
        subPanel.add(reduceCB);
        subPanel.add(UIUtils.createSpacer(2, 1));

        // store intial settings
        settings = new Object[] { hueBar.getRoundedValue(),
                satBar.getRoundedValue(), briBar.getRoundedValue(),
                reduceCB.isSelected() };

        // build change listener
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Object source = e.getSource();
                if ((source instanceof ColChannelBar)) {
                    // An event from a bar that reports it is still dragging is dropped, so
                    // settings is replaced and applyAsync is called only when no drag is in
                    // progress.
                    if (((ColChannelBar) source).isDragging())
                        return;
                }
                // A new array is built rather than edited in place, so apply's local copy
                // never sees a half-updated set.
                settings = new Object[] { hueBar.getRoundedValue(),
                        satBar.getRoundedValue(), briBar.getRoundedValue(),
                        reduceCB.isSelected() };
                // Called after settings has been replaced, so the apply it starts reads the new
                // values.
                applyAsync();
            }
        };

        // add change listener to controls
        hueBar.setChangeListener(listener, true);
        satBar.setChangeListener(listener, true);
        briBar.setChangeListener(listener, true);
        // Toggling the mode goes through the same change listener, except when every slider is at
        // 0.
        reduceCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // with all values at zero only the settings need updating
                if ((hueBar.getRoundedValue() == 0)
                        && (satBar.getRoundedValue() == 0)
                        && (briBar.getRoundedValue() == 0)) {
                    // At 0 both modes leave H, S and B as they are (a scale of exp(0) = 1, or an
                    // added 0), so switching mode cannot change the output and no applyAsync is
                    // needed. The array is still rebuilt so that later apply and saveSettings
                    // calls see the new flag.
                    settings = new Object[] { hueBar.getRoundedValue(),
                            satBar.getRoundedValue(), briBar.getRoundedValue(),
                            reduceCB.isSelected() };
                }
                else {
                    // The check-box is the event source, so the listener's dragging test does not
                    // apply and the update always runs.
                    listener.stateChanged(new ChangeEvent(e.getSource()));
                }
            }
        });
        setResetListener(new Filt.ResetFilterControlsListener() {
            public final void reset() {
                // Only bars that are not already at 0 are set, so a bar that is already reset gets
                // no setValue call.
                if (hueBar.getValue() != 0f)
                    hueBar.setValue(0f);
                if (satBar.getValue() != 0f)
                    satBar.setValue(0f);
                if (briBar.getValue() != 0f)
                    briBar.setValue(0f);
            }
        });
        return subPanel;
    }

    @Override
    final void apply() {
        // get values from settings
        Object[] s = settings;

        BufferedImage image;
        // Pixels are read from a packed ARGB array indexed x + y * w, and results are written into
        // the operable's image, so the indexing relies on the array holding w * h entries in rows
        // of w.
        PntOperable operableShape = canvas.getActiveOperable();
        image = operableShape.getImage();
        int w = image.getWidth();
        int h = image.getHeight();
        int rgbArray[], alpha, red, green, blue, newPix;
        rgbArray = colorTool.getPixels(false);
        int i = 0;
        // Stays true until a written pixel differs from what the image held at that position. Once
        // it is false no further comparisons are made, and the canvas is refreshed only in that
        // case.
        boolean identical = true;

        // Kept as a float so that dividing by 200 later turns the -100..100 slider into a shift of
        // -0.5..0.5 around the colour wheel; for example, 50 becomes 0.25.
        float hueChange = ((Integer) s[0]).intValue();
        int satChange = ((Integer) s[1]).intValue();
        int briChange = ((Integer) s[2]).intValue();

        boolean reduce = ((Boolean) s[3]).booleanValue();

        if (reduce) {
            // In scaled mode, saturation and brightness each become the factor exp(value / d). A
            // value of 0 gives 1 (no change), positive values give factors above 1, and negative
            // values give factors between 0 and 1, so a component never goes below 0 before
            // clamping.
            float[] changes = { satChange, briChange };

            float d = 62.13349f;

            // turn the slider values into exponential scale factors
            for (i = 0; i < changes.length; ++i) {
                changes[i] /= d;
                changes[i] = (float) Math.exp(changes[i]);
            }

            float satScale = changes[0];
            float briScale = changes[1];

            hueChange /= 200f;

            float[] hsb = new float[3];
            for (int y = 0; y < h; ++y) {
                // i is reused here as the offset of row y in rgbArray.
                i = y * w;
                for (int x = 0; x < w; ++x) {
                    // Pixels outside the operable's shape are skipped and keep their current
                    // value.
                    if (!operableShape.isInside(x, y))
                        continue;

                    newPix = rgbArray[x + i];
                    alpha = (newPix >> 24) & 255;
                    red = (newPix >> 16) & 255;
                    green = (newPix >> 8) & 255;
                    blue = newPix & 255;

                    Color.RGBtoHSB(red, green, blue, hsb);

                    // Wraps the hue into [0, 1) before and after the shift. For example, 0.9 +
                    // 0.25 = 1.15 becomes 0.15, and 0.1 - 0.25 = -0.15 becomes 0.85.
                    hsb[0] = hsb[0] - (float) Math.floor(hsb[0]);
                    hsb[0] += hueChange;
                    hsb[0] = hsb[0] - (float) Math.floor(hsb[0]);
                    hsb[1] *= satScale;
                    hsb[2] *= briScale;
                    // Saturation and brightness can leave [0, 1] after scaling, so each component
                    // is clamped. The hue is already in range and passes through unchanged.
                    for (int j = 0; j < hsb.length; ++j) {
                        if (hsb[j] < 0f)
                            hsb[j] = 0f;
                        else if (hsb[j] > 1f)
                            hsb[j] = 1f;
                    }

                    // Rebuilds the pixel from the adjusted HSB with the original alpha, which this
                    // filter never alters.
                    newPix = ImUtils.hsbToArgb(hsb, alpha);

                    if (identical)
                        if (newPix != image.getRGB(x, y))
                            identical = false;
                    image.setRGB(x, y, newPix);
                }
            }
        }
        else {
            // In additive mode the -100..100 sliders become offsets from -1 to 1 that are added
            // directly. For example, saturation 50 adds 0.5, so a pixel at 0.7 reaches 1.2 and is
            // clamped to 1.
            hueChange /= 200f;
            float satChangeF = satChange * 1f / 100f;
            float briChangeF = briChange * 1f / 100f;

            float[] hsb = new float[3];
            for (int y = 0; y < h; ++y) {
                i = y * w;
                for (int x = 0; x < w; ++x) {
                    if (!operableShape.isInside(x, y))
                        continue;

                    newPix = rgbArray[x + i];
                    alpha = (newPix >> 24) & 255;
                    red = (newPix >> 16) & 255;
                    green = (newPix >> 8) & 255;
                    blue = newPix & 255;

                    Color.RGBtoHSB(red, green, blue, hsb);

                    hsb[0] = hsb[0] - (float) Math.floor(hsb[0]);
                    hsb[0] += hueChange;
                    hsb[0] = hsb[0] - (float) Math.floor(hsb[0]);
                    hsb[1] += satChangeF;
                    hsb[2] += briChangeF;
                    for (int j = 0; j < hsb.length; ++j) {
                        if (hsb[j] < 0f)
                            hsb[j] = 0f;
                        else if (hsb[j] > 1f)
                            hsb[j] = 1f;
                    }

                    newPix = ImUtils.hsbToArgb(hsb, alpha);

                    if (identical)
                        if (newPix != image.getRGB(x, y))
                            identical = false;
                    image.setRGB(x, y, newPix);
                }
            }
        }
        // Skips the canvas refresh when every written pixel equalled what the image already held.
        if (!identical)
            colorTool.refreshCanvas(true, true);
    }
}
