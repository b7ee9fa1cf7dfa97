package djbo.hlpt;

/**
 * Thrown when an action is aborted.
 */
final class AbortActionException extends Exception {

	/**
	 * Has no message or cause; its type alone signals the abort.
	 */
	public AbortActionException() {
	}
}
