/*
 * Wraps a ColChser in a frame that is at least 563 by 430 pixels and placed at (100, 100). The
 * frame registers itself and the caller's listener on the chooser. Its own stateChanged passes
 * each change on to its listener list, with the frame as the event source. Most other methods pass
 * straight through to the chooser. dispose clears the chooser's state and releases it before the
 * frame is closed.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Frame holding a color chooser.
 */

final class PrScColChser
    extends JFrame
    implements ChangeListener
{

    private ColChser colorChooser;

    private List listeners = new ArrayList(1);

    // Minimum frame size:
    private int minWidth = 563;
    private int minHeight = 430;


    PrScColChser(PrecalcedPnt paint,
                 String title,
                 Image image,
                 String key,
                 boolean isAlphaEnabled,
                 boolean pickerActive,
                 ChangeListener listener,
                 HFrm frm)
    {
        super(title);
        colorChooser = new ColChser(paint,
                                    "pri_" + key,
                                    isAlphaEnabled,
                                    pickerActive,
                                    frm);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(colorChooser,
                             BorderLayout.CENTER);
        setIconImage(image);
        Dimension size;
        // Each dimension is raised to its minimum separately. For example, a preferred size of 500
        // by 450 becomes 563 by 450.
        if ((size = getPreferredSize()).width < minWidth ||
            size.height < minHeight)
        {
            setPreferredSize(new Dimension(Math.max(size.width,
                                                    minWidth),
                                           Math.max(size.height,
                                                    minHeight)));
        }
        // pack comes after the preferred size is adjusted, so the frame takes the enlarged size.
        pack();
        setLocation(100,
                    100);

        colorChooser.addChangeListener(this);
        colorChooser.addChangeListener(listener);
    }


    final void setSelectedColor(Color color,
                                boolean isPSelection)
    {
        colorChooser.setColor(color,
                              isPSelection);
    }

    final void reset()
    {
        colorChooser.reset();
    }

    final int getValue()
    {
        return colorChooser.getValue();
    }

    final Paint getPaint()
    {
        return colorChooser.getPaint();
    }

    final Object getSelection()
    {
        return colorChooser.getSelection();
    }


    // Methods implementors for ChangeListener interface:
    public final void stateChanged(ChangeEvent e)
    {
        // Every listener gets one shared event whose source is this frame; the chooser's own event
        // is not passed on.
        final ChangeEvent event = new ChangeEvent(this);
        for (int i = 0; i < listeners.size(); i++)
        {
            ((ChangeListener) listeners.get(i)).
                stateChanged(event);
        }
    }

    final void setAlphaEnabled(boolean isAlphaEnabled)
    {
        colorChooser.setAlphaEnabled(isAlphaEnabled);
    }

    final boolean isPickerActive()
    {
        // The picker counts as active only while this frame is the active window.
        if (isActive())
        {
            return colorChooser.isPickerActive();
        }
        return false;
    }

    final void setIcons(Image[] icons,
                        boolean info)
    {
        colorChooser.setIcons(icons,
                              info);
    }

    final void clearState()
    {
        colorChooser.clearState();
    }

    @Override
    public final void dispose()
    {
        // The chooser's state is cleared and the chooser is released before the frame itself is
        // disposed.
        clearState();
        colorChooser.release();
        super.dispose();
    }

}
