package djbo.hlpt;

import java.awt.Dimension;

/**
 * The answer to ImCanv.getCropOrScaleDownInfo: cancelled, crop to size, or scale down to size.
 * Fields are final, but size is a mutable Dimension kept as passed.
 */
class CropOrScaleDownInfo {

    final boolean cancelled;
    final boolean crop;
    final boolean scaleDown;
    final boolean keepRatio;
    final Dimension size;

    CropOrScaleDownInfo(final boolean cancelled, final boolean crop, final boolean scaleDown, final boolean keepRatio,
            final Dimension size) {
        this.cancelled = cancelled;
        this.crop = crop;
        this.scaleDown = scaleDown;
        this.keepRatio = keepRatio;
        this.size = size;
    }
}
