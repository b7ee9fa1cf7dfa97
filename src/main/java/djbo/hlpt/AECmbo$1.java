/*
 * Declares an empty package-private class with no members or behavior.
 */
package djbo.hlpt;

class AECmbo$1 {}
