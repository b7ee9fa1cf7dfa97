package djbo.hlpt;

import java.awt.Dimension;

/**
 * Fields are final, but targetSize is a mutable Dimension kept as passed.
 */
class CropOrScaleDownInfo {

    final boolean cropEnabled;
    final boolean scaleEnabled;
    final boolean keepRatio;
    final Dimension targetSize;

    CropOrScaleDownInfo(final boolean cropEnabled, final boolean scaleEnabled, final boolean keepRatio,
            final Dimension targetSize) {
        this.cropEnabled = cropEnabled;
        this.scaleEnabled = scaleEnabled;
        this.keepRatio = keepRatio;
        this.targetSize = targetSize;
    }
}
