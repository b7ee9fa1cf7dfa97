package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/** Functions for colours, their manipulation and image-to-colour tests */
final class Cols {
	/** Utility class */
	private Cols() {
		// No code
	}

	/**
	 * Takes an ARGB value and if it is closer to black, returns white, or if closer to white, returns black, keeping the alpha.
	 * 
	 * @param rgb
	 *            an ARGB 8-bit per-channel value
	 */
	static int chooseContrastRgb(final int rgb) {
		// Add the RGB together, and if greater than 382, make black:
		if ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF) > 382) {
			// 382 is just under half of 765, the largest R+G+B, so a sum of 383 or more counts as
			// light.
			return rgb & 0xFF000000;
		} else {
			// Otherwise return white:
			return rgb & 0xFF000000 | 0x00FFFFFF;
		}
	}

	/**
	 * Adds the passed amount to each RGB channel of the colour.
	 * <p>
	 * Light colours (black contrast) get the lower amount, dark colours (white contrast) the higher one.
	 * 
	 * @param c
	 *            the colour to change brightness of
	 * @param lower
	 *            the amount added to a light colour
	 * @param higher
	 *            the amount added to a dark colour
	 */
	static Color adjustBrightness(final Color c, final int lower, final int higher) {
		final int colourRgb = c.getRGB();
		// Choose either black or white as contrast color depending on whether it is closer to white or black:
		final int mod;
		// The blue byte of the contrast result is 0xFF only when white was chosen, which means the
		// colour is dark.
		if ((chooseContrastRgb(colourRgb) & 0xFF) == 0xFF) {
			mod = higher;
		} else {
			mod = lower;
		}
		// The channel sums are clamped to 0..255, so a result above 255 or below 0 does not carry
		// into the next byte or into the alpha. For example, red 250 plus 10 gives 255.
		return new Color(colourRgb & 0xFF000000 | Math.max(0, Math.min(0xFF, (colourRgb >> 16 & 0xFF) + mod)) << 16 | Math.max(0, Math.min(0xFF, (colourRgb >> 8 & 0xFF) + mod)) << 8 | Math.max(0, Math.min(0xFF, (colourRgb & 0xFF) + mod)));
	}

	/**
	 * Shifts each channel of the paint's colour (or the top-left pixel of a texture) by 128
	 */
	static Color shiftColour(final Paint paint) {
		final int r, g, b;
		if (paint instanceof TexturePaint) {
			final TexturePaint texturePaint = (TexturePaint) paint;
			final int colourRgb = texturePaint.getImage().getRGB(0, 0);
			r = colourRgb >> 16 & 0xFF;
			g = colourRgb >> 8 & 0xFF;
			b = colourRgb & 0xFF;
		} else { // Color object:
			final Color c = (Color) paint;
			r = c.getRed();
			g = c.getGreen();
			b = c.getBlue();
		}
		// With % 255, a channel of 127 becomes 0 instead of 255. For example, 200 becomes 73.
		return new Color((r + 128) % 255, (g + 128) % 255, (b + 128) % 255);
	}

	/**
	 * @return 0 if every pixel is black or white, 1 for any other greyscale image, or 2 if any pixel isn't grey
	 */
	static int classifyImage(final BufferedImage im) {
		int imgType = 0;
		int colour;
		final int mX = im.getWidth() - 1;
		final int mY = im.getHeight() - 1;

		// Any non-grey pixel returns 2 straight away, while a grey that is not 0 or 255 only marks
		// 1 and the scan goes on. An image with no pixels returns 0.
		for (int x = mX; x >= 0; x--) {
			for (int y = mY; y >= 0; y--) {
				colour = im.getRGB(x, y);
				final int red = (colour >> 16 & 0xFF);
				if ((red != (colour >> 8 & 0xFF)) || (red != (colour & 0xFF))) {
					// Leave method early (full colour image)
					return 2;
				} else if (imgType == 0 && red != 0 && red != 255) {
					imgType = 1;
				}
			}
		}
		return imgType;
	}

	/**
	 * Returns true if this ARGB pixel is grey (R==G==B).
	 */
	static boolean isGray(final int pixel) {
		final int r = pixel >> 16 & 0xFF;
		if (r == (pixel & 0xFF) && r == (pixel >> 8 & 0xFF)) {
			return true;
		}
		return false;
	}

	/**
	 * Given an ARGB colour this will set the alpha to 255 (fully opaque) and return it.
	 * 
	 * @param originalPixel
	 *            an ARGB colour value
	 * @return the passed ARGB colour with full alpha
	 */
	static int withOpaqueAlpha(final int originalPixel) {
		// Setting the alpha byte to 0xFF leaves the RGB bits unchanged.
		return 0xFF000000 | originalPixel;
	}

	/**
	 * Replaces the alpha byte in 'destPixel' with that from 'sourcePixel' and returns the new ARGB pixel.
	 */
	static int withAlphaFrom(final int destPixel, final int sourcePixel) {
		return (sourcePixel >> 24 & 0xFF) << 24 | destPixel & 0x00FFFFFF;
	}

	/**
	 * Scales the alpha of this pixel by the amount passed.
	 */
	static int scaleAlpha(final int pixel, final float scale) {
		final int originalAlpha = (pixel >> 24) & 0xFF;
		// A scale above 1 can push the alpha past 255, and the extra bits are lost after the
		// shift.
		final int newAlpha = Math.round(originalAlpha * scale);
		return newAlpha << 24 | pixel & 0x00FFFFFF;
	}

	/** Pass in two pixels and true is returned if they aren't the same RGB value */
	static boolean differsInRgb(final int srcPixel, final int newPixel) {
		if ((srcPixel & 0xFFFFFF) != (newPixel & 0xFFFFFF)) {
			return true;
		}
		return false;
	}

	/**
	 * Blends the second pixel over the first by the second pixel's alpha, keeping the first pixel's alpha.
	 */
	static int blendOver(final int pixel, final int srcPixel) {
		final int newPixel;
		final int srcA;
		// Alpha 0 keeps the first pixel and alpha 255 replaces it whole, including its alpha; only
		// partial alphas are blended.
		if ((srcA = srcPixel >> 24 & 0xFF) <= 0) {
			newPixel = pixel; // Fully transparent
		} else if (srcA >= 0xFF) {
			newPixel = srcPixel; // Fully opaque
		} else {
			final float blendAmount = srcA / 255.0f;
			final int srcRed = srcPixel >> 16 & 0xFF;
			final int srcGreen = srcPixel >> 8 & 0xFF;
			final int srcBlue = srcPixel & 0xFF;
			final float deltaRed = blendAmount * srcRed;
			final float deltaGreen = blendAmount * srcGreen;
			final float deltaBlue = blendAmount * srcBlue;
			final float negBlendAmount = 1 - blendAmount;
			newPixel = pixel & 0xFF000000 | (int) ((pixel >> 16 & 0xFF) * negBlendAmount + deltaRed) << 16 | (int) ((pixel >> 8 & 0xFF) * negBlendAmount + deltaGreen) << 8
					| (int) ((pixel & 0xFF) * negBlendAmount + deltaBlue);
		}
		return newPixel;
	}

	/**
	 * Returns the [min, max] range of each of the red, green and blue channels of the pixel, widened by the tolerance and clamped to 0-255.
	 */
	static int[][] getRgbRanges(final int argbPixel, final int tolerance) {
		final int r = argbPixel >> 16 & 0xFF;
		final int g = argbPixel >> 8 & 0xFF;
		final int b = argbPixel & 0xFF;

		int tmpR;
		if ((tmpR = r - tolerance) < 0) {
			tmpR = 0;
		}
		int maxR;
		if ((maxR = r + tolerance) > 0xFF) {
			maxR = 0xFF;
		}

		int tmpG;
		if ((tmpG = g - tolerance) < 0) {
			tmpG = 0;
		}
		int maxG;
		if ((maxG = g + tolerance) > 0xFF) {
			maxG = 0xFF;
		}

		int tmpB;
		if ((tmpB = b - tolerance) < 0) {
			tmpB = 0;
		}
		int maxB;
		if ((maxB = b + tolerance) > 0xFF) {
			maxB = 0xFF;
		}

		return new int[][] {
				{ tmpR, maxR }, { tmpG, maxG }, { tmpB, maxB }
		};
	}

	static float[] getBrightnessRange(final int pixel, final int tolerance) {
		final float brightness = ImUtils.brightness(pixel);
		final float diff = tolerance / 255.0f;
		float tmpBr = brightness - diff;
		float maxBr = brightness + diff;
		if (tmpBr < 0.0f) {
			tmpBr = 0.0f;
		}
		if (maxBr > 1.0f) {
			maxBr = 1.0f;
		}
		return new float[] { tmpBr, maxBr };
	}

	static float[] getLightnessRange(final int pixel, final int tol) {
		final float lightness = ImUtils.lightness(pixel);
		final float diff = tol / 255.0f;
		float tmpBr = lightness - diff;
		float maxBr = lightness + diff;
		if (tmpBr < 0.0f) {
			tmpBr = 0.0f;
		}
		if (maxBr > 1.0f) {
			maxBr = 1.0f;
		}
		return new float[] { tmpBr, maxBr };
	}

	static float[] getSaturationRange(final int pixel, final int tol) {
		final float saturation = ImUtils.saturation(pixel);
		final float diff = tol / 255.0f;
		float tmpBr = saturation - diff;
		float maxBr = saturation + diff;
		if (tmpBr < 0.0f) {
			tmpBr = 0.0f;
		}
		if (maxBr > 1.0f) {
			maxBr = 1.0f;
		}
		return new float[] { tmpBr, maxBr };
	}

	/** Returns the hue range shifted down by one, as is, and shifted up by one, so hues that wrap around can be matched */
	static float[][] getHueRanges(final int pixel, final float tolerance) {
		final float hue = ImUtils.hue(pixel);
		// The tolerance is scaled by 255 like the other ranges, so the hue is taken to lie in
		// 0..1; the ranges shifted by one let a hue near 0 match one near 1.
		final float diff = tolerance / 255.0f;
		final float lowerHue = hue - diff;
		final float upperHue = hue + diff;
		final float lowerHueLow = lowerHue - 1;
		final float upperHueDown = upperHue - 1;
		final float lowerHueHigh = lowerHue + 1;
		final float higherHueUp = upperHue + 1;
		return new float[][] { { lowerHueLow, upperHueDown }, { lowerHue, upperHue }, { lowerHueHigh, higherHueUp } };
	}

	/**
	 * Composites the source pixel over the destination pixel by the source's alpha, also combining both alphas.
	 */
	static int compositeOver(final int destPixel, final int srcPixel) {
		final int srcRed = srcPixel >> 16 & 0xFF;
		final int srcGreen = srcPixel >> 8 & 0xFF;
		final int srcBlue = srcPixel & 0xFF;
		final float srcAlpha = (srcPixel >> 24 & 0xFF) / 255.0f;
		final float negSrcAlpha = 1.0f - srcAlpha;
		final float deltaRed = srcAlpha * srcRed;
		final float deltaGreen = srcAlpha * srcGreen;
		final float deltaBlue = srcAlpha * srcBlue;
		// The full and empty alpha cases return before the blend, so the division-based alpha
		// below only runs for partial alpha.
		if (srcAlpha >= 1.0f) {
			return srcPixel;
		}
		if (srcAlpha <= 0.0f) {
			return destPixel;
		}
		final float destTransparency = 1.0f - (destPixel >> 24 & 0xFF) / 255.0f;
		// The alpha rule gives 1 minus the product of the two transparencies. For example, a
		// destination alpha of 128 and a source alpha of 128 give 1 - 0.498 * 0.498, which is
		// about 0.75, or 191.
		final int newAlpha = Math.round(255.0f * (1.0f - destTransparency * negSrcAlpha));
		return newAlpha << 24 | (int) ((destPixel >> 16 & 0xFF) * negSrcAlpha + deltaRed) << 16 | (int) ((destPixel >> 8 & 0xFF) * negSrcAlpha + deltaGreen) << 8
				| (int) ((destPixel & 0xFF) * negSrcAlpha + deltaBlue);
	}

	/**
	 * Blends two ARGB colours channel by channel: a ratio of 1 gives the first colour, 0 the second.
	 */
	static int blendTwoColours(final int rgb1, final int rgb2, final float ratio) {
		int newColour = 0;
		// Shifts of 0, 8, 16 and 24 cover blue, green, red and alpha in turn.
		for (int j = 0; j <= 31; j += 8) {
			final int rV = (rgb2 >> j) & 0xFF;
			// For example, with a ratio of 0.25 and channels 200 (first) and 100 (second), the
			// result is (200-100)*0.25+100 = 125.
			newColour |= Math.round((((rgb1 >> j) & 0xFF) - rV) * ratio + rV) << j;
		}
		return newColour;
	}

	/**
	 * Updates the four channels of 'rgba' with a blend of itself and 'rgbb': an alpha of 1 keeps 'rgba', 0 gives 'rgbb'.
	 * 
	 * @see #blendTwoColours(int, int, float)
	 */
	static void blendChannels(final int[] rgba, final int[] rgbb, final float alpha) {
		for (int i = 3; i >= 0; i--) {
			rgba[i] = Math.round((rgba[i] - rgbb[i]) * alpha + rgbb[i]);
		}
	}

	static float screen(final float x, final float y) {
		// Inputs are in 0..1. For example, 0.5 and 0.5 give 0.75, so the result is never darker
		// than either input.
		return 1 - (1 - x) * (1 - y);
	}

}
