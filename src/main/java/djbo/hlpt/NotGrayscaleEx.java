package djbo.hlpt;

/**
 * Thrown when an image is expected to be grayscale but is not.
 */
final class NotGrayscaleEx extends Exception {
    /** Standard constructor. */
    public NotGrayscaleEx() {}

    /** Construct an exception with a message. */
    public NotGrayscaleEx (final String s) { super (s); }
}
