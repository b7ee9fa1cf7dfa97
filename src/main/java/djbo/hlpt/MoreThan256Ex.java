package djbo.hlpt;

/**
 * Thrown when an image has more than 256 colours and so cannot be given an 8-bit palette.
 */
final class MoreThan256Ex extends Exception {
    /** Construct an exception with a message. */
    public MoreThan256Ex (final String s) { super (s); }
}
