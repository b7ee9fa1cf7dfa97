/*
 * Shifts the colour temperature and tint of the active image. createPanel's two bars store rounded
 * values in tempValue and tintValue and call applyAsync, and apply recomputes each pixel inside
 * the operable from the pixel array returned by colorTool. On first non-zero use, apply loads a
 * numeric table from lc.dat and two images, tm.png and rgbmaxb.png; onStop drops them so they load
 * again. For each pixel, the table row found through tm.png gives a reference point and a signed
 * offset, the temperature picks another row, and the colour sampled from rgbmaxb.png at the moved
 * point supplies hue and saturation.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Temperature/tint filter: each pixel is moved in CIE 1960 u,v chromaticity along a table of
 * reference points, then recoloured from a max-colour map with its brightness kept in proportion.
 */
final class TTFilt extends Filt {
    /**
     * Bar values from -1000 to 1000, copied into locals at the start of apply so that one run uses
     * a single pair.
     */
    private int tempValue;
    private int tintValue;
    /**
     * Sampled once per pixel at rounded u,v map coordinates; its blue and green channels select a
     * row of lookupTable.
     */
    private BufferedImage tempImage;
    /**
     * Sampled bilinearly at both the pixel's own point and the shifted point; the result's
     * brightness and colour come from these samples.
     */
    private BufferedImage rgbMaxImage;
    /**
     * Holds 1614 rows of five floats from lc.dat. As used in apply, columns 0 and 1 are a u,v
     * point, column 2 an angle, and columns 3 and 4 the upper and lower bounds of the offset.
     */
    private float[][] lookupTable;

    TTFilt(ColEffTl colorEffectsTool) {
        super(colorEffectsTool);
    }

    @Override
    final String getTitle() {
        return Lang.strings.tempTintTitle;
    }

