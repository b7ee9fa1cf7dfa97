/*
 * Holds a point as exact coordinates from integer positions divided by a factor, plus the floored
 * whole-pixel cell that contains it.
 */
package djbo.hlpt;

final class PixelCoord {
	
	final int pixelX;
	final int pixelY;
	final float exactX;
	final float exactY;
	
	private PixelCoord() {
		pixelX = Integer.MIN_VALUE;
		pixelY = Integer.MIN_VALUE;
		exactX = pixelX;
		exactY = pixelY;
	}
	
	/**
	 * For example x=7, y=-3, z=2 gives exact 3.5 and -1.5 and pixels 3 and -2, because floor
	 * rounds toward negative infinity.
	 */
	PixelCoord(int x, int y, float z) {
		exactX = x / z;
		exactY = y / z;
		pixelX = (int) Math.floor(exactX);
		pixelY = (int) Math.floor(exactY);
	}
	
	PixelCoord(PixelCoord other) {
		exactX = other.exactX;
		exactY = other.exactY;
		pixelX = other.pixelX;
		pixelY = other.pixelY;
	}
	
	static PixelCoord empty() {
		return new PixelCoord();
	}
	
}
