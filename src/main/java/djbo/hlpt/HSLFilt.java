/*
 * Adjusts the hue, saturation and luminance of the active operable's pixels as a previewable
 * colour effect, using ImUtils' HSL conversion instead of HSB. createPanel builds three -100..100
 * sliders and a scaled-mode check-box; each settled change rebuilds the shared settings array and
 * calls applyAsync. apply takes each pixel inside the operable shape and shifts its hue. It then
 * scales or offsets saturation and luminance, clamps them and writes the pixel back with its
 * alpha. The scaled flag is saved under col_eff_hsl_scaled, separately from the HSB filter's flag,
 * and createPanel must run before apply or saveSettings.
 */
package djbo.hlpt;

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

final class HSLFilt extends Filt {
    /**
     * Integer hue, saturation and luminance followed by a Boolean scaled flag. apply reads the
     * slots by position with fixed casts, so the layout must not change.
     */
    private Object[] settings;

    HSLFilt(ColEffTl tl) {
        super(tl);
    }

    @Override
    final String getTitle() {
        return Lang.strings.hslFilterName;
    }

    @Override
    final String getLabel() {
        return Lang.strings.hslFilterDescription;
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
                { "Luminance", "regular_und" }, { "." }, {
                        "\n              Also known as HLS (hue, luminance, saturation).  This filter's results are slightly different to the HSB filter." } });
    }

    @Override
    final String getIconFile() {
        return "hsb_filter.gif";
    }

    @Override
    final void saveSettings() {
        // Only the scaled flag is saved; the sliders always start at 0 when the panel is built.
        PFileManager.putString("col_eff_hsl_scaled", settings[3].toString());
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

        // luminance control
        final ColChannelBar briBar = ColChannelBFactory.greyBar(200, 18, true,
                -100f, 100f, 0f, (byte) 1, 1, null);
        briBar.attachTo(frame);
        JLabel briLabel = new JLabel(Lang.strings.luminanceLabel + ": ");

        // build HSL controls panel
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
        // Uses its own preference key, so this filter's mode is independent of the HSB filter's
        // mode. Unchecked (additive) is the default.
        reduceCB.setSelected(PFileManager.getBoolean("col_eff_hsl_scaled", false));
        reduceCB.setToolTipText(Lang.strings.hslScaledTooltip);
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
                    // Events from a bar that reports it is dragging are ignored, so settings is
                    // rebuilt and an apply is queued only when no drag is in progress.
                    if (((ColChannelBar) source).isDragging())
                        return;
                }
                settings = new Object[] { hueBar.getRoundedValue(),
                        satBar.getRoundedValue(), briBar.getRoundedValue(),
                        reduceCB.isSelected() };
                // Queued only after the new array is in place, so the apply reads the values just
                // taken from the controls.
                applyAsync();
            }
        };

        // add change listener to controls
        hueBar.setChangeListener(listener, true);
        satBar.setChangeListener(listener, true);
        briBar.setChangeListener(listener, true);
        // A mode toggle reuses the slider listener unless all three sliders read 0.
        reduceCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // with all values at zero only the settings need updating
                if ((hueBar.getRoundedValue() == 0)
                        && (satBar.getRoundedValue() == 0)
                        && (briBar.getRoundedValue() == 0)) {
                    // With every slider at 0 neither mode changes a component (factor 1 or offset
                    // 0), so no apply is queued. The array is still rebuilt so that saveSettings
                    // stores the new flag.
                    settings = new Object[] { hueBar.getRoundedValue(),
                            satBar.getRoundedValue(), briBar.getRoundedValue(),
                            reduceCB.isSelected() };
                }
                else {
                    // Passing the check-box as the source means the dragging check never blocks
                    // this call.
                    listener.stateChanged(new ChangeEvent(e.getSource()));
                }
            }
        });
        setResetListener(new Filt.ResetFilterControlsListener() {
            public final void reset() {
                // Bars already at 0 are left alone, so only changed bars receive setValue.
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
        // Writes go to the operable's image, while source pixels come from colorTool's packed ARGB
        // array indexed x + y * w, which must match the image's w by h size.
        PntOperable operableShape = canvas.getActiveOperable();
        image = operableShape.getImage();
        int w = image.getWidth();
        int h = image.getHeight();
        int rgbArray[], alpha, newPix;
        rgbArray = colorTool.getPixels(false);
        int i = 0;
        // Becomes false at the first written pixel that differs from the image's current value.
        // After that no comparisons are made, and only then is the canvas refreshed.
        boolean identical = true;

        // Held as a float so that the division by 200 below yields a fraction of the hue circle;
        // for example, a slider value of -100 gives -0.5.
        float hueChange = ((Integer) s[0]).intValue();
        int satChange = ((Integer) s[1]).intValue();
        int briChange = ((Integer) s[2]).intValue();

        boolean reduce = ((Boolean) s[3]).booleanValue();

        if (reduce) {
            // Scaled mode turns each value into exp(value / d): 0 maps to a factor of 1, positive
            // values to factors above 1, and negative values to factors between 0 and 1.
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

            float[] hsl = new float[3];
            for (int y = 0; y < h; ++y) {
                // i now holds the start of row y in rgbArray.
                i = y * w;
                for (int x = 0; x < w; ++x) {
                    // Pixels outside the operable's shape are not touched.
                    if (!operableShape.isInside(x, y))
                        continue;

                    newPix = rgbArray[x + i];
                    alpha = (newPix >> 24) & 255;

                    // Fills hsl in place from the packed pixel, so the same three-element array is
                    // reused for every pixel.
                    ImUtils.rgbToHsl(newPix, hsl);

                    // The floor subtraction keeps the hue in [0, 1) on both sides of the shift.
                    // For example, 0.8 plus a slider value of 100 (0.5) gives 1.3, which becomes
                    // 0.3.
                    hsl[0] = hsl[0] - (float) Math.floor(hsl[0]);
                    hsl[0] += hueChange;
                    hsl[0] = hsl[0] - (float) Math.floor(hsl[0]);
                    hsl[1] *= satScale;
                    hsl[2] *= briScale;
                    // Multiplying can push saturation or luminance above 1, so all three
                    // components are clamped to [0, 1].
                    for (int j = 0; j < hsl.length; ++j) {
                        if (hsl[j] < 0f)
                            hsl[j] = 0f;
                        else if (hsl[j] > 1f)
                            hsl[j] = 1f;
                    }

                    // Alpha comes straight from the source pixel and is never altered.
                    newPix = ImUtils.hslToArgb(hsl, alpha);

                    if (identical)
                        if (newPix != image.getRGB(x, y))
                            identical = false;

                    image.setRGB(x, y, newPix);
                }
            }
        }
        else {
            // Additive mode divides the sliders by 100, giving offsets from -1 to 1. For example,
            // luminance -30 lowers 0.5 to 0.2, and -100 takes any pixel to 0.
            hueChange /= 200f;
            float satChangeF = satChange * 1f / 100f;
            float briChangeF = briChange * 1f / 100f;

            float[] hsl = new float[3];
            for (int y = 0; y < h; ++y) {
                i = y * w;
                for (int x = 0; x < w; ++x) {
                    if (!operableShape.isInside(x, y))
                        continue;

                    newPix = rgbArray[x + i];
                    alpha = (newPix >> 24) & 255;

                    ImUtils.rgbToHsl(newPix, hsl);

                    hsl[0] = hsl[0] - (float) Math.floor(hsl[0]);
                    hsl[0] += hueChange;
                    hsl[0] = hsl[0] - (float) Math.floor(hsl[0]);
                    hsl[1] += satChangeF;
                    hsl[2] += briChangeF;
                    for (int j = 0; j < hsl.length; ++j) {
                        if (hsl[j] < 0f)
                            hsl[j] = 0f;
                        else if (hsl[j] > 1f)
                            hsl[j] = 1f;
                    }

                    newPix = ImUtils.hslToArgb(hsl, alpha);

                    if (identical)
                        if (newPix != image.getRGB(x, y))
                            identical = false;
                    image.setRGB(x, y, newPix);
                }
            }
        }
        // No refresh happens when every written pixel matched the image's existing value.
        if (!identical)
            colorTool.refreshCanvas(true, true);
    }
}
