/*
 * Declares an empty class with no fields or methods.
 */
package djbo.hlpt;

class PolyAngRndCmboClosure
{
}
