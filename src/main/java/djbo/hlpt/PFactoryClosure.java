/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package djbo.hlpt;

class PFactoryClosure {}
