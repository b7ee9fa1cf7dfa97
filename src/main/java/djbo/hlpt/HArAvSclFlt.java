/*
 * Area-averaging image filter. When the producer promises top-down, left-to-right complete
 * scanlines, each incoming pixel is spread into per-column float sums of premultiplied alpha, red,
 * green and blue, weighted by how much of each destination pixel it covers. A finished row is
 * divided back out and sent to the consumer as default ARGB ints. Otherwise setHints switches to
 * the inherited replicate scaling. Row progress is kept in outRow and remainingRows between
 * setPixels calls and is reset when a delivery starts at source row 0.
 */
package djbo.hlpt;

import java.awt.image.ColorModel;
import java.awt.image.ReplicateScaleFilter;

/**
 * An ImageFilter class for scaling images using a simple area averaging calculation.
 * <p>
 * The pixels in the source image are blended to produce pixels for
 * an image of the specified size.  When the pixels are not delivered as complete
 * top-down scanlines, plain replication from ReplicateScaleFilter is used instead.
 */
class HArAvSclFlt extends ReplicateScaleFilter  {
	
    private static final ColorModel RGB_MODEL = ColorModel.getRGBdefault();
    
    private boolean useReplicate;
    private float[] redSums;
    private float[] greenSums;
    private float[] blueSums;
    private float[] alphaSums;
    private int outRow;
    private int remainingRows;

    public HArAvSclFlt(int width, int height) {
        super(width, height);
    }

    @Override
    public void setHints(int hints) {
    	// Both flags must be present; for example, TOPDOWNLEFTRIGHT alone still selects
    	// replication.
    	useReplicate = (hints & (TOPDOWNLEFTRIGHT | COMPLETESCANLINES)) != (TOPDOWNLEFTRIGHT | COMPLETESCANLINES);
        super.setHints(hints);
    }

    private void allocateSums() {
        redSums = new float[destWidth];
        greenSums = new float[destWidth];
        blueSums = new float[destWidth];
        alphaSums = new float[destWidth];
    }

    private int[] computeOutputRow() {
        // Each destination pixel gathers srcWidth*srcHeight weight units in total, so this divisor
        // gives a plain mean of the sums.
        float div = ((float) srcWidth) * srcHeight;
        int[] outrow;
        // The inherited outpixbuf is reused when it is already an int array, so the same array is
        // handed to the consumer for every row.
        if (outpixbuf == null || !(outpixbuf instanceof int[])) {
            outpixbuf = outrow = new int[destWidth];
        } else {
            outrow = (int[]) outpixbuf;
        }
        for (int i = 0; i < destWidth; i++) {
            float a = 0, r = 0, g = 0, b = 0, fb = div;
            
            a = (int) Math.round(alphaSums[i] / fb);
            
            if (a <= 0) a = 0;
            else if (a >= 255) a = 255;
            else fb = alphaSums[i]/255.0f;
            
            r = (int) Math.round(redSums[i] / fb);
            g = (int) Math.round(greenSums[i] / fb);
            b = (int) Math.round(blueSums[i] / fb);
            
            if (r < 0) r = 0;
            else if (r > 255) r = 255;
            if (g < 0) g = 0;
            else if (g > 255) g = 255;
            if (b < 0) b = 0;
            else if (b > 255) b = 255;
            
            // Packed as default ARGB, which matches the RGB_MODEL passed to the consumer.
            outrow[i] = (((int) a) << 24) | (((int) r) << 16) | (((int) g) << 8) | (int) b;
        }
        return outrow;
    }

