package djbo.hlpt;

/**
 * Interface implemented by a GraphOvrl or other pixel painter which may animate
 * from time to time.
 */
interface Animatable {
	/**
	 * Animator repaints the canvas while any registered Animatable returns true here.
	 */
	boolean isAnimating();

	/**
	 * Moves the animation on by one step; called by the canvas while isAnimating is true.
	 */
	boolean advanceAnimation();
}
