package djbo.hlpt;

class TrDialog$ChannelRangeData
{
  final int[] channels;
  final int minValue;
  final int maxValue;
  private final int defaultLeft;
  private final int defaultRight;
  
  
  /** Reads the stored gradient positions, bounded by the given range. */
  TrDialog$ChannelRangeData(final TrDialog tl, final String mode, 
                        final int[] grad, final int minV, final int maxV,
                        final int defLeft, final int defRight)
  {
    channels = grad;
    minValue = minV;
    maxValue = maxV;
    defaultLeft = defLeft;
    defaultRight = defRight;
    // The preference keys combine the mode with the first channel, so each mode and leading
    // channel keeps its own pair of positions; grad must hold at least one element.
    leftGradient = PFileManager.getIntInRange("chan_grad_left_"+mode+grad[0], defLeft, minValue, maxValue);
    rightGradient = PFileManager.getIntInRange("chan_grad_right_"+mode+grad[0], defRight, minValue, maxValue);
  }
  
  int leftGradient;
  
  int rightGradient;
  
  
  /** Resets the gradient positions to their defaults. */
  final void resetGradients()
  {
    // Restores the values given to the constructor, not the stored ones.
    leftGradient = defaultLeft;
    rightGradient = defaultRight;
  }
}
