/*
 * Defines a posterize filter for the color-effects tool. Its panel holds a level bar, and changes
 * to it re-run the filter asynchronously, except while the bar is being dragged. apply copies the
 * tool's pixels into a new ARGB image. It then has ImFs.posterize write the result into the active
 * operable's image, using 257 minus the level as the first argument.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

public class PostrFilt
    extends Filt
{

    // Posterize level:
    private int level;


    PostrFilt(ColEffTl colorEffectsTool)
    {
        super(colorEffectsTool);
    }

    @Override
    final String getTitle()
    {
        return Lang.strings.posteriseName;
    }

    @Override
    final String getLabel()
    {
        return Lang.strings.posteriseDescription;
    }

    @Override
    final boolean isSelectionAware()
    {
        return true;
    }

    @Override
    final String getIconFile()
    {
        return "posterise.gif";
    }

    @Override
    final boolean isPreviewable()
    {
        return true;
    }

    @Override
    final void writeHelp(StyledDocument doc)
    {
        QG.write(doc,
                              new Object[][]
                              {
            {"\n              "},
            {getIcon()},
            {"  "},
            {getTitle(), "regular_und"},
            {" - Posterises a photo, creating a banding effect."}
        });
    }

    @Override
    final JPanel createPanel()
    {
        final ColChannelBar bar = ColChannelBFactory.triangleBar(256,
                                                            18,
                                                            true,
                                                            Color.lightGray,
                                                            Color.darkGray,
                                                            0.0,
                                                            255.0,
                                                            255.0,
                                                            (byte) 1,
                                                            1.0,
                                                            null);
        bar.attachTo(frame);
        // The level starts from the bar's initial rounded value, so apply has a value even before
        // the user moves the bar.
        level = bar.getRoundedValue();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(" " + Lang.strings.levelLabel + ":  "),
                  BorderLayout.WEST);
        panel.add(bar.getPanel(),
                  BorderLayout.EAST);
        bar.setChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                // Changes reported while the bar is dragging are ignored, so the filter is not
                // re-run on every drag step.
                if (!((ColChannelBar) event.getSource()).isDragging())
                {
                    level = bar.getRoundedValue();
                    PostrFilt.this.applyAsync();
                }
            }
        },
                              true);
        setResetListener(new Filt.ResetFilterControlsListener()
        {
            public final void reset()
            {
                bar.setValue(0.0);
                // The level is set here directly, not left to the change listener, before the
                // filter runs again.
                level = 0;
                PostrFilt.this.applyAsync();
            }
        });
        return panel;
    }

    @Override
    final void apply()
    {
        PntOperable op = canvas.getActiveOperable();
        int width = op.getImageWidth();
        int height = op.getImageHeight();
        // The pixels are copied into a separate image, so posterize reads unchanged values while
        // it writes into the operable's image.
        BufferedImage orig = ImUtils.createArgb(width,
                                                height);
        // The array from getPixels(false) must hold at least width * height values. A scan width
        // equal to width lays it out row by row.
        orig.setRGB(0,
                    0,
                    width,
                    height,
                    colorTool.getPixels(false),
                    0,
                    width);
        // Level 0 passes 257 and level 255 passes 2.
        ImFs.posterize(257 - level,
                       orig,
                       op.getImage());
        colorTool.refreshCanvas(true,
                               true);
    }

}
