/*
 * Runs one action at a time through the frame and shows a wait cursor while it runs. A caller
 * claims the busy flag under a lock, and callers arriving while it is set get false and a warning
 * instead of running. A timer sets the wait cursor only after a delay, so short actions leave the
 * cursor alone. The finally block cancels the timer, restores the saved cursor and clears the
 * flag.
 */
package djbo.hlpt;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs actions for the main frame, showing a wait cursor while busy
 * and ignoring actions started while another one is running.
 */
class ProgramBusyController {
    /**
     * Cursor put back when the running action ends. setSavedCursor may replace it mid-action, so
     * the new cursor appears once the action finishes.
     */
    private Cursor savedCursor = HFrm.defaultCursor;
    private HFrm frame;
    private boolean busy = false;
    private final Object lock = new Object();

    ProgramBusyController(HFrm frame) {
        this.frame = frame;
    }

    final boolean isBusy() {
        return busy;
    }

    final boolean runAction(ActionListener action, ActionEvent evt) {
        return runBusy(frame, action, evt, 500);
    }

    final boolean runBusy(final Window window, ActionListener action, ActionEvent evt, int waitTime) {
        // Runs the given action and sets the program to busy.

        boolean isThereLock = false;
        if (! busy) {
            synchronized(lock) {
                // Checked again inside the lock so that two callers passing the first test cannot
                // both claim the flag.
                if (! busy) {
                    isThereLock = true;
                    busy = true;
                }
            }
        } else {
            System.err.println("Warning: action ignored because program busy");
        }
        if (isThereLock) {
            savedCursor = window.getCursor();
            Timer timer = null;
            TimerTask timerTask = null;
            // No timer when the window already shows the wait cursor, since the task would change
            // nothing.
            if (savedCursor.getType() != HFrm.waitCursor.getType()) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        window.setCursor(HFrm.waitCursor);	
                    }
                };
                timer = new Timer();
            }

            try {
                if (timer != null) {
                    // With the 500 ms used by runAction, an action finishing sooner never shows
                    // the wait cursor, because cancel drops the pending task.
                    timer.schedule(timerTask, waitTime);
                }
                if (action != null) {
                    frame.invokeAction(action, evt);
                }
            } finally {
                if (timer != null) {
                    timer.cancel();
                }
                window.setCursor(savedCursor);
                busy = false;
            }
        }
        return isThereLock;
    }

    final void setSavedCursor(Cursor cursor) {
        savedCursor = cursor;
        if (! busy) {
            frame.setCursor(savedCursor);
        }
    }
}
