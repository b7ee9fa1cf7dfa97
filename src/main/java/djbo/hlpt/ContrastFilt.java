/*
 * Adjusts the contrast of the active image area in one of two modes chosen by radio buttons.
 * Colour mode remaps each RGB channel through a 256-entry curve. Brightness mode converts each
 * pixel to HSL, remaps only its lightness and converts it back. createPanel builds the controls,
 * copies the slider value and the mode into the strength and brightnessMode fields, and reapplies
 * asynchronously on each change. apply then reads those fields, fills lookup through buildLookup
 * and writes into the operable's image, refreshing the canvas only when a pixel actually changed.
 * The average lightness used by strong brightness settings is cached in avgLightness until the
 * reset listener clears it.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class ContrastFilt extends Filt {
    /**
     * Slider value from 0 to 127, where 63 is the midpoint; it is passed to buildLookup as value,
     * with multiple 127.
     */
    private int strength;
    private boolean brightnessMode;
    /**
     * Shared table rebuilt by buildLookup on every apply; entry i is the new level for input level
     * i.
     */
    private int[] lookup = new int[256];
    /**
     * Cached mean HSL lightness (0..255) of the inside pixels; null means not yet measured. It is
     * filled on the first brightness-mode apply and kept for later applies, so it reflects the
     * pixels at that moment until the reset listener sets it back to null.
     */
    private Integer avgLightness;

    ContrastFilt(final ColEffTl parent) {
        super(parent);
    }

    @Override
    final String getTitle() {
        return Lang.strings.filterTitle;
    }

    @Override
    final String getLabel() {
        return Lang.strings.filterLabel;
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
    final void writeHelp(final StyledDocument doc) {
        QG.write(doc, new Object[][]{
                {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, {" - Changes "},
                {"Brightness Contrast", "regular_und"}, {" or "},
                {"Colour Contrast", "regular_und"}, {" in the image."}});
    }

    @Override
    final String getIconFile() {
        return "contrast.gif";
    }

    @Override
    final void saveSettings() {
        // Only the mode is saved; the strength always starts at the slider's 63. createPanel reads
        // this key back to preselect the brightness button.
        PFileManager.putBoolean("col_effect_contrast_bri", brightnessMode);
    }

    @Override
    final JPanel createPanel() {
        final JRadioButton brightBut = new JRadioButton(Lang.strings.brightness, false);
        brightBut.setToolTipText(Lang.strings.brightnessTip);
        this.frame.installKeyBindings(brightBut, null);

        final JRadioButton colourBut = new JRadioButton(Lang.strings.colourLabel, true);
        colourBut.setToolTipText(Lang.strings.colourTip);
        this.frame.installKeyBindings(colourBut, null);

        final ButtonGroup butGrp = new ButtonGroup();
        butGrp.add(brightBut);
        butGrp.add(colourBut);
        final JPanel butPnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        butPnl.add(brightBut);
        butPnl.add(colourBut);

        if (PFileManager.getBoolean("col_effect_contrast_bri", false)) {
            brightBut.setSelected(true);
        }

        // Strength slider from 0 to 127 starting at 63. At 63, buildLookup's amount is 0, so the
        // image is left about as it was.
        final ColChannelBar sl = ColChannelBFactory.gradientStripsBar(200, 18, true, new Color[]{Color.gray, Color.gray},
                new Color[]{Color.lightGray, Color.darkGray}, 0.0D, 127.0D, 63.0D, (byte) 1, 1.0D, null);
        sl.attachTo(this.frame);

        final JLabel desL = new JLabel(Lang.strings.strengthText + ": ");
        final JPanel sliderPnl = new JPanel();
        sliderPnl.add(desL);
        sliderPnl.add(sl.getPanel());

        final JPanel controlsPanel = new JPanel(new GridLayout(2, 1));
        controlsPanel.add(butPnl);
        controlsPanel.add(sliderPnl);
        final JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainPanel.add(controlsPanel);

        this.strength = sl.getRoundedValue();
        // brightnessMode mirrors brightBut. When it is true, apply calls applyContrast.
        this.brightnessMode = brightBut.isSelected();

        final ChangeListener chngLst = new ChangeListener() {
            public void stateChanged(final ChangeEvent evt) {
                final Object src = evt.getSource();
                // skip intermediate updates while the slider is being dragged
                if ((!(src instanceof ColChannelBar)) || (!((ColChannelBar) src).isDragging())) {
                    // Both fields are reread from the controls here, so a change from either the
                    // slider or a radio button applies the current pair.
                    ContrastFilt.this.strength = sl.getRoundedValue();
                    ContrastFilt.this.brightnessMode = brightBut.isSelected();
                    ContrastFilt.this.applyAsync();
                }
            }
        };
        sl.setChangeListener(chngLst, true);

        final ActionListener actLst = new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                ContrastFilt.this.strength = sl.getRoundedValue();
                ContrastFilt.this.brightnessMode = brightBut.isSelected();
                // At 63 the curve has amount 0 in both modes, so switching mode there needs no new
                // render. For any other value the change listener runs with a radio button as its
                // source, so it is never skipped as a drag.
                if (sl.getRoundedValue() != 63) {
                    chngLst.stateChanged(new ChangeEvent(evt.getSource()));
                }
            }
        };

        brightBut.addActionListener(actLst);
        colourBut.addActionListener(actLst);

        setResetListener(new Filt.ResetFilterControlsListener() {
            public final void reset() {
                if (sl.getValue() != 63.0D)
                    sl.setValue(63.0D);
                // Dropping the cached average makes the next brightness apply measure it again
                // from the current pixels.
                ContrastFilt.this.avgLightness = null;
            }
        });
        return mainPanel;
    }

    @Override
    final void apply() {
        final PntOperable op = this.canvas.getActiveOperable();
        // A multiple of 127 makes buildLookup centre on 127 / 2 = 63 by integer division, matching
        // the slider midpoint.
        final boolean applied = brightnessMode ? applyContrast(op, this.strength, 127)
                : applyColourContrast(op, this.strength, 127);
        // Both helpers return false when every written pixel equals what the image already held,
        // and then the canvas refresh is skipped.
        if (applied) {
            this.colorTool.refreshCanvas(true, true);
        }
    }

    /**
     * Sums max + min over the pixels where op.isInside holds, with pixel i at x = i % w and y = i
     * / w, and divides by 2 * count in one step. For example, (255,0,0) and (255,255,255) give
     * (255 + 510) / 4 = 191. A long holds up to 510 per pixel for any int-sized array. If no pixel
     * is inside, totalPix is 0 and the division throws ArithmeticException.
     */
    private Integer averageLightness(final PntOperable op) {
        final int[] pix = this.colorTool.getPixels(false);
        final int w = op.getImageWidth();
        long totalL = 0L;
        int totalPix = 0;
        int r;
        int g;
        int b;
        for (int i = 0; i < pix.length; i++) {
            if (op.isInside(i % w, i / w)) {
                r = pix[i] >> 16 & 0xFF;
                g = pix[i] >> 8 & 0xFF;
                b = pix[i] & 0xFF;
                int maxColour = r <= g ? (g <= b ? b : g) : r <= b ? b : r;
                int minColour = r <= g ? (r >= b ? b : r) : g >= b ? b : g;
                totalL += maxColour + minColour;
                totalPix++;
            }
        }
        return Integer.valueOf((int) (totalL / (2L * totalPix)));
    }

    // fills the lookup table with a symmetric power curve around the mid level
    private int buildLookup(final int value, final int multiple) {
        // Maps value to an amount of about -125..126. With multiple 127, multiple / 2 is 63, so
        // value 0 gives -125, 63 gives 0, and 127 gives 125 * 64 / 63 = 126.
        final int amount = 125 * (value - multiple / 2) / (multiple / 2);
        final int[] lu = this.lookup;

        int ind;
        int l;
        // Negative amounts use an exponent below 1, which lifts folded levels toward 127 and so
        // flattens contrast. For amount -125 the exponent is 2 / 127, and index 0, treated as 1,
        // maps to about 117.
        if (amount < 0) {
            for (ind = 0; ind < 256; ind++) {
                // Each index is folded to its distance from the nearer end (0..127) and the curve
                // is applied to that. Indices above 127 are then mirrored back with 255 - l.
                l = ind <= 127 ? ind : 255 - ind;
                l = (int) (127.0D * Math.pow((l <= 0 ? 1 : l) / 127.0D, (127 + amount) / 127.0D));
                if (l < 0) {
                    l = 0;
                } else if (l > 255) {
                    l = 255;
                }
                lu[ind] = (ind <= 127 ? l : 255 - l);
            }
        } else {
            // Zero or positive amounts use the exponent 127 / (127 - amount), which is at least 1
            // and pulls folded levels toward 0, spreading them away from the middle. With amount
            // 63 the exponent is about 1.98, so index 64 maps to 32 and index 191 maps to 223.
            // Amount 0 gives exponent 1 and a table close to identity.
            for (ind = 0; ind < 256; ind++) {
                l = ind <= 127 ? ind : 255 - ind;
                l = (int) (127.0D * Math.pow(l / 127.0D, amount != 127 ? 127.0D / (127 - amount) : 127.0D));
                if (l < 0) {
                    l = 0;
                } else if (l > 255) {
                    l = 255;
                }
                lu[ind] = (ind <= 127 ? l : 255 - l);
            }
        }
        // Returned so that applyContrast picks its strong-setting branch and its div from the same
        // amount.
        return amount;
    }

    /**
     * HSL-to-RGB channel step on a 0..255 hue scale, where 42.5, 127.5 and 170 are one sixth, one
     * half and two thirds of 255. m1 is the low end and m2 the high end of the channel, both in
     * 0..1, and the result is scaled to 0..255. Hue is wrapped by 255 only once, which covers the
     * ±85 offsets added to a 0..255 hue.
     */
    private static int hueToChannel(final float m1, final float m2, float hue) {
        if (hue < 0.0F)
            hue += 255.0F;
        else if (hue > 255.0F) {
            hue -= 255.0F;
        }
        final float c;
        if (hue < 42.5F)
            c = m1 + (m2 - m1) * (hue / 42.5F);
        else if (hue < 127.5F)
            c = m2;
        else if (hue < 170.0F)
            c = m1 + (m2 - m1) * ((170.0F - hue) / 42.5F);
        else {
            c = m1;
        }
        return (int) (c * 255.0F);
    }

    /**
     * Brightness mode. Each inside pixel is converted to HSL, its lightness is replaced through
     * the lookup (or the strong-setting blend), and it is rebuilt into RGB with the same hue,
     * saturation and source alpha. Source pixels come from colorTool.getPixels(false) indexed with
     * the mask width, so that array must share the mask's layout. Results go into op.getImage().
     */
    private boolean applyContrast(final PntOperable op, final int value, final int multiple) {
        boolean noChange = true;
        if (this.avgLightness == null) {
            this.avgLightness = averageLightness(op);
        }
        final int avgL = this.avgLightness.intValue();

        final int amount = buildLookup(value, multiple);
        final int[] lu = this.lookup;

        final BufferedImage mask = op.getImage();
        final int w = mask.getWidth();
        final int h = mask.getHeight();
        // div grows with amount: amount 93 gives 1 - 35/36 ≈ 0.03, and amount 126 gives 1 - 2/36 ≈
        // 0.94. It matters only when amount > 92, which happens for slider values of 110 or more
        // (125 * 47 / 63 = 93).
        final float div = 1.0F - (128 - amount) / 36.0F;
        final int[] pix = this.colorTool.getPixels(false);
        int colour;
        for (int y = 0; y < h; y++) {
            final int rowStart = y * w;
            for (int x = 0; x < w; x++) {
                if (op.isInside(x, y)) {
                    final int ind = x + rowStart;
                    final float[] hsl = rgbToHsl(pix[ind]);
                    final int alpha = pix[ind] & 0xFF000000;
                    final float hue = hsl[0];
                    // Adding 0.5 before the cast rounds the lightness to the nearest table index.
                    float lightness = lu[(int) (hsl[1] + 0.5F)];
                    if (amount > 92) {
                        // strong settings push lightness away from the image's average lightness
                        lightness = hsl[1] >= avgL ? hsl[1] + (255.0F - hsl[1]) * div : hsl[1] * (1.0F - div);

                        // The pushed value is mixed with the plain curve result, with the push
                        // weighted by div, so near amount 93 the curve still dominates.
                        lightness = lightness * div + lu[(int) (hsl[1] + 0.5F)] * (1.0F - div);
                    }
                    float m1;
                    // Usual HSL formulas in 0..1 units, with l = lightness / 255 and s =
                    // saturation / 255. m1 is l + s - l*s when lightness ≥ 128 and l * (1 + s)
                    // otherwise, and m2 = 2l - m1. Here m1 is the high end and m2 the low end, so
                    // they are passed to hueToChannel in swapped order.
                    if (lightness >= 128.0F) {
                        m1 = (lightness + hsl[2] - lightness * hsl[2] / 255.0F) / 255.0F;
                    } else {
                        m1 = lightness * (255.0F + hsl[2]) / 65025.0F;
                    }
                    final float m2 = lightness / 127.5F - m1;

                    colour = 0;
                    // Red, green and blue take the hue shifted by +85, 0 and -85, which are a
                    // third of the 255 scale apart.
                    colour |= hueToChannel(m2, m1, hue + 85.0F) << 16;
                    colour |= hueToChannel(m2, m1, hue) << 8;
                    colour |= hueToChannel(m2, m1, hue - 85.0F);
                    // After the first difference, noChange is false and the getRGB comparison is
                    // skipped for the remaining pixels.
                    if ((noChange) && ((alpha | colour) != mask.getRGB(x, y))) {
                        noChange = false;
                    }
                    mask.setRGB(x, y, alpha | colour);
                }
            }
        }
        if (!noChange)
            return true;
        return false;
    }

    /**
     * Colour mode. Each inside pixel has its red, green and blue looked up separately in the same
     * table, so hue can shift when channels move by different amounts. Alpha is kept from the
     * source pixel, and the return value follows the same changed-or-not rule as applyContrast.
     */
    private boolean applyColourContrast(final PntOperable op, final int value, final int multiple) {
        boolean noChange = true;
        buildLookup(value, multiple);
        final int[] lu = this.lookup;
        final int[] pix = this.colorTool.getPixels(false);
        final BufferedImage mask = op.getImage();
        final int w = mask.getWidth();
        final int h = mask.getHeight();
        int colour;
        for (int y = 0; y < h; y++) {
            final int rowStart = y * w;
            for (int x = 0; x < w; x++) {
                if (op.isInside(x, y)) {
                    final int ind = x + rowStart;
                    final int alpha = pix[ind] & 0xFF000000;
                    colour = 0;
                    colour |= lu[(pix[ind] >> 16 & 0xFF)] << 16;
                    colour |= lu[(pix[ind] >> 8 & 0xFF)] << 8;
                    colour |= lu[(pix[ind] & 0xFF)];
                    if ((noChange) && ((alpha | colour) != mask.getRGB(x, y))) {
                        noChange = false;
                    }
                    mask.setRGB(x, y, alpha | colour);
                }
            }
        }
        if (!noChange)
            return true;
        return false;
    }

    // returns {hue, lightness, saturation}, each on a 0..255 scale
    private static float[] rgbToHsl(final int colour) {
        final int r = colour >> 16 & 0xFF;
        final int g = colour >> 8 & 0xFF;
        final int b = colour & 0xFF;

        int maxColour = r <= g ? (g <= b ? b : g) : r <= b ? b : r;
        final int minColour = r <= g ? (r >= b ? b : r) : g >= b ? b : g;
        final float lightness = (maxColour + minColour) * 0.5F;

        float sat;
        float hue;
        // Greys have equal max and min, so hue and saturation are both 0.
        if (maxColour == minColour) {
            hue = 0.0F;
            sat = 0.0F;
        } else {
            // Saturation is 255 * (max - min) divided by max + min, or by 511 - max - min for
            // lighter colours. Pure red (L 127.5) gives 255 * 255 / 255 = 255.
            final float diff = 255 * (maxColour - minColour);
            if (lightness >= 128.0F) {
                sat = diff / (511 - maxColour - minColour);
            } else {
                sat = diff / (maxColour + minColour);
            }
            // Hue sector is 0 when red is the maximum, 2 for green and 4 for blue, plus a fraction
            // in -1..1, and multiplying by 42.5 puts it on 0..255. Pure red gives 0, pure blue 4 *
            // 42.5 = 170, and negative results wrap by adding 255.
            if (r == maxColour) {
                hue = 0.0F + (float) (g - b) / (maxColour - minColour);
            } else {
                if (g == maxColour)
                    hue = 2.0F + (float) (b - r) / (maxColour - minColour);
                else {
                    hue = 4.0F + (float) (r - g) / (maxColour - minColour);
                }
            }
            hue *= 42.5F;
            if (hue > 255.0F)
                hue -= 255.0F;
            else if (hue < 0.0F)
                hue += 255.0F;
        }
        return new float[]{hue, lightness, sat};
    }
}
