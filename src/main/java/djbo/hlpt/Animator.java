package djbo.hlpt;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Low priority daemon thread that periodically refreshes the canvas while any
 * of the canvas's animatables is animating.
 */
final class Animator extends Thread {
	private boolean running;
	private boolean waitIfNoAnimatable;
	private ImCanv canvas;

	Animator(final boolean waitIfNoAnimatable, final ImCanv canvas) {
		this.canvas = canvas;
		this.setPriority(Thread.MIN_PRIORITY);
		// Daemon, so this thread never keeps the VM from exiting.
		this.setDaemon(true);
		this.waitIfNoAnimatable = waitIfNoAnimatable;
		start();
	}

	final void setIdleMode(final boolean b) {
		waitIfNoAnimatable = b;
		wakeUp();
	}

	private boolean sleeping;

	/**
	 * Make sure the Animator wakes up if needed.
	 */
	final void wakeUp() {
		// When idle mode is off, the thread is not woken here; setIdleMode sets the flag first,
		// then calls this.
		if (waitIfNoAnimatable && sleeping) {
			this.interrupt();
		}
	}

	final void stopAnimator() {
		// running is cleared before the interrupt so the loop ends once the sleep is broken.
		running = false;
		if (this.isAlive()) {
			this.interrupt(); // cause thread to stop sleeping
		}
	}

	/**
	 * Every 200 ms refreshes the canvas if one of its animatables is animating.
	 * Sleeps until interrupted when disabled or when there is nothing to
	 * animate.
	 */
	@Override
	public final void run() {
		running = true;
		while (running && Thread.currentThread() == this) {
			try {
				Thread.sleep(200);

				List lst = canvas.getAnimatables();

				// With nothing to animate or idle mode off, sleeps until interrupted; the
				// interrupt lands in the catch and the loop starts over.
				if (!waitIfNoAnimatable || lst.isEmpty()) {
					sleeping = true;
					lst = null;
					Thread.sleep(Long.MAX_VALUE);
				}

				if (!canvas.frame.busyController.isBusy()) {
					boolean shouldRepaint = false;

					for (Iterator itr = lst.iterator(); itr.hasNext();) {
						final WeakReference ref = (WeakReference) itr.next();
						final Animatable a = (Animatable) ref.get();

						// Entries whose Animatable has been collected return null and are skipped.
						if (a != null && a.isAnimating()) {
							shouldRepaint = true;
						}
					}
					if (shouldRepaint) {
						canvas.refreshAnimation();
					}
				}
			} catch (final Exception Ex) {
				// Interrupts arrive here, ending either sleep and clearing sleeping.
				sleeping = false;
			}
		}
	}
}
