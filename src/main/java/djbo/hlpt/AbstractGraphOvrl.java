package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Partial implementation of a GraphOvrl.
 */
abstract class AbstractGraphOvrl implements GraphOvrl {

	protected final HFrm frame;
	protected final ImCanv canvas;
	private String name;
	private boolean enabled = true;

	public abstract void paint(final BufferedImage img, final Graphics2D g);

	public abstract void paintWithOffset(final BufferedImage img,
			final Graphics2D g, final int x, final int y);

	public abstract boolean isInteractive();

	/**
	 * A disabled overlay is not shown.
	 */
	public boolean isVisible() {
		return enabled;
	}

	public boolean isOpaque() {
		return false;
	}

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final void setEnabled(final boolean val) {
		enabled = val;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Remove all elements from list having specified name.
	 */
	static final void removeByName(final List list, final String name) {
		// A null list or name does nothing; null elements are skipped.
		if ((list != null) && (name != null)) {
			// Matches are collected first and removed afterwards, so the list is not modified
			// while it is being iterated.
			final List delList = new LinkedList();
			for (Iterator itr = list.iterator(); itr.hasNext();) {
				final GraphOvrl ovrl = (GraphOvrl) itr.next();
				if ((ovrl != null) && name.equals(ovrl.getName())) {
					delList.add(ovrl);
				}
			}
			list.removeAll(delList);
		}
	}

	/**
	 * Does nothing by default; subclasses that paint scaled override it.
	 */
	public void paintScaled(Graphics2D g, float zoom, Rectangle realImageRect,
			Rectangle scaledImageRect, Rectangle paintRect) {
	}

	public abstract void paintOverlayImage(Graphics2D g, BufferedImage image);

	public boolean isAnimating() {
		return false;
	}

	/**
	 * Moves an animation on by one step; returns true if it did.
	 */
	public boolean advanceAnimation() {
		return false;
	}

	/**
	 * An active overlay is enabled, so it is shown, and it is registered with the canvas, whose
	 * Animator repaints it while it animates.
	 */
	public void setActive(final boolean active) {
		setEnabled(active);
		setAnimating(active);
	}

	public boolean isActive() {
		return isEnabled();
	}

	/**
	 * Registers this overlay with the canvas as one that animates, or removes it.
	 */
	final void setAnimating(final boolean animating) {
		if (animating) {
			canvas.addAnimatable(this);
		} else {
			canvas.removeAnimatable(this);
		}
	}

	/**
	 * Wakes the canvas animator if requested, so that an animated GraphOvrl
	 * gets repainted on screen.
	 * 
	 * @param wakeAnimator
	 *            true to wake the Animator.
	 */
	public void refreshCanvas(boolean wakeAnimator) {
		if (wakeAnimator) {
			// wakeUp only interrupts the Animator while it is idle waiting, so this call is cheap
			// otherwise.
			canvas.animator.wakeUp();
		}
	}

	/**
	 * @param canvas
	 *            the image canvas that created this GraphOvrl.
	 */
	public AbstractGraphOvrl(ImCanv canvas) {
		// canvas must be non-null because the frame is taken from it.
		this.canvas = canvas;
		this.frame = canvas.frame;
		this.enabled = true;
	}
}
