/*
 * Declares a package-private interface that has no members.
 */
package djbo.hlpt;

interface IcnNms {
    
}
