package djbo.hlpt;

/**
 * Thrown when an image is expected to be black and white but is not.
 */

final class NotBlackAndWhiteEx extends Exception {
    /** Standard constructor. */
    public NotBlackAndWhiteEx() {}

    /**
     * Construct an exception with a message.
     * @param s Message
     */
    public NotBlackAndWhiteEx (final String s) { super (s); }
}
