/*
 * Provides a previewable filter with a gain bar and a bias bar whose readings are turned into
 * factors and passed to ImFs.applyGain for the whole image. createPanel builds both bars and sets
 * the shared values array. Each settled bar change replaces that array with a fresh gain and bias
 * pair and calls applyAsync. apply reads the pair and maps each reading to a factor. It then runs
 * the gain over a copy of the colour tool's working pixels into the active operable image and
 * refreshes the canvas. createPanel must run before apply, since values is null until then.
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

/*
    This filter controls image 'Gain' (or 'Contrast') and 'Bias' (or 'Brightness')
    and then applies them to the entire image.
*/
final class GainFilt extends Filt
{


    /**
     * Raw bar readings, gain at index 0 and bias at index 1, each between -149 and 150; null until
     * createPanel runs.
     */
    private double[] values;




    GainFilt (ColEffTl t)
    {
        super (t);
    }




    @Override
    final String getTitle()
    {
        return Lang.strings.gainTitle;
    }




    @Override
    final String getLabel()
    {
        return Lang.strings.gainDescription;
    }




    @Override
    final boolean isPreviewable()
    {
        return true;
    }




    @Override
    final boolean isSelectionAware()
    {
        return false;
    }




    @Override
    final void writeHelp (StyledDocument doc)
    {
        QG.write(doc, new Object [] [] {

        {"\n              "},
        {getIcon()},
        {"  "},
        {getTitle(), "regular_und"},
        {" - Adjusts the gain and bias of an image."},
        {"\n\n", "small"},
        {"              "},

        {"Gain", "regular_und"},
        {" is used change the contrast of an image."},
        {"\n\n", "small"},
        {"              "},

        {"Bias", "regular_und"},
        {" is used shift colours towards darker or lighter."},

        });
    }




    @Override
    final String getIconFile()
    {
        return "contrast.gif";
    }




    @Override
    final JPanel createPanel()
    {
        // Contrast.......................................................................
        ColChannelBar gainBar;
        // The gain bar covers -149 to 150 and starts at 0, which apply turns into the middle
        // factor 0.5.
        gainBar = ColChannelBFactory.gradientStripsBar (
            290,
            18,
            true,
            new Color [] {Color.lightGray, Color.darkGray},
            new Color [] {Color.gray, Color.gray},
            -149.0,
            150.0,
            0.0,
            (byte)1,
            1.0,
            null
        );
        gainBar.attachTo (frame);
        JLabel gainLabel;
        gainLabel = new JLabel (Lang.strings.gainLabel + ": ");


        // Brightness.....................................................................
        ColChannelBar biasBar;
        biasBar = ColChannelBFactory.greyBar (
            290,
            18,
            true,
            -149.0,
            150.0,
            0.0,
            (byte)1,
            1.0,
            null
        );
        biasBar.attachTo (frame);
        JLabel biasLabel;
        biasLabel = new JLabel (Lang.strings.biasLabel + ": ");


        // Make the container panel.......................................................
        JPanel p;
        p = new JPanel (new GridBagLayout());
        GridBagConstraints c;
        (c = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets (4, 1, 1, 1);
        c.gridx = 0;
        int rc;
        // The loop body runs exactly once; gridy is bumped inside it so the bias row lands on row
        // 1, below the gain row on row 0.
        for (rc = 0, c.gridy = rc; rc < 1; rc++, c.gridy = rc)
        {
            c.gridx = 0;
            p.add (gainLabel, c);
            c.gridx = 1;
            p.add (gainBar.getPanel(), c);
            c.gridx = 0;
            c.gridy += 1;
            p.add (biasLabel, c);
            c.gridx = 1;
            p.add (biasBar.getPanel(), c);
        }


        // Set initial values and add listeners...........................................
        values = new double [] {gainBar.getValue(), biasBar.getValue()};
        ChangeListener l;
        l = new ChangeListener()
        {
            public void stateChanged (ChangeEvent e)
            {
                // If the event isn't coming from the slider being adjusted by the user...
                Object source;
                // Events from a bar that is still being dragged are ignored, so the filter runs
                // only on an event that arrives when the bar is no longer dragging; events from
                // any other source always apply.
                if (!((source = e.getSource()) instanceof ColChannelBar) || !((ColChannelBar)source).isDragging())
                {
                    // A new array is built rather than changing the old one, so apply always
                    // reads a gain and bias pair taken together.
                    values = new double [] {
                        gainBar.getValue(),
                        biasBar.getValue()
                    };
                    applyAsync();
                }
            }
        };
        // Both bars share one listener, so a change to either one re-reads both readings together.
        gainBar.setChangeListener (l, true);
        biasBar.setChangeListener (l, true);


        // Allow the bars to be reset......................................................
        setResetListener (new Filt.ResetFilterControlsListener()
            {
                public final void reset()
                {
                    // Each bar is returned to 0.0, the same reading it starts at when the panel is
                    // built.
                    if (gainBar.getValue() != 0.0)
                    {
                        gainBar.setValue (0.0);
                    }

                    if (biasBar.getValue() != 0.0)
                    {
                        biasBar.setValue (0.0);
                    }
                }
            }
        );


        return p;
    }




    @Override
    final void apply()
    {
        // The active operable is looked up on every run, so the result goes to whichever image is
        // active when apply executes.
        PntOperable pntOp = canvas.getActiveOperable();
        int width = pntOp.getImageWidth();
        int height = pntOp.getImageHeight();

        float gain;
        double gainValue;
        float bias;
        double biasValue;
        gainValue = values [0];
        // Maps a reading v to (v + 150) / 300: 0 gives 0.5, 150 gives 1.0 and -149 gives 1/300,
        // about 0.0033, so the factor stays above zero; bias uses the same mapping.
        gain = ((float)gainValue + 150.0f)/300.0f;
        biasValue = values [1];
        bias = ((float)biasValue + 150.0f)/300.0f;

        BufferedImage sourceImage;
        // The gain reads from a new ARGB image filled with the colour tool's working pixels, which
        // is separate from the operable image it writes into; setRGB reads the array with a row
        // stride of width, so it must hold at least width × height entries.
        sourceImage = ImUtils.createArgb (width, height);
        sourceImage.setRGB (0, 0, width, height, colorTool.getPixels (false), 0, width);

        ImFs.applyGain (gain, bias, sourceImage, pntOp.getImage());
        // The canvas is redrawn only after the image has been written.
        colorTool.refreshCanvas (true, true);
    }
};
