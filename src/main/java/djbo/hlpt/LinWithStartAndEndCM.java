/*
 * Maps a value to startColor at or below startThreshold, to endColor at or above endThreshold, and
 * to a linear mix of the two in between.
 */
package djbo.hlpt;

import com.jhlabs.image.Colormap;
import com.jhlabs.image.ImageMath;

final class LinWithStartAndEndCM implements Colormap {
	private int startColor;
	private int endColor;
	private float endThreshold = 1;
	private float startThreshold = 0;
	private float range = 1;

	public LinWithStartAndEndCM() {
		this(0xff000000, 0xffffffff);
	}

	public LinWithStartAndEndCM(int startColor, int endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
	}

	/**
	 * Offsets count down from 1. setEndOffset(0.2) puts endThreshold at 0.8, and with
	 * startThreshold 0 the range is 0.8, so getColor(0.4) mixes halfway.
	 */
	public final void setEndOffset(float offset) {
		this.endThreshold = 1 - offset;
		this.range = this.endThreshold - this.startThreshold;
	}

	public final void setStartOffset(float offset) {
		this.startThreshold = 1 - offset;
		this.range = this.endThreshold - this.startThreshold;
	}

	/**
	 * When startThreshold is not below endThreshold, every value is caught by one of the first two
	 * checks, so division by a zero or negative range is never reached.
	 */
	public final int getColor(float value) {
		if (value >= this.endThreshold)
			return this.endColor;
		if (value <= this.startThreshold) {
			return this.startColor;
		}
		value = (value - this.startThreshold) / this.range;
		value = ImageMath.clamp(value, 0, 1);
		return ImageMath.mixColors(value, this.startColor, this.endColor);
	}
}
