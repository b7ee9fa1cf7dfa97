/*
 * Source-over compositing with two paths. When destSameAsSrc is false, drawImage, drawPixels and
 * fillPaint set AlphaComposite.SrcOver on the Graphics2D, draw, and restore it. When it is true
 * they blend pixel by pixel and skip any destination pixel whose value is entirely zero, so paint
 * lands only where the destination already has content. drawImage calls blend directly, drawPixels
 * renders into a separate buffer and then goes through drawImage, and fillPaint installs a custom
 * Composite that uses the same formula.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class SrcOverStrat extends AlpCompStrat {

    private static AlphaComposite srcOverComposite() {
        return AlphaComposite.SrcOver;
    }

    // Blends an ARGB src pixel over an ARGB dest pixel
    @Override
    final int blend(int src, int dest) {
        float destAlpha = ((dest >> 24) & 255) / 255f;
        float srcAlpha = ((src >> 24) & 255) / 255f;
        float srcBeta = 1 - srcAlpha;
        float dr = (((dest >> 16) & 255) / 255f) * destAlpha;
        float dg = (((dest >> 8) & 255) / 255f) * destAlpha;
        float db = ((dest & 255) / 255f) * destAlpha;
        float r = srcAlpha * (((src >> 16) & 255) / 255f);
        float g = srcAlpha * (((src >> 8) & 255) / 255f);
        float b = srcAlpha * ((src & 255) / 255f);
        float alphaGiven = srcAlpha + destAlpha - srcAlpha * destAlpha; // New alpha

        // Colours are premultiplied, combined, then divided by the new alpha to give
        // unpremultiplied ARGB. Example: 0x80FF0000 over opaque blue 0xFF0000FF gives alpha 1, red
        // round(0.502 * 255) = 128 and blue round(0.498 * 255) = 127, that is 0xFF80007F.
        return (Math.round(alphaGiven * 255) << 24)
                  | (Math.round((r + dr * srcBeta) / alphaGiven * 255) << 16) |
                  (Math.round((g + dg * srcBeta) / alphaGiven * 255) << 8) |
                  (Math.round((b + db * srcBeta) / alphaGiven * 255));
    }

    @Override
    final void drawImage(BufferedImage src, BufferedImage dst,
                         Graphics2D gr, boolean destSameAsSrc) {
        // Only the overlap of the two images is scanned, starting at its bottom-right corner.
        if (destSameAsSrc) {
            int w = Math.min(src.getWidth() - 1, dst.getWidth() - 1),
                    h = Math.min(src.getHeight() - 1, dst.getHeight() - 1);
            int dstPixel;
            WritableRaster srcAlphaRast = src.getRaster();
            for (int sX = w; sX >= 0; --sX) {
                for (int sY = h; sY >= 0; --sY) {
                    // Band 3 of the source raster is read as alpha; pixels with a source alpha of
                    // 0, or with a destination ARGB of exactly 0, are left as they are.
                    if (srcAlphaRast.getSample(sX, sY, 3) >
                        0) {
                        if ((dstPixel = dst.getRGB(sX, sY)) != 0) {
                            dst.setRGB(sX, sY,
                                       blend(src.getRGB(sX,
                                                                       sY),
                                                 dstPixel));
                        }
                    }
                }
            }
        } else {
            Composite savedComposite = gr.getComposite();
            gr.setComposite(srcOverComposite());
            gr.drawImage(src, 0, 0, null);
            gr.setComposite(savedComposite);
        }
    }

    @Override
    final void drawPixels(PixelDrawer drawer,
                        BufferedImage dest, Graphics2D gr,
                        boolean destSameAsSrc,
                        ImCanv canv) {
        // The drawer renders with the Src composite into a buffer the size of dest, so its pixels
        // replace the buffer's instead of blending, and drawImage's per-pixel path then blends
        // that buffer onto dest.
        if (destSameAsSrc) {
            ImgAndGraph imAndGr;
            (imAndGr =
                    drawer.createBuffer(new Dimension(dest.getWidth(),
                                                     dest.getHeight()), canv)).graphics.setComposite(AlphaComposite.Src);
            drawer.drawPixels(imAndGr.graphics);
            drawImage(imAndGr.image, dest, gr, destSameAsSrc);
        } else {
            Composite savedComposite = gr.getComposite();
            gr.setComposite(srcOverComposite());
            drawer.drawPixels(gr);
            gr.setComposite(savedComposite);
        }
    }

    @Override
    final void fillPaint(BufferedImage dest, Graphics2D gr, PrecalcedPnt pnt,
                         boolean destSameAsSrc) {
        Composite savedComposite = gr.getComposite();
        Paint savedPaint = gr.getPaint();
        gr.setPaint(pnt.paint);
        if (destSameAsSrc) {
            // Paints src over dst only where dst is not fully clear
            gr.setComposite(new Composite() {
                public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
                    return new CompositeContext() {
                        public void dispose() {
                        }

                        public void compose(Raster src, Raster dst, WritableRaster out) {
                            // Only the overlap of the source and destination rasters is composed;
                            // w and h are its last indices.
                            int w = Math.min(src.getWidth(), dst.getWidth()) - 1, h = Math.min(src.getHeight(), dst.getHeight()) - 1;

                            int[] srcArr = new int[4];
                            int[] dstArr = new int[4];

                            float aDst, aSrc, srcBeta;

                            for (int destX = w; destX >= 0; --destX) {
                                for (int destY = h; destY >= 0; --destY) {
                                    dst.getPixel(destX, destY, dstArr);
                                    // A destination pixel whose four bands are all zero is
                                    // skipped, and nothing is written for it.
                                    if (dstArr[0] == 0 && dstArr[1] == 0 &&
                                        dstArr[2] == 0 && dstArr[3] == 0)
                                        continue;
                                    src.getPixel(destX, destY, srcArr);

                                    aDst = dstArr[3] / 255f;
                                    aSrc = srcArr[3] / 255f;
                                    srcBeta = 1 - aSrc;
                                    // The same alpha as blend: aSrc + aDst * (1 - aSrc).
                                    float aOut = aSrc + aDst * srcBeta;

                                    // Bands 0 to 2 hold colour and band 3 holds alpha; alpha is
                                    // written after the colour loop, which uses the aDst read
                                    // beforehand.
                                    for (int i = 2; i >= 0; --i) {
                                        // Channels are normalised by the new alpha,
                                        // as in blend.
                                        dstArr[i] = Math.round((srcArr[i] / 255f * aSrc + dstArr[i] / 255f * aDst * srcBeta) / aOut * 255);
                                    }
                                    dstArr[3] = Math.round(aOut * 255);
                                    out.setPixel(destX, destY, dstArr);
                                }
                            }
                        }
                    };
                }
            });
        } else
            gr.setComposite(srcOverComposite());
        // The fill covers the whole of dest, and after it the saved composite and paint are
        // restored.
        gr.fillRect(0, 0, dest.getWidth(), dest.getHeight());
        gr.setComposite(savedComposite);
        gr.setPaint(savedPaint);
    }

}