    @Override
    final String getLabel() {
        return Lang.strings.tempTintDescription;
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
        QG.write(doc,
            new Object[][] {
                {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, {" - Changes the colour "},
                {"Temperature", "regular_und"}, {" and "}, {"Tint", "regular_und"}, {"."}, {"\n\n", "small"},
                {"              "}, {"Temperature", "regular_und"}, {" is used to make the image look colder or hotter."},
                {"\n              You can 'warm-up' or 'cool-down' the image colours by changing the temperature."},
                {"\n              Small temperature increases (e.g. 0 to 50) can help make a photo look more sunny."},
                {"\n              Small temperature decreases (e.g. -0 to -50) can help make a photo look less sunny."},
                {"\n\n", "small"}, {"              "}, {"Tint", "regular_und"}, {" is used to add or remove green or purple colour tints in the image."}
            });
    }

    @Override
    final String getIconFile() {
        return "cbal.gif";
    }

    @Override
    final JPanel createPanel() {
        ColChannelBar temperatureBar =
            ColChannelBFactory.multiGradientBar(270, 18, true, new Color[] {
                new Color(114, 165, 255), new Color(175, 205, 255), Color.white, new Color(255, 138, 6),
                new Color(237, 0, 0)
            }, -1000.0D, 1000D, 0.0D, (byte)1, 1.0D, null);
        temperatureBar.attachTo(frame);
        JLabel temperatureLabel = new JLabel(Lang.strings.temperature + ": ");
        ColChannelBar tintBar =
            ColChannelBFactory.multiGradientBar(270, 18, true, new Color[] {
                new Color(0, 255, 0), Color.white, new Color(255, 0, 255)
            }, -1000D, 1000D, 0.0D, (byte)1, 1.0D, null);
        tintBar.attachTo(frame);
        JLabel tintLabel = new JLabel("       " + Lang.strings.tint + ": ");
        JPanel controlsPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(1, 1, 1, 1);
        constraints.gridx = 0;
        constraints.gridy = 0;
        controlsPanel.add(temperatureLabel, constraints);
        constraints.gridx = 1;
        controlsPanel.add(temperatureBar.getPanel(), constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        controlsPanel.add(tintLabel, constraints);
        constraints.gridx = 1;
        controlsPanel.add(tintBar.getPanel(), constraints);
        // Seeds the fields from the bars' starting values so that apply has values before any bar
        // event arrives.
        tempValue = temperatureBar.getRoundedValue();
        tintValue = tintBar.getRoundedValue();
        final ChangeListener changeListener = new ChangeListener() {
            public final void stateChanged(ChangeEvent event) {
                Object source = event.getSource();
                // Events that arrive during a drag are ignored, so a drag does not recompute the
                // image at every step; only a settled value reads the bars and calls applyAsync.
                if(source instanceof ColChannelBar && ((ColChannelBar)source).isDragging()) {
                    return;
                } else {
                    tempValue = temperatureBar.getRoundedValue();
                    tintValue = tintBar.getRoundedValue();
                    applyAsync();
                    return;
                }
            }
        };
        temperatureBar.setChangeListener(changeListener, true);
        tintBar.setChangeListener(changeListener, true);
        setResetListener(new Filt.ResetFilterControlsListener() {
            public final void reset() {
                // Reset returns both bars to 0, calling setValue only on a bar that is not already
                // there.
                if(temperatureBar.getValue() != 0.0D) {
                    temperatureBar.setValue(0.0D);
                }
                if(tintBar.getValue() != 0.0D) {
                    tintBar.setValue(0.0D);
                }
            }
        });
        return controlsPanel;
    }

    @Override
    final void onStop() {
        // The lookup table and both maps are loaded lazily in apply; nulling them here
        // forces a reload on next use.
        tempImage = null;
        rgbMaxImage = null;
        lookupTable = null;
    }

    @Override
    final void apply() {
        PntOperable pntOperable = canvas.getActiveOperable();
        BufferedImage image = pntOperable.getImage();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // pixels is only read and image is only written, so every pixel of this run, and the
        // restore branch below, work from the same source values.
        int pixels[] = colorTool.getPixels(false);
        int temperatureValue = tempValue;
        int tintValue = this.tintValue;
        boolean NoChangeFlag = true;
        // With both values at 0 the filter changes nothing: the else branch copies pixels back
        // into image and always refreshes.
        if(temperatureValue != 0 || tintValue != 0) {
            float lookupTable[][] = this.lookupTable;
            // The table and both maps load only the first time a non-zero setting is applied after
            // construction or after onStop.
            if(lookupTable == null) {
                lookupTable = loadLookupTable();
                this.lookupTable = lookupTable;
            }
            BufferedImage tempImage = this.tempImage;
            if(tempImage == null) {
                tempImage = UIUtils.loadImage("tm.png");
                this.tempImage = tempImage;
            }
            BufferedImage rgbMaxImage = this.rgbMaxImage;
            if(rgbMaxImage == null) {
                rgbMaxImage = UIUtils.loadImage("rgbmaxb.png");
                this.rgbMaxImage = rgbMaxImage;
            }
            // Turns tint into an offset on the same axis as tempTint, with the opposite sign: tint
            // 1000 gives -0.30929895 and tint -1000 gives +0.30929895.
            float tintAdjustment = -(float)tintValue * 0.00030929895F;
            float[] rgbFloats = new float[3];
            float[] xyYPixel = new float[3];
            for(int irow = 0; irow < imageHeight; irow++) {
                int i = irow * imageWidth;
                for(int icol = 0; icol < imageWidth; icol++) {
                    // Pixels outside the operable's area keep whatever image already holds.
                    if(!pntOperable.isInside(icol, irow)) {
                        continue;
                    }
                    int iPixel = pixels[icol + i];
                    ImUtils.rgbToUcs(iPixel, xyYPixel);
                    float pixelX = xyYPixel[0];
                    float pixelY = xyYPixel[1];
                    // Chromaticity u and v in [0,1] are scaled to map pixel coordinates 0..1801.
                    float scaledX = pixelX * 1801F;
                    float scaledY = pixelY * 1801F;
                    // the temperature map encodes the table index in its blue (high byte) and green (low byte) channels
                    int tempPoint = tempImage.getRGB((int)(scaledX + 0.5F), (int)(scaledY + 0.5F));
                    // The row is 256*blue + green, and subtracting 513 gives tempPointIndex. The
                    // 1614 rows therefore cover indexes -513 to 1100, with row 513 as index 0.
                    // Example: blue 2 and green 10 give row 522, which is index 9.
                    int tempPointIndex = 256 * (0xff & tempPoint) + (0xff & tempPoint >> 8) - 513;
                    int pixelMaxColor = ImUtils.bilinearSample(scaledX, scaledY, rgbMaxImage);
                    float lut[] = lookupTable[tempPointIndex + 513];
                    float lutX = lut[0];
                    float lutY = lut[1];
                    // This is the distance from the pixel's u,v point to its reference point. The
                    // test below makes it negative when the pixel's u is not left of the reference
                    // u, or when the index is positive and the pixel's v is below the reference v.
                    float tempTint =
                        (float)Math.sqrt((lutX - pixelX) * (lutX - pixelX) + (lutY - pixelY) * (lutY - pixelY));
                    if(!(pixelX < lutX) || tempPointIndex > 0 && pixelY < lutY) {
                        tempTint = -tempTint;
                    }
                    // Temperature moves the row index. A shift may not carry an index below 0 or
                    // above 1000, but an index already outside that range is kept as it is.
                    // Examples: 300 with -500 gives 0, -100 with -50 stays -100, and 900 with +300
                    // gives 1000.
                    int targetIndex = tempPointIndex + temperatureValue;
                    if(targetIndex < 0 && targetIndex < tempPointIndex) {
                        targetIndex = tempPointIndex < 0 ? tempPointIndex : 0;
                    } else if(targetIndex > 1000 && targetIndex > tempPointIndex) {
                        targetIndex = tempPointIndex > 1000 ? tempPointIndex : 1000;
                    }
                    lut = lookupTable[targetIndex + 513];
                    float lutPivotAngle = lut[2];
                    float lutPivotLength = lut[3];
                    float lutDomainMinMax = lut[4];
                    float lutOffsetTint;
                    // The combined offset is clamped to [lut[4], lut[3]] of the target row. It is
                    // then applied from that row's u,v point along its angle lut[2]: u moves by
                    // -cos(angle)*offset and v by sin(angle)*offset.
                    if((lutOffsetTint = tempTint + tintAdjustment) > lutPivotLength) {
                        lutOffsetTint = lutPivotLength;
                    } else if(lutOffsetTint < lutDomainMinMax) {
                        lutOffsetTint = lutDomainMinMax;
                    }
                    float deltaX = -((float)Math.cos(lutPivotAngle) * lutOffsetTint);
                    float deltaY = (float)Math.sin(lutPivotAngle) * lutOffsetTint;
                    float lutOffsetX = lut[0] + deltaX;
                    float lutOffsetY = lut[1] + deltaY;
                    int sampledColor = ImUtils.bilinearSample(lutOffsetX * 1801F, lutOffsetY * 1801F, rgbMaxImage);
                    // The new brightness scales the pixel's brightness by the moved colour's
                    // brightness relative to the max colour at the pixel's own point, capped at
                    // the moved colour's brightness. Example: pixel 0.4, own max 0.5 and moved 0.9
                    // give 0.72; a pixel of 0.6 would give 1.08, which is capped to 0.9.
                    float pixelBrightness = ImUtils.brightness(iPixel);
                    float maxBrightness = ImUtils.brightness(pixelMaxColor);
                    Color.RGBtoHSB(0xff & sampledColor >> 16, 0xff & sampledColor >> 8, 0xff & sampledColor, rgbFloats);
                    float lutSampledBrightness = rgbFloats[2];
                    float resultBrightness = pixelBrightness * (lutSampledBrightness / maxBrightness);
                    if(resultBrightness > lutSampledBrightness) {
                        resultBrightness = lutSampledBrightness;
                    }
                    rgbFloats[2] = resultBrightness;
                    // Hue and saturation come from the sampled colour, while the alpha byte of the
                    // source pixel is kept.
                    sampledColor = ImUtils.hsbToArgb(rgbFloats, 0xff & iPixel >> 24);
                    // The flag turns false at the first written value that differs from what image
                    // held, so refreshCanvas runs only when something changed.
                    if(NoChangeFlag && sampledColor != image.getRGB(icol, irow)) {
                        NoChangeFlag = false;
                    }
                    image.setRGB(icol, irow, sampledColor);
                }

            }

        } else {
            image.setRGB(0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
            NoChangeFlag = false;
        }
        if(!NoChangeFlag) {
            colorTool.refreshCanvas(true, true);
        }
    }
    /**
     * Reads lc.dat from HFrm's resource location, one comma-separated line per row, taking the
     * first five fields of each line. A failure while reading is logged when logging is on and
     * shown with showError. Rows not reached stay 0, and the table is still returned for apply to
     * keep.
     */
    private float[][] loadLookupTable() {
        float[][] lookupTable = new float[1614][5];
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(HFrm.class.getResourceAsStream("lc.dat")));
            int index = 0;
            String line;
            while((line = br.readLine()) != null) {
                String values[] = line.split(",");
                for(int i = 0; i < 5; i++) {
                    lookupTable[index][i] = Float.valueOf(values[i]);
                }

                index++;
            }
        } catch(Exception ex) {
            String errorMsg = "Err reading TempTint data";
            if(HFrm.loggingEnabled) {
                ErrorLogger.writeToFile(errorMsg + " lc.dat: " + ex);
            }
            frame.showError(errorMsg, ex);
        } finally {
            // Errors on close are only logged, so they neither replace a read error nor reach the
            // user.
            try {
                if(br != null) {
                    br.close();
                }
            } catch(Exception ex) {
                if(HFrm.loggingEnabled) {
                    ErrorLogger.log(ex);
                }
            }
        }
        return lookupTable;
    }
}
