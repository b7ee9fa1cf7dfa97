package djbo.hlpt;

import com.jhlabs.image.Colormap;
import com.jhlabs.image.ImageMath;
import com.jhlabs.image.WholeImageFilter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Grayscale shape filter: computes a chamfer distance for every mask pixel to the
 * nearest background pixel or image border in a forward and a backward pass, then
 * maps the normalised distances through a colormap.
 */
final class SFFastGray extends WholeImageFilter {
	/**
	 * Multiplies each distance before it is divided by the maximum; above 1, more pixels reach the
	 * clamp at 1.
	 */
	private float scale = 1;

	private Colormap colormap = new LinWithStartAndEndCM(Color.black.getRGB(), Color.white.getRGB());

	public SFFastGray() {
	}

	/**
	 * Set the colormap to use.
	 *
	 * @param colormap the colormap
	 */
	public final void setColormap(Colormap colormap) {
		this.colormap = colormap;
	}

	@Override
	protected final int[] filterPixels(final int width, final int height, final int[] inPixels, @SuppressWarnings("UnusedParameters") final Rectangle transformedSpace) {
		// This holds the working distances, while inPixels is reused for the output.
		final int[] distances = new int[width * height];
		scaleLuminance(inPixels, distances, width, height);
		// maxDistance rewrites distances in place and is evaluated before applyColormap reads
		// it.
		applyColormap(distances, inPixels, width, height, maxDistance(distances, width, height));
		return inPixels;
	}