    private void accumulatePixels(int y, int w, int h, ColorModel model, Object pixels, int off, int scansize) {
        if (redSums == null) {
            allocateSums();
        }
        
        // sy is the source row and syrem the destHeight vertical units it still has to give; dy is
        // the destination row and dyrem the source units it still needs.
        int sy = y, syrem = destHeight;
        int dy, dyrem;
        
        // Row 0 starts a fresh image; any other row resumes the destination row saved by the
        // previous call, which relies on rows arriving top-down as the hints promised.
        if (sy == 0) {
            dy = 0;
            dyrem = 0;
        } else {
            dy = outRow;
            dyrem = remainingRows;
        }
        while (sy < (y + h)) {
            if (dyrem == 0) {
                // A new destination row begins: its sums are cleared and it needs srcHeight units
                // before it is complete.
                for (int i = 0; i < destWidth; i++) {
                    alphaSums[i] = redSums[i] = greenSums[i] = blueSums[i] = 0.0f;
                }
                dyrem = srcHeight;
            }
            int amty;
            
            amty = (syrem < dyrem) ? syrem : dyrem;
            
            float a = 0, r = 0, g = 0, b = 0;
            // Horizontal spreading uses the same scheme: each source pixel gives destWidth units
            // and each destination column takes srcWidth.
            int amtx = 0, dx = 0, dxrem = srcWidth;
            
            int sx = 0;
            while (sx < w) {
                if (amtx == 0) {
                    amtx = destWidth;
                    int pel;
                    
                    // Byte pixels are masked to 0-255 before lookup, and model.getRGB turns either
                    // form into default ARGB.
                    if (pixels instanceof byte[]) {
                        pel = ((byte[]) pixels)[off + sx] & 0xff;
                    } else {
                        pel = ((int[]) pixels)[off + sx];
                    }
                    
                    a = (pel = model.getRGB(pel)) >>> 24;
                    r = (pel >> 16) & 0xff;
                    g = (pel >> 8) & 0xff;
                    b = pel & 0xff;
                    
                    // Colour is premultiplied by alpha so that transparent pixels do not pull
                    // their colour into the average.
                    if (a != 255.0f) {
                        float ab = a/255.0f;
                        r *= ab;
                        g *= ab;
                        b *= ab;
                    }
                }
                // The smaller remainder is consumed. For example, with destWidth 2 and srcWidth 3,
                // the first source pixel gives 2 units to column 0, and the second gives 1 unit to
                // column 0 and 1 to column 1.
                int amt = (amtx < dxrem) ? amtx : dxrem;
                float weight = (float) amt * amty;
                
                alphaSums[dx] += weight * a;
                redSums[dx] += weight * r;
                greenSums[dx] += weight * g;
                blueSums[dx] += weight * b;
                
                amtx -= amt;
                if (amtx == 0) {
                    sx++;
                }
                dxrem -= amt;
                if (dxrem == 0) {
                    dx++;
                    dxrem = srcWidth;
                }
            }
            dyrem -= amty;
            // A complete destination row is emitted. When a source row covers whole destination
            // rows (amty equals srcHeight), the row repeats while units remain; for example,
            // srcHeight 1 and destHeight 3 emit three rows from one source row.
            if (dyrem == 0) {
                int[] outrow = computeOutputRow();
                
                do {
                    consumer.setPixels(0, dy, destWidth, 1, RGB_MODEL, outrow, 0, destWidth);
                    dy++;
                    syrem -= amty;
                } while (syrem >= amty && amty == srcHeight);
            } else {
                syrem -= amty;
            }
            // The source row is used up, so move to the next one and advance off by scansize to
            // reach its pixels.
            if (syrem == 0) {
                syrem = destHeight;
                sy++;
                off += scansize;
            }
        }
        // Saved so that the next setPixels call, starting at a nonzero row, continues the partly
        // filled destination row.
        remainingRows = dyrem;
        outRow = dy;
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        if (useReplicate) {
            // Let ReplicateScaleFilter handle the pixels.
            super.setPixels(x, y, w, h, model, pixels, off, scansize);
            return;
        }
        accumulatePixels(y, w, h, model, pixels, off, scansize);
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        if (useReplicate) {
            // Let ReplicateScaleFilter handle the pixels.
            super.setPixels(x, y, w, h, model, pixels, off, scansize);
            return;
        }
        accumulatePixels(y, w, h, model, pixels, off, scansize);
    }
}
