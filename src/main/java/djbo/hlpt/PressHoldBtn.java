package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Utility class that creates an auto-repeat action for push buttons.
 * 
 * While the button is pressed, a thread repeatedly sends an action to the listener, sleeping between repeats. The 
 * loop stops when the mouse exits the button, is released or a click is received; an optional end command is then
 * sent once.
 */

final class PressHoldBtn
    extends MouseAdapter
{

    // Button associated with the mouse events.
    private final AbstractButton button;
    // Listener to receive the action as event.
    private final ActionListener listener;
    // The action command for the action that the listener receives.
    private final String actionCommand;
    // Action command sent once when repeating stops; may be null.
    private final String endCommand;

    // Starting and final delay between repeats, in ms.
    private final int startDelay;
    private final int endDelay;

    // Fraction of the current delay added to it on each handled repeat.
    private final double delayRatio;

    /**
     * When true, the repeat count is appended to each action command, e.g. "inc3" on the third
     * handled repeat.
     */
    private final boolean repeatWithCount;


    // Whether the repeat loop is running.
    boolean running = false;
    Thread repeater = null;
    // Current delay between repeats, in ms.
    double delay;


    /**
     * Create the "Press And Hold" behavior for the specified button.
     *
     * @param button the button to which the behavior is applied.
     * @param listener the listener notified on each repeat.
     * @param startCmd the action command sent on each repeat.
     * @param endCmd the action command sent once when repeating stops, or <TT>null</TT>.
     * @param minDelay the starting delay between repeats.
     * @param maxDelay the final delay between repeats.
     * @param stepRate divides the difference between both delays to give the delay change ratio.
     * @param repeatWithCount whether the repeat count is appended to the action command.
     */
    private PressHoldBtn(AbstractButton button,
                         ActionListener listener,
                         String startCmd,
                         String endCmd,
                         int minDelay,
                         int maxDelay,
                         int stepRate,
                         boolean repeatWithCount)
    {
        this.button = button;
        this.listener = listener;
        actionCommand = startCmd;
        endCommand = endCmd;

        startDelay = minDelay;
        endDelay = maxDelay;
        this.repeatWithCount = repeatWithCount;
        int delayDiff;
        // Equal delays give a ratio of 0, so the delay never changes and stepRate is never divided
        // into.
        if ((delayDiff = endDelay - startDelay) == 0)
        {
            delayRatio = delayDiff;
        }
        else
        {
            // The delay changes by this fraction of itself each handled repeat, so it grows or
            // shrinks geometrically toward endDelay; it may step past it once.
            delayRatio = (double) (delayDiff) / (stepRate * 1.0);
        }

        this.button.addMouseListener(this);
    }

    public PressHoldBtn(AbstractButton button,
                        ActionListener listener,
                        String actionCommand,
                        int delay,
                        int stepRate,
                        boolean repeatWithCount)
    {
        this(button,
             listener,
             actionCommand,
             null,
             delay,
             delay,
             stepRate,
             repeatWithCount);
    }


    // Implementors for MouseListener interface.

    @Override
    public final void mousePressed(MouseEvent e)
    {
        // A new thread is made on every press; a press while one still runs replaces the reference
        // without stopping the old loop.
        repeater = new Thread()
        {
            @Override
            public void run()
            {
                int count = 1;
                while (running)
                {
                    String actCmdStr = actionCommand;
                    if (repeatWithCount)
                    {
                        actCmdStr += count;
                    }
                    var ae = new HandledActionEvent(button,
                                                    actCmdStr);
                    // The listener runs on the repeater thread, not the event dispatch thread.
                    listener.actionPerformed(ae);
                    try
                    {
                        sleep((int) delay);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    // Only handled repeats change the delay and advance the count.
                    if (ae.wasHandled())
                    {
                        if ((endDelay > startDelay && delay < endDelay)
                            || (endDelay < startDelay && delay > endDelay))
                        {
                            double deltaDelay = delayRatio * delay;
                            delay += deltaDelay;
                        }
                        count++;
                    }
                }
            }
        };

        // running and delay are set before start, and the thread reads them without
        // synchronization.
        running = true;
        // Set starting delay:
        delay = startDelay;
        repeater.setDaemon(true);  // Does not keep the program alive.
        repeater.start();
    }

    @Override
    public final void mouseExited(MouseEvent e)
    {
        stopRepeat();
    }

    @Override
    public final void mouseClicked(MouseEvent e)
    {
        stopRepeat();
    }

    @Override
    public final void mouseReleased(MouseEvent e)
    {
        stopRepeat();
    }


    /**
     * The event sent on each repeat and at the end; a listener casts it to mark it handled.
     */
    static final class HandledActionEvent
        extends ActionEvent
    {
        private boolean handled;

        HandledActionEvent(Object source, String command)
        {
            super(source,
                  0,
                  command);
        }

        final void markHandled()
        {
            handled = true;
        }

        final boolean wasHandled()
        {
            return handled;
        }
    }


    private void stopRepeat()
    {
        if (running)
        {
            running = false;
            if (repeater.isAlive())
            {
                try
                {
                    // Joining waits for the current sleep and listener call to finish, blocking
                    // the calling thread up to one delay.
                    repeater.join();
                }
                catch (InterruptedException ie)
                {
                }
            }
            repeater = null;
            // The end command is sent only when a repeat was running, and after the thread has
            // stopped.
            if (endCommand != null)
            {
                ActionEvent endEvent = new HandledActionEvent(button,
                                                              endCommand);
                listener.actionPerformed(endEvent);
            }
        }
    }

}
