package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Strip previewing which shades fall inside the tolerance around colour for the current channel
 * mode; matching columns are drawn highlighted.
 */
class PntCnTl$BleedExampleStrip extends JPanel {

	private final BufferedImage image;
	private final int width;
	private final int height;
	int colour = Color.black.getRGB();
	final PntCnTl owner;

	PntCnTl$BleedExampleStrip(PntCnTl owner, int width, int height) {
		super();
		this.owner = owner;
		this.width = width;
		this.height = height;
		this.setPreferredSize(new Dimension(this.width, this.height));
		image = ImUtils.createRgb(this.width, this.height);
	}
	
	/**
	 * Redraws the whole strip and repaints; call after colour, tolerance or mode changes. Alpha of
	 * colour is ignored.
	 */
	final void fill() {
		final int argb = colour;
		int cR = argb >> 16 & 0xFF;
		int cG = argb >> 8 & 0xFF;
		int cB = argb & 0xFF;
		
		int mode = owner.channelHelper.getMode();
		float[] hsb = new float[3];
		
		if (0 == mode) {
			// get rgb values
			int[][] ranges = Cols.getRgbRanges(argb, owner.tolerance);
			int minR = ranges[0][0];
			int maxR = ranges[0][1];
			int minG = ranges[1][0];
			int maxG = ranges[1][1];
			int minB = ranges[2][0];
			int maxB = ranges[2][1];

			// The colour sits at a column proportional to r+g+b. E.g. width 255 and pure red:
			// 255*255/765 = 85, so black to red over 85 columns, then red toward white.
			int blackWidth = Math.round(width * 1F / 765F * (cR + cG + cB));
			float incR = cR * 1F;
			float incG = cG * 1F;
			float incB = cB * 1F;
			// For black, blackWidth is 0: the division is skipped and the first ramp is empty.
			if (blackWidth > 0) {
				incR /= blackWidth;
				incG /= blackWidth;
				incB /= blackWidth;
			}
			float incR2 = (255F - cR) / (255F - blackWidth);
			float incG2 = (255F - cG) / (255F - blackWidth);
			float incB2 = (255F - cB) / (255F - blackWidth);

			float fred = 0, green = 0, blue = 0;
			for (int x = 0; x < blackWidth; ++x) {
				int r = Math.round(fred);
				int g = Math.round(green);
				int b = Math.round(blue);
				int col = 0xFF<<24 | r<<16 | g<<8 | b;

				if (   r >= minR
					&& r <= maxR
					&& g >= minG
					&& g <= maxG
					&& b >= minB
					&& b <= maxB ) {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, owner.canvas.highlight(col, x, y));
					}
				} else {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, col);
					}
				}
				fred += incR;
				green += incG;
				blue += incB;
			}

			// The second ramp restarts exactly at the colour.
			fred = cR;
			green = cG;
			blue = cB;

			for (int x = blackWidth; x < width; ++x) {
				int r = Math.round(fred);
				int g = Math.round(green);
				int b = Math.round(blue);
				int col = 0xFF<<24 | r<<16 | g<<8 | b;

				if (   r >= minR
					&& r <= maxR
					&& g >= minG
					&& g <= maxG
					&& b >= minB
					&& b <= maxB ) {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, owner.canvas.highlight(col, x, y));
					}
				} else {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, col);
					}
				}
				fred += incR2;
				green += incG2;
				blue += incB2;
			}

		} else if (3 == mode) {
			Color.RGBtoHSB(cR, cG, cB, hsb);
			float[] h = Cols.getHueRange(argb, owner.tolerance);
			float hMin = h[0];
			float hMax = h[1];

			float value = 0F;
			float valuedelta = 1F/255F;
			
			// Each column advances 1/255, so 256 columns span 0 to 1.
			for (int x = 0; x < width; ++x) {
				int col = Color.HSBtoRGB(0F, 0F, value);

				if (   value >= hMin
					&& value <= hMax ) {
						
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, owner.canvas.highlight(col, x, y));
					}
				} else {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, col);
					}
				}
				value += valuedelta;
			}
			// Marker column; e.g. brightness 0.5 and width 256 gives round(127.5) = 128.
			int x = Math.round((width-1)*hsb[2]);
			int ydx = Color.HSBtoRGB(0F, 0F, hsb[2]);
			for (int y = 0; y < height; ++y) {
				image.setRGB(x, y, owner.canvas.highlight(ydx, x, y));
			}
		} else if (4 == mode) {
			ImUtils.rgbToHsl(argb, hsb);
			float[] s = Cols.getSaturationRange(argb, owner.tolerance);
			float sMin = s[0];
			float sMax = s[1];

			float value = 0F;
			float valuedelta = 1F/255F;
			
			for (int x = 0; x < width; ++x) {
				float[] hsl = new float[] { 0F, 0F, value };
				int col = ImUtils.hslToRgb(hsl, 255);

				if (   value >= sMin
					&& value <= sMax ) {
						
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, owner.canvas.highlight(col, x, y));
					}
				} else {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, col);
					}
				}
				value += valuedelta;
			}
			// Marker placed from hsb[2] as filled by rgbToHsl.
			int x = Math.round((width-1)*hsb[2]);
			float[] hsl = new float[] { 0F, 0F, hsb[2] };
			int ydx = ImUtils.hslToRgb(hsl, 255);
			for (int y = 0; y < height; ++y) {
				image.setRGB(x, y, owner.canvas.highlight(ydx, x, y));
			}
		} else if (2 == mode) {
			Color.RGBtoHSB(cR, cG, cB, hsb);
			float[] s = Cols.getBrightnessRange(argb, owner.tolerance);
			float hue;
			float sMin = s[0];
			float sMax = s[1];

			float value = 0F;
			float valuedelta = 1F/255F;
			
			// Two-dimensional: hue runs down the rows, saturation across the columns.
			float hueD = 1F/height;
			for (int x = 0; x < width; ++x) {
				hue = 0F;
				for (int y = 0; y < height; ++y) {
					int col = Color.HSBtoRGB(hue, value, 1F);
					if (   value >= sMin
						&& value <= sMax ) {
						col = owner.canvas.highlighter.highlight(col, x, y);
					}
						
					image.setRGB(x, y, col);
					hue += hueD;
				}
				value += valuedelta;
			}
			int x = Math.round((width-1)*hsb[1]);
			hue = 0F;
			for (int y = 0; y < height; ++y) {
				int ydx = Color.HSBtoRGB(hue, hsb[1], 1F);
				image.setRGB(x, y, owner.canvas.highlight(ydx, x, y));
				hue += hueD;
			}
		} else if (1 == mode) {
			float[] hsb2 = new float[3];
			Color.RGBtoHSB(cR, cG, cB, hsb2);
			// Half the tolerance is used, and a hue counts as matching if it falls in any of the
			// three returned ranges.
			float[][] h = Cols.getHueRanges(argb, owner.tolerance * 0.5F);
			float hue;
			float hMR1 = h[0][0];
			float hMR2 = h[0][1];
			float hMB1 = h[1][0];
			float hMB2 = h[1][1];
			float hMY1 = h[2][0];
			float hMY2 = h[2][1];
			hue = 0F;
			float huedelta = 1F/255F;
			
			for (int x = 0; x < width; ++x) {
				int col = Color.HSBtoRGB(hue, 1F, 1F);

				if (hue >= hMB1 && hue <= hMB2 ||
						hue >= hMY1 && hue <= hMY2 ||
						hue >= hMR1 && hue <= hMR2) {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, owner.canvas.highlight(col, x, y));
					}
				} else {
					for (int y = 0; y < height; ++y) {
						image.setRGB(x, y, col);
					}
				}
				hue += huedelta;
			}
			int x = Math.round((width-1)*hsb2[0]);
			int ydx = Color.HSBtoRGB(hsb2[0], 1F, 1F);
			for (int y = 0; y < height; ++y) {
				image.setRGB(x, y, owner.canvas.highlight(ydx, x, y));
			}
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		graphics.drawImage(image, 0, 0, this);
	}
}