	/**
	 * Chamfer weights are 41 per orthogonal step, 57 per diagonal step and 91 per knight move,
	 * close to 41, 41·√2 and 41·√5. Each pass overwrites a nonzero pixel with the smallest
	 * neighbour value plus its weight, and zero pixels stay as seeds. The result is the largest
	 * value written in the backward pass.
	 */
	private int maxDistance(final int[] inPixels, final int width, final int height) {
		// A pixel with x up to width - 3 still has x + 2 in range.
		final int maxxsafepos = width - 3;
		final int maxysafepos = height - 3;
		int max = 0;
		//Forward pass
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int idx = x + y * width;
				if (inPixels[idx] > 0) {
					int currprev;
					//Inner pixels have all neighbours in range, so they skip the border checks
					if (x < 2 || x > maxxsafepos || y < 2 || y > maxysafepos)
						currprev = minNeighbourEdge(x, y, inPixels, width, idx, maxxsafepos, maxysafepos);
					else
						currprev = minNeighbourInner(inPixels, width, idx);
					if (currprev > max)
						max = currprev;
				}
			}
		}
		//Backward pass
		max = 0;
		for (int y = height - 1; y >= 0; y--) {
			for (int x = width - 1; x >= 0; x--) {
				final int idx = x + y * width;
				if (inPixels[idx] > 0) {
					int currprev;
					//Inner pixels have all neighbours in range, so they skip the border checks
					if (x < 2 || x > maxxsafepos || y < 2 || y > maxysafepos)
						currprev = minNeighbourEdge(x, y, inPixels, width, idx, maxxsafepos, maxysafepos);
					else
						currprev = minNeighbourInner(inPixels, width, idx);
					if (currprev > max)
						max = currprev;
				}
			}
		}
		return max;
	}

	private static void scaleLuminance(
			final int[] inPixels, final int[] distances, final int width, final int height) {
		for (int y = 0; y < height; y++) {
			int idx1 = y * width;
			for (int x = 0; x < width; x++) {
				final int idx = x + idx1;
				// Only the lowest byte is read. Mask value 255 becomes 255 × 41 = 10455, a start
				// value above any distance shorter than 255 orthogonal steps, and 0 stays 0 to
				// seed the transform.
				distances[idx] = (inPixels[idx] & 0xff) * 41;
			}
		}
	}

	private void applyColormap(
			final int[] distances, final int[] returnpixels, final int width, final int height, int maxdistance) {
		//Safe against div-zero
		if (maxdistance == 0)
			maxdistance = 1;
		final float[] curved = new float[width * height];
		float maxl = 0;
		//Now rescale to max value obtained
		for (int y = 0; y < height; y++) {
			int idx1 = y * width;
			for (int x = 0; x < width; x++) {
				final int idx = x + idx1;
				final int gray = distances[idx];
				if (gray != 0) {
					// With distance 82, maximum 164 and scale 1, this gives 0.5 before the curve.
					final float lum = ImageMath.clamp(scale * gray / maxdistance, 0, 1);
					final float l = ImageMath.circleUp(lum);
					curved[idx] = l;
					if (l > maxl)
						maxl = l;
				}
			}
		}
		//Check for no colour change
		if (maxl <= 0) {
			// When there is no mask pixel, or none above zero, the whole output is opaque black.
			Arrays.fill(returnpixels, 0xff000000);
			return;
		}
		// Dividing by the brightest curved value maps the largest one to 1 in the colormap.
		final float rescale = 1f / maxl;
		for (int y = 0; y < height; y++) {
			int idx1 = y * width;
			for (int x = 0; x < width; x++) {
				final int idx = x + idx1;
				final float val1 = curved[idx];
				int col = 0;
				// Background pixels keep col 0 and come out opaque black.
				if (val1 > 0)
					col = colormap.getColor(val1 * rescale);
				returnpixels[idx] = 0xff000000 | (col << 16) | (col << 8) | col;
			}
		}
	}

	private static int minNeighbourEdge(
			final int x, final int y, final int[] inPixels, final int width, final int idx, final int maxxsafepos, final int maxysafepos) {
		// These are row bases from two rows above to two rows below, each shifted by -2 so that
		// offsets +0 to +4 address x-2 to x+2.
		final int uprows = idx - width - width - 2;
		final int midupsafe = uprows + width;
		final int midrow = midupsafe + width;
		final int midrowsafe = midrow + width;
		final int dnrowsafe = midrowsafe + width;
		int currprev;
		//Pixels on the outermost border get the base distance
		if (y == 0 || x == 0 || y == maxysafepos + 2 || x == maxxsafepos + 2) {
			currprev = 41;
		}
		else {
			currprev = inPixels[midupsafe + 2] + 41;//top
			final int left = inPixels[midrow + 1] + 41;//left
			if (left < currprev)
				currprev = left;
			final int right = inPixels[midrow + 3] + 41;//right
			if (right < currprev)
				currprev = right;
			final int bottom = inPixels[midrowsafe + 2] + 41;//bottom
			if (bottom < currprev)
				currprev = bottom;
			int nbsq = inPixels[midupsafe + 1] + 57;//LU
			if (nbsq < currprev)
				currprev = nbsq;
			nbsq = inPixels[midupsafe + 3] + 57;//RU
			if (nbsq < currprev)
				currprev = nbsq;
			nbsq = inPixels[midrowsafe + 1] + 57;//LD
			if (nbsq < currprev)
				currprev = nbsq;
			nbsq = inPixels[midrowsafe + 3] + 57;//RD
			if (nbsq < currprev)
				currprev = nbsq;
			//Knight-move neighbours are only in range away from the second border ring
			if (y != 1 && x != 1 && y != maxysafepos + 1 && x != maxxsafepos + 1) {
				int diag2val = inPixels[uprows + 1] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
				diag2val = inPixels[uprows + 3] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
				diag2val = inPixels[midupsafe + 4] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
				diag2val = inPixels[midrowsafe + 4] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
				diag2val = inPixels[dnrowsafe + 3] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
				diag2val = inPixels[dnrowsafe + 1] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
				diag2val = inPixels[midrowsafe] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
				diag2val = inPixels[midupsafe] + 91;
				if (diag2val < currprev)
					currprev = diag2val;
			}
		}
		// The value is written back at once so that later pixels in the same pass build on it.
		inPixels[idx] = currprev;
		return currprev;
	}

	/**
	 * The caller ensures 2 ≤ x ≤ width-3 and 2 ≤ y ≤ height-3, so all 16 neighbours are in range.
	 */
	private static int minNeighbourInner(final int[] inPixels, final int width, final int idx) {
		final int uprows = idx - width - width - 2;
		final int midupsafe = uprows + width;
		final int midrow = midupsafe + width;
		final int midrowsafe = midrow + width;
		final int dnrowsafe = midrowsafe + width;
		int currprev = inPixels[midupsafe + 2] + 41;//top
		final int left = inPixels[midrow + 1] + 41;//left
		if (left < currprev)
			currprev = left;
		final int right = inPixels[midrow + 3] + 41;//right
		if (right < currprev)
			currprev = right;
		final int bottom = inPixels[midrowsafe + 2] + 41;//bottom
		if (bottom < currprev)
			currprev = bottom;
		int nbsq = inPixels[midupsafe + 1] + 57;//LU
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[midupsafe + 3] + 57;//RU
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[midrowsafe + 1] + 57;//LD
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[midrowsafe + 3] + 57;//RD
		if (nbsq < currprev)
			currprev = nbsq;
		//Knight-move neighbours
		final int diag2val = inPixels[uprows + 1] + 91;
		if (diag2val < currprev)
			currprev = diag2val;
		nbsq = inPixels[uprows + 3] + 91;
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[midupsafe + 4] + 91;
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[midrowsafe + 4] + 91;
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[dnrowsafe + 3] + 91;
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[dnrowsafe + 1] + 91;
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[midrowsafe] + 91;
		if (nbsq < currprev)
			currprev = nbsq;
		nbsq = inPixels[midupsafe] + 91;
		if (nbsq < currprev)
			currprev = nbsq;
		inPixels[idx] = currprev;
		return currprev;
	}

	@Override
	public final BufferedImage filter(final BufferedImage src, BufferedImage dst) {
		if (dst != null) {
			// Only single-component destinations are accepted, and a null one becomes an 8-bit
			// gray image of the source size.
			if (dst.getColorModel().getNumColorComponents() > 1)
				throw new IllegalArgumentException("Destination expected to be gray only");
		}
		else {
			final int width = src.getWidth();
			final int height = src.getHeight();
			dst = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}
		// Translucent sources go through toBinaryMask and all others through whiteMask, and the
		// result is used as the mask.
		final BufferedImage working = src.getTransparency() == BufferedImage.TRANSLUCENT ? ImUtils.toBinaryMask(src) : ImUtils.whiteMask(src);
		return super.filter(working, dst);
	}
}
