package djbo.hlpt;

/**
 * Called by Filt.fireReset to put a filter's controls back to their defaults.
 */
interface Filt$ResetFilterControlsListener {
   void reset();
}
