package djbo.hlpt;

import com.jhlabs.image.WholeImageFilter;

import java.awt.Rectangle;

/**
 * Filter which looks at each pixel's 3x3 neighborhood. For each color channel it takes the
 * neighborhood value with the smallest sum of absolute differences to the other values. That value
 * replaces the pixel's channel only if it lies outside mean +/- sigma * standard deviation of the
 * neighborhood; otherwise the original channel value is kept. The filter may be applied in several
 * passes.
 */
final class AMF extends WholeImageFilter {
	private double sigma = 0.7; /* How much of standard deviation to tolerate in filter */
	private int passes = 1; /* number of times the filter is applied */

	final void setSigma(final double sigma) {
		this.sigma = sigma;
	}

	final void setPasses(final int passes) {
		this.passes = passes;
	}

	/**
	 * Computes the new pixel from the first numSamples entries of the given channel arrays,
	 * keeping the alpha of oldColor.
	 */
	private int computeSigmaPixel(final int reds[], final int greens[],
			final int blues[], int numSamples, final int oldColor) {
		// Each channel picks the sample with the smallest sum of absolute differences to all
		// samples; on ties the first one wins.
		int mode;
		int minRank_r = Integer.MAX_VALUE;
		int minRank_g = Integer.MAX_VALUE;
		int minRank_b = Integer.MAX_VALUE;
		int mode_r = 0; 
		int mode_g = 0; 
		int mode_b = 0; 
		double mean_r = 0.0D;
		double mean_g = 0.0D;
		double mean_b = 0.0D;
		double var_r = 0.0D;
		double var_g = 0.0D;
		double var_b = 0.0D;
		double stdDev_r = 0.0D;
		double stdDev_g = 0.0D;
		double stdDev_b = 0.0D;
		double diff_r = 0.0D;
		double diff_g = 0.0D;
		double diff_b = 0.0D;
		for (int i = 0; i < numSamples; ++i) {
			int rank_b = 0;
			int rank_g = 0;
			int rank_r = 0;
			for (int j = 0; j < numSamples; ++j) {
				rank_r += Math.abs(reds[i] - reds[j]);
				rank_g += Math.abs(greens[i] - greens[j]);
				rank_b += Math.abs(blues[i] - blues[j]);
			}
			if (rank_r < minRank_r) {
				minRank_r = rank_r;
				mode_r = reds[i];
			}
			if (rank_g < minRank_g) {
				minRank_g = rank_g;
				mode_g = greens[i];
			}
			if (rank_b < minRank_b) {
				minRank_b = rank_b;
				mode_b = blues[i];
			}
			mean_r += reds[i];
			mean_g += greens[i];
			mean_b += blues[i];
		}
		// numSamples is at least 1 because the centre pixel is always included; with one sample
		// stdDev is 0 and the old value is kept.
		mean_r /= (double) numSamples;
		mean_g /= (double) numSamples;
		mean_b /= (double) numSamples;
		for (int i = 0; i < numSamples; ++i) {
			var_r += (reds[i] - mean_r) * (reds[i] - mean_r);
			var_g += (greens[i] - mean_g) * (greens[i] - mean_g);
			var_b += (blues[i] - mean_b) * (blues[i] - mean_b);
		}
		stdDev_r = Math.sqrt(var_r / (double) numSamples);
		stdDev_g = Math.sqrt(var_g / (double) numSamples);
		stdDev_b = Math.sqrt(var_b / (double) numSamples);
		diff_r = stdDev_r * sigma;
		diff_g = stdDev_g * sigma;
		diff_b = stdDev_b * sigma;
		// Example: reds 10,20,90 give ranks 90,80,150, so mode 20; mean 40, stdDev about 35.6,
		// times 0.7 is about 24.9; 20 lies inside 15.1..64.9, so the old red is kept.
		if (!((mode_r > mean_r + diff_r)
				|| (mode_r < mean_r - diff_r))) {
			mode_r = (oldColor >> 16) & 0XFF;
		}
		if (!((mode_g > mean_g + diff_g)
				|| (mode_g < mean_g - diff_g))) {
			mode_g = (oldColor >> 8) & 0XFF;
		}
		if (!((mode_b > mean_b + diff_b)
				|| (mode_b < mean_b - diff_b))) {
			mode_b = oldColor & 0XFF;
		}
		// Alpha comes from oldColor unchanged; only red, green and blue may change.
		mode = (oldColor & ~0X00FFFFFF) | (mode_r << 16) | (mode_g << 8)
				| (mode_b);
		return mode;
	}

	/**
	 * Applies the filter the configured number of passes, alternating between two
	 * result buffers.
	 */
	@Override
	protected final int[] filterPixels(
			final int currentBufferWidth_xWidth,final int currentBufferHeight_yHeight,
			final int inPixels[], final Rectangle transformedSpace) {
		// redArray, greenArray and blueArray receive the red, green and blue channels of up to nine
		// neighbours.
		final int greenArray[] = new int[9];
		final int redArray[] = new int[9];
		final int blueArray[] = new int[9];

		int[] outPixels = null;
		int[] oldPixels = null;
		int[] sparePixels = null;
		int[] newPixels = inPixels;

		// Passes write to oldPixels, then sparePixels, then oldPixels again, each reading the
		// previous pass's output; inPixels is never written.
		for (int repeat = 0; repeat < passes; repeat++) {
			if (outPixels == oldPixels) { // true for 1st and 3rd, 5th... iteration
				if (oldPixels != null) {
					if (sparePixels == null) {
						sparePixels = new int[currentBufferWidth_xWidth
								* currentBufferHeight_yHeight];
					}
					outPixels = sparePixels;
				} else {
					oldPixels = new int[currentBufferWidth_xWidth
							* currentBufferHeight_yHeight];
					outPixels = oldPixels;
				}
			} else {
				outPixels = oldPixels;
			}
			int currReadIndx = 0;
			for (int y = 0; y < currentBufferHeight_yHeight; y++) {
				for (int x = 0; x < currentBufferWidth_xWidth; x++) {
					int numSurroundPixels = 0; 
					// Neighbours outside the image are skipped, so corners use 4 samples and edges
					// 6.
					for (int yOffset = -1; yOffset <= 1; yOffset++) {
						int surroundingReadIndxRow = y + yOffset;
						if ((0 <= surroundingReadIndxRow)
								&& (surroundingReadIndxRow < currentBufferHeight_yHeight)) {
							int surRdIndx = surroundingReadIndxRow * currentBufferWidth_xWidth;
							for (int xOffset = -1; xOffset <= 1; xOffset++) {
								int surroundingReadIndxCol = x + xOffset;
								if (0 <= surroundingReadIndxCol
										&& surroundingReadIndxCol < currentBufferWidth_xWidth) {
									int argbInt = newPixels[surRdIndx +surroundingReadIndxCol];
									redArray[numSurroundPixels] = argbInt >> 16 & 0xff;
									greenArray[numSurroundPixels] = argbInt >> 8 & 0xff;
									blueArray[numSurroundPixels] = argbInt & 0xff;
									++numSurroundPixels;
								}
							}
						}
					}
					outPixels[currReadIndx] = computeSigmaPixel(redArray,
							greenArray, blueArray, numSurroundPixels, newPixels[currReadIndx]);
					++currReadIndx;

				}
			}
			newPixels = outPixels;
		} // for passes
		if (oldPixels == null) {
			return newPixels; // No passes were made, inPixels
		}
		return outPixels;
	}
}
