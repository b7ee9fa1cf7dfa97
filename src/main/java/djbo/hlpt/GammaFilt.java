/*
 * Provides a previewable filter that changes gamma separately for red, green and blue, with a lock
 * button that keeps all three bars at one reading. createPanel builds the bars and the button and
 * sets the shared values array of three Integer readings and a Boolean lock state. While locked, a
 * bar change copies the moved bar's reading to the other two, and each settled change replaces
 * values and calls applyAsync. apply turns each reading into an exponential gamma factor, writes
 * the working pixels into the active operable image, filters that image and draws the result back
 * over it. saveSettings stores only the lock state; both it and apply need createPanel to have run
 * first.
 */
package djbo.hlpt;

import com.sun.jimi.core.filters.Gamma;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class GammaFilt extends Filt
{


    /**
     * Red, green and blue readings as Integer at indexes 0 to 2 and the lock state as Boolean at
     * index 3; listeners always replace the whole array, and apply reads the reference once into a
     * local so all four values come from one snapshot.
     */
    private Object[] values;




    GammaFilt (ColEffTl t)
    {
        super (t);
    }




    @Override
    final String getTitle()
    {
        return Lang.strings.gammaTitle;
    }




    @Override
    final String getLabel()
    {
        return Lang.strings.gammaDescription;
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
        {" - Changes image "},

        {"Gamma", "regular_und"},
        {" level in red, green and/or blue."},

        });
    }




    @Override
    final String getIconFile()
    {
        return "gamma.gif";
    }




    @Override
    final JPanel createPanel()
    {
        // Red............................................................................
        ColChannelBar redBar;
        // Each colour bar covers -75 to 75 and starts at 0, which apply maps to a gamma factor of
        // 1.0.
        redBar = ColChannelBFactory.gradientBar (
            200,
            18,
            true,
            new Color (50, 0, 0),
            new Color (255, 80, 80),
            -75.0,
            75.0,
            0.0,
            (byte)1,
            Color.black,
            Color.white,
            1.0,
            null
        );
        redBar.attachTo (frame);
        JLabel redLabel;
        redLabel = new JLabel (Lang.strings.red + ": ");


        // Green..........................................................................
        ColChannelBar greenBar;
        greenBar = ColChannelBFactory.gradientBar (
            200,
            18,
            true,
            new Color (0, 50, 0),
            new Color (80, 255, 80),
            -75.0,
            75.0,
            0.0,
            (byte)1,
            Color.black,
            Color.white,
            1.0,
            null
        );
        greenBar.attachTo (frame);
        JLabel greenLabel;
        greenLabel = new JLabel (Lang.strings.green + ": ");


        // Blue...........................................................................
        ColChannelBar blueBar;
        blueBar = ColChannelBFactory.gradientBar (
            200,
            18,
            true,
            new Color (0, 0, 50),
            new Color (80, 80, 255),
            -75.0,
            75.0,
            0.0,
            (byte)1,
            Color.black,
            Color.white,
            1.0,
            null
        );
        blueBar.attachTo (frame);
        JLabel blueLabel;
        blueLabel = new JLabel (Lang.strings.blue + ": ");


        // Align sliders and labels.......................................................
        JPanel sliderP;
        sliderP = new JPanel (new GridBagLayout());
        GridBagConstraints c;
        (c = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets (1, 1, 1, 1);
        c.gridx = 0;
        int rc;
        // The loop body runs once; gridy is bumped inside it to stack red, green and blue on rows
        // 0, 1 and 2.
        for (rc = 0, c.gridy = rc; rc < 1; rc++, c.gridy = rc)
        {
            c.gridx = 0;
            sliderP.add (redLabel, c);
            c.gridx = 1;
            sliderP.add (redBar.getPanel(), c);
            c.gridx = 0;
            c.gridy += 1;
            sliderP.add (greenLabel, c);
            c.gridx = 1;
            sliderP.add (greenBar.getPanel(), c);
            c.gridx = 0;
            c.gridy += 1;
            sliderP.add (blueLabel, c);
            c.gridx = 1;
            sliderP.add (blueBar.getPanel(), c);
        }


        // Lock button.
        final JToggleButton allButton;
        allButton = UIUtils.createLockButton();
        // The lock starts from the saved col_eff_gamma_all preference and defaults to locked when
        // none is stored.
        allButton.setSelected (PFileManager.getBoolean ("col_eff_gamma_all", true));
        allButton.setToolTipText (Lang.strings.gammaAllTooltip);
        frame.installKeyBindings (allButton, null);
        // Toggling the lock only refreshes values, so saveSettings sees the new state; it neither
        // reapplies the filter nor brings the bars into step, which waits for the next bar change.
        allButton.addItemListener (new ItemListener()
            {
                public void itemStateChanged (ItemEvent e)
                {
                    values = new Object [] {
                        redBar.getRoundedValue(),
                        greenBar.getRoundedValue(),
                        blueBar.getRoundedValue(),
                        allButton.isSelected()
                    };
                }
            }
        );


        // Assemble slider panel and button bar...........................................
        JPanel p;
        p = new JPanel (new FlowLayout (FlowLayout.LEFT));
        p.add (sliderP);
        p.add (allButton);
        // The initial snapshot is taken once the button exists, so apply and saveSettings have
        // values before any bar or button event.
        values = new Object [] {
            redBar.getRoundedValue(),
            greenBar.getRoundedValue(),
            blueBar.getRoundedValue(),
            allButton.isSelected()
        };


        // Add listener to the bars, keeping them in step while locked....................
        ChangeListener l;
        l = new ChangeListener()
        {
            public void stateChanged (ChangeEvent e)
            {
                Object source;
                if ((source = e.getSource()) instanceof ColChannelBar)
                {
                    ColChannelBar b;
                    b = (ColChannelBar)source;
                    // While locked, the moved bar's rounded reading is copied to the other two.
                    // This runs on every event, including events during a drag, so the bars move
                    // together even though the filter is not reapplied until dragging stops.
                    if (allButton.isSelected())
                    {
                        if (source == redBar)
                        {
                            greenBar.setValue (b.getRoundedValue());
                            blueBar.setValue (b.getRoundedValue());
                        }
                        else if (source == greenBar)
                        {
                            redBar.setValue (b.getRoundedValue());
                            blueBar.setValue (b.getRoundedValue());
                        }
                        else if (source == blueBar)
                        {
                            redBar.setValue (b.getRoundedValue());
                            greenBar.setValue (b.getRoundedValue());
                        }
                    }
                }

                // If the event isn't coming from the slider being adjusted by the user...
                if (!(source instanceof ColChannelBar) || !((ColChannelBar)source).isDragging())
                {
                    // Values are rebuilt from all three bars after any syncing above, so a locked
                    // change applies the same reading to every channel.
                    values = new Object [] {
                        redBar.getRoundedValue(),
                        greenBar.getRoundedValue(),
                        blueBar.getRoundedValue(),
                        allButton.isSelected()
                    };
                    applyAsync();
                }
            }
        };
        // One listener serves all three bars and tells them apart by comparing the event source
        // with each bar.
        redBar.setChangeListener (l, true);
        greenBar.setChangeListener (l, true);
        blueBar.setChangeListener (l, true);


        // Allow the bars to be reset......................................................
        setResetListener (new Filt.ResetFilterControlsListener()
            {
                // Reset returns each bar to 0.0, the reading that gives a gamma factor of 1.0.
                public final void reset()
                {
                    if (redBar.getValue() != 0.0)
                    {
                        redBar.setValue (0.0);
                    }

                    if (greenBar.getValue() != 0.0)
                    {
                        greenBar.setValue (0.0);
                    }

                    if (blueBar.getValue() != 0.0)
                    {
                        blueBar.setValue (0.0);
                    }
                }
            }
        );


        return p;
    }




    @Override
    final void saveSettings()
    {
        // Only the lock state is stored, as the text true or false; the bar readings are not
        // saved.
        PFileManager.putString ("col_eff_gamma_all", values [3].toString());
    }




    @Override
    final void apply()
    {
        // Apply the gamma filter to the working pixels and draw the result
        // onto the operable image.

        Object[] oArray = values;

        // Get the operational image.
        PntOperable pntOp = canvas.getActiveOperable();
        final int[] workingPixels = colorTool.getPixels (false);
        final int width = pntOp.getImageWidth();
        final int height = pntOp.getImageHeight();


        // Convert slider 'gamma readings' to true values.

        final int nGammaRed = ((Integer)oArray[0]).intValue();
        final int nGammaGreen = ((Integer)oArray[1]).intValue();
        final int nGammaBlue = ((Integer)oArray[2]).intValue();

        // Scales the reading to the range -3 to 3 and takes its exponential: 0 gives 1.0, 25 gives
        // e ≈ 2.718, 75 gives e³ ≈ 20.09 and -75 gives about 0.0498, so the factor is always
        // positive.
        double dRed = (nGammaRed*1D/75D) * 3D;
        final double dGammaRed = Math.exp (dRed);
        double dGreen = (nGammaGreen*1D/75D) * 3D;
        final double dGammaGreen = Math.exp (dGreen);
        double dBlue = (nGammaBlue*1D/75D) * 3D;
        final double dGammaBlue = Math.exp (dBlue);




        // Begin applying the effect.

        boolean exceptionOccured = false;
        try
        {
            // The working pixels are written into the operable image first, so the filter starts
            // from them and not from whatever the operable image held before.
            pntOp.getImage().setRGB (0, 0, width, height, workingPixels, 0, width);
            final ImageProducer source = pntOp.getImage().getSource();
            // The filtered image comes from the operable image's own producer, so it matches that
            // image's size and is drawn back at the origin.
            final Image gammaImage = frame.createImage (new FilteredImageSource (
                source,
                new Gamma (
                    source,
                    dGammaRed,
                    dGammaGreen,
                    dGammaBlue
                )
            ));
            final Composite originalComposite = pntOp.getImageGraphics().getComposite();
            // SrcAtop draws the filtered pixels only where the operable image already has coverage
            // and keeps that image's alpha, so transparent areas stay transparent; the previous
            // composite is put back afterwards.
            pntOp.getImageGraphics().setComposite (AlphaComposite.SrcAtop);
            pntOp.getImageGraphics().drawImage (gammaImage, 0, 0, null);
            pntOp.getImageGraphics().setComposite (originalComposite);
        }
        catch (final Exception e)
        {
            // Any exception is reported through the frame, and the canvas refresh below is
            // skipped.
            exceptionOccured = true;
            frame.showError ("Error running gamma filter: " + e.getLocalizedMessage());
        }

        if (!exceptionOccured)
        {
            // Complete the operation.
            colorTool.refreshCanvas (true, true);
        }
    }
};
