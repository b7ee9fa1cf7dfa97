/*
 * Provides an unsharp-mask filter driven by three sliders for threshold, amount and radius.
 * createPanel builds the sliders and copies their values into the threshold, amount and radius
 * fields. It installs one shared listener that re-reads the fields and calls applyAsync whenever a
 * slider is not being dragged, and it registers a reset action. apply reads those fields, builds
 * the image to sharpen from the colour tool's pixels composed over the canvas, runs
 * ImFs.unsharpMask with the active operable's image and then refreshes the canvas. The remaining
 * methods supply the title, label, icon file and help text.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class UnsharpFilt extends Filt
{
    
    
    /**
     * Hands the colour effect tool to Filt; threshold, amount and radius stay at zero until
     * createPanel reads the sliders.
     */
    UnsharpFilt(final ColEffTl colorEffectTool)
    { super(colorEffectTool); }
	
	
    @Override
    final String getTitle()
    { return Lang.strings.unsharpName; }
	
    @Override
    final String getLabel()
    { return Lang.strings.unsharpDescription; }
    
    @Override
    final boolean isPreviewable() {return true;}
	
    @Override
    final boolean isSelectionAware() {return false;}
	
    @Override
    final void writeHelp(final StyledDocument doc)
    {
        // Each inner array is one run passed to QG.write: a string or icon, optionally followed by
        // a style name such as "regular_und" or "small". Runs are written in order, so the runs of
        // spaces and newlines are what lay out the paragraphs.
        QG.write(doc, new Object[][] {
            
              {"\n              "}
            , {getIcon()}
            , {"  "}
            , {getTitle(), "regular_und"}
            , {" - Detects and adds contrast to the edges in the image, which sharpens the image."}
            , {"\n              This is a good tool for sharpening photos."}
            , {"\n\n", "small"}
            , {"              "}
            , {"Threshold", "regular_und"}
            , {" is used to find the edges to sharpen. High values should only find and sharpen strong edges."}
            , {"\n              Low values should also find and sharpen weak edges."}
            , {"\n\n", "small"}
            , {"              "}
            , {"Amount", "regular_und"}
            , {" is used to set the amount of contrast to add to the edges detected."}
            , {"\n\n", "small"}
            , {"              "}
            , {"Radius", "regular_und"}
            , {" is used to control how large the sharpened edges become.\n              "}
            , {"For fine detail sharpening use a smaller radius."}
            
            });
    }

    @Override
    final String getIconFile()
    { return "unsharp.gif"; }
    
    
    /**
     * Current filter parameters, written by createPanel and its slider listener and read by apply.
     * threshold is the rounded value of the 0 to 255 bar and radius is the 1 to 30 bar value used
     * unscaled.
     */
    private int threshold;
    private float amount, radius; // these are set when sliders change


    @Override
    final JPanel createPanel()
    {
        // Add the bar - for setting the threshold
        Color[] thumbCols = {Color.gray, Color.gray};
        Color[] trackCols = {Color.lightGray, Color.darkGray};
        // Threshold bar spans 0.0 to 255.0 and starts at 0.0.
        final ColChannelBar thresholdSlider =
        ColChannelBFactory.gradientStripsBar(270, 18, true,
            thumbCols, trackCols, 0.0, 255.0, 0.0, (byte) 1, 1.0, null);
        thresholdSlider.setToolTip(Lang.format(Lang.strings.unsharpThresholdTip));
        thresholdSlider.attachTo(frame);
        final JLabel thresholdLabel = new JLabel(Lang.strings.threshold + ": ");
        
        
        // amount slider
        Color[] thumbCols2 = {Color.gray, Color.gray};
        Color[] trackCols2 = {Color.lightGray, Color.darkGray};
        // Amount bar spans 0.0 to 500.0 and starts at 0.0; its value is divided by 100 wherever it
        // is read.
        final ColChannelBar amountSlider =
            ColChannelBFactory.gradientStripsBar(270, 18, true,
                                           thumbCols2, trackCols2, 0.0, 500.0, 0.0, (byte) 1, 0.1, null);
        amountSlider.setToolTip(Lang.format(Lang.strings.unsharpAmountTip));
        amountSlider.attachTo(frame);
        final JLabel amountLabel = new JLabel(Lang.strings.amount + ": ");
        
        // Radius bar is a triangle bar from 1.0 to 30.0 starting at 1.0; its integer minimum and
        // maximum are fed into the tooltip so the tip shows the bar's real range.
        final ColChannelBar radiusSlider =
            ColChannelBFactory.triangleBar(270, 18, true, Color.lightGray, Color.darkGray,
                                           1.0, 30.0, 1.0, (byte) 1, 0.01, null);
        radiusSlider.setToolTip(Lang.format(Lang.strings.unsharpRadiusTip
                                                ,radiusSlider.getMinInt()
                                                ,radiusSlider.getMaxInt()
                ));
        radiusSlider.attachTo(frame);
        final JLabel radiusLabel = new JLabel(Lang.strings.radiusText + ": ");

        // Three rows of label and bar in a two-column grid; the same constraints object is reused,
        // so gridx and gridy are reassigned before every add.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(1, 1, 1, 1);
        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panel.add(thresholdLabel, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        panel.add(thresholdSlider.getPanel(), gridBagConstraints);
        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        panel.add(amountLabel, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        panel.add(amountSlider.getPanel(), gridBagConstraints);
        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        panel.add(radiusLabel, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        panel.add(radiusSlider.getPanel(), gridBagConstraints);

        
        // read the initial values from the sliders
        threshold = thresholdSlider.getRoundedValue();
        // The slider runs 0 to 500 and is divided by 100, so the filter amount spans 0.0 to 5.0;
        // e.g. a slider value of 250 gives an amount of 2.5.
        amount = (float)(amountSlider.getValue() / 100.0);
        radius = (float)radiusSlider.getValue();
        
        // One listener serves all three bars and re-reads every bar rather than only the source,
        // so the fields always match the whole panel.
        final ChangeListener listener = new ChangeListener()
            {
                public void stateChanged(ChangeEvent event)
                {
                    // do this if not dragging slider
                    final Object aSource;
                    // Events whose source is not a ColChannelBar always apply; events from a bar
                    // are skipped while it reports dragging, so intermediate drag steps do not
                    // start a new render.
                    if (!((aSource = event.getSource()) instanceof ColChannelBar) ||
                        !((ColChannelBar) aSource).isDragging()) {

                        threshold = thresholdSlider.getRoundedValue();
                        amount = (float)(amountSlider.getValue() / 100.0);
                        radius = (float)radiusSlider.getValue();
                      
                        applyAsync();
                    }
                }
            };
            
        // Installed after the initial read above, so the first event finds the fields already set.
        thresholdSlider.setChangeListener(listener, true);
        amountSlider.setChangeListener(listener, true);
        radiusSlider.setChangeListener(listener, true);

            setResetListener(
                    new ResetFilterControlsListener() {

                        public final void reset()
                        {
                            // only reset the sliders that are not at their defaults
                            if(thresholdSlider.getValue() != 0)
                                thresholdSlider.setValue(0.0);
                            if(amountSlider.getValue() != 0)
                                amountSlider.setValue(0.0);
                            // The radius slider's range starts at 1.0, so its reset target is
                            // 2.0 rather than 0; the other two sliders reset to 0.
                            if(radiusSlider.getValue() != 2)
                                radiusSlider.setValue(2.0);
                        }
            
                    });
        return panel;
    }
    
    
    @Override
    final void apply()
    {
        // back is the active operable's own image. setRGB below reads width*height values with a
        // scan size of width, so getPixels must return at least that many, in row order.
        final PntOperable operableToMod;
        
        // background
        final BufferedImage back = (operableToMod = canvas.getActiveOperable()).getImage();
        final int width = operableToMod.getImageWidth(), height = operableToMod.getImageHeight();
        
        // mod image
        final BufferedImage temp = ImUtils.createArgb(width, height);
        // The modified pixels are copied into a fresh ARGB image so their alpha is kept; that
        // image is then composed over the canvas to form the source for sharpening.
        final int[] imageData = colorTool.getPixels(false);
        temp.setRGB(0, 0, width, height, imageData, 0, width);
        final BufferedImage rendered = ImUtils.composeOverCanvas(operableToMod, temp, canvas);

        final boolean semiTransparent;
        // Alpha is merged back only when the paint target is something other than the canvas itself
        // and the modified pixels contain semi-transparency.
        semiTransparent = operableToMod != canvas && ImUtils.hasSemiTransparency(temp);

        
        
            // The composed image and the operable's image are passed to unsharpMask together with
            // the current threshold, amount and radius.
            ImFs.unsharpMask(rendered, back, threshold, amount, radius);

            // temp's alpha is merged into back after sharpening, using the flag computed before
            // the call.
            if(semiTransparent)
                ImUtils.mergeAlpha(back, temp);
        // Canvas refresh comes last, so the display shows the sharpened and alpha-merged image.
        colorTool.refreshCanvas(true, true);
    }
    
}
