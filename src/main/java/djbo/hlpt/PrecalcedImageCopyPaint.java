/*
 * Declares an empty final class with no fields or methods.
 */
package djbo.hlpt;

final class PrecalcedImageCopyPaint
{
}
