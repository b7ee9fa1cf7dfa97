/*
 * Source-atop compositing: source colour lands only where the destination has alpha, and the
 * destination's alpha is kept. The three drawing methods each swap AlphaComposite.SrcAtop into the
 * given Graphics2D, draw, and put the previous settings back whatever destSameAsSrc says, while
 * blend applies the same rule to one ARGB pixel.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;

final class SrcAtopStrat extends AlpCompStrat {

    private static AlphaComposite srcAtopComposite() {
        return AlphaComposite.SrcAtop;
    }

    // Blends an ARGB src pixel atop an ARGB dest pixel; the result keeps dest's alpha
    @Override
    final int blend(int src, int dest) {
        // Alphas and channels are scaled to 0..1, and the colours are premultiplied before they
        // are combined.
        float destAlpha = ((dest >> 24) & 255) / 255f;
        float srcAlpha = ((src >> 24) & 255) / 255f;
        float srcBeta = 1 - srcAlpha;
        float dr = (((dest >> 16) & 255) / 255f) * destAlpha;
        float dg = (((dest >> 8) & 255) / 255f) * destAlpha;
        float db = ((dest & 255) / 255f) * destAlpha;
        float r = srcAlpha * (((src >> 16) & 255) / 255f);
        float g = srcAlpha * (((src >> 8) & 255) / 255f);
        float b = srcAlpha * ((src & 255) / 255f);
        float alpha = destAlpha;
        // Example: opaque red 0xFFFF0000 atop half-alpha blue 0x800000FF gives destAlpha 128/255
        // and srcBeta 0, so red = 1 * 0.502 / 0.502 * 255 = 255, blue = 0 and alpha = 128, that is
        // 0x80FF0000.
        int out = (Math.round(alpha * 255) << 24)
              | (Math.round((r * destAlpha + dr * srcBeta) / alpha * 255) << 16)
              | (Math.round((g * destAlpha + dg * srcBeta) / alpha * 255) << 8)
              | (Math.round((b * destAlpha + db * srcBeta) / alpha * 255));
        return out;
    }

    @Override
    final void drawImage(BufferedImage src, BufferedImage dst,
                         Graphics2D gr, boolean destSameAsSrc) {
        Composite originalComposite = gr.getComposite();
        gr.setComposite(srcAtopComposite());
        gr.drawImage(src, 0, 0, null);
        gr.setComposite(originalComposite);
    }

    @Override
    final void drawPixels(PixelDrawer drawer,
                        BufferedImage dest, Graphics2D gr,
                        boolean destSameAsSrc,
                        ImCanv canv) {
        Composite originalComposite = gr.getComposite();
        gr.setComposite(srcAtopComposite());
        drawer.drawPixels(gr);
        gr.setComposite(originalComposite);
    }

    @Override
    final void fillPaint(BufferedImage dest, Graphics2D gr, PrecalcedPnt pnt,
                         boolean destSameAsSrc) {
        // Both paint and composite are saved first and restored after the fill, so the caller's
        // Graphics2D is left as it was.
        Composite originalComposite = gr.getComposite();
        Paint originalPaint = gr.getPaint();
        gr.setPaint(pnt.paint);
        gr.setComposite(srcAtopComposite());
        gr.fillRect(0, 0, dest.getWidth(), dest.getHeight());
        gr.setComposite(originalComposite);
        gr.setPaint(originalPaint);
    }

}
