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
    final String getFilterName()
    {
        return Lang.current.posteriseName;
    }

    @Override
    final String getDescription()
    {
        return Lang.current.posteriseDescription;
    }

    @Override
    final boolean isApplicable()
    {
        return true;
    }

    @Override
    final String getIconFileName()
    {
        return "posterise.gif";
    }

    @Override
    final boolean isPreviewable()
    {
        return true;
    }

    @Override
    final void writeDescription(StyledDocument doc)
    {
        DocumentWriter.append(doc,
                              new Object[][]
                              {
            {"\n              "},
            {getIcon()},
            {"  "},
            {getFilterName(), "regular_und"},
            {" - Posterises a photo, creating a banding effect."}
        });
    }

    @Override
    final JPanel createControls()
    {
        final ColChannelBar bar = ColChannelBFactory.create(256,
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
        // The level is read at once so apply uses the bar's start value even if it never changes.
        level = bar.getRoundedValue();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(" " + Lang.current.levelLabel + ":  "),
                  BorderLayout.WEST);
        panel.add(bar.getPanel(),
                  BorderLayout.EAST);
        bar.setChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                // While the bar is dragged the preview is not updated; only the released value
                // changes the level.
                if (!((ColChannelBar) event.getSource()).isDragging())
                {
                    level = bar.getRoundedValue();
                    PostrFilt.this.updatePreview();
                }
            }
        },
                              true);
        setResetListener(new Filt.ResetFilterControlsListener()
        {
            public final void resetControls()
            {
                // Reset puts both the bar and the stored level to 0, keeping them in step.
                bar.setValue(0.0);
                level = 0;
                PostrFilt.this.updatePreview();
            }
        });
        return panel;
    }

    @Override
    final void apply()
    {
        PntOperable op = tool.getOperable();
        int width = op.getImageWidth();
        int height = op.getImageHeight();
        BufferedImage orig = ImUtils.createArgb(width,
                                                height);
        // The copied pixel array must hold width times height values with row stride width, since
        // orig is filled from it.
        orig.setRGB(0,
                    0,
                    width,
                    height,
                    canvas.copyPixels(false),
                    0,
                    width);
        // The level is inverted to a count: level 0 passes 257 and level 255 passes 2.
        ImFs.posterize(257 - level,
                       orig,
                       op.getTargetImage());
        canvas.finishOperation(true,
                               true);
    }

}
