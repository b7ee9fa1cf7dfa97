/*
 * Base for filters that run a 3x3 convolution over the active operable. convolve rebuilds an ARGB
 * image from the colour tool's pixels and composes it over the canvas. It convolves that result
 * into the operable's own image, leaving edge pixels unchanged. When a non-canvas layer was
 * semi-transparent, mergeAlpha then combines the result with the pre-filter image.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

abstract class KernelBasedFilt extends Filt {


  KernelBasedFilt(ColEffTl tool) {
    super(tool);
  }




  final void convolve(float[] baseMtrx, String filterName) {

    PntOperable pntOperable = canvas.getActiveOperable();

    BufferedImage sel = pntOperable.getImage();
    int w = pntOperable.getImageWidth();
    int h = pntOperable.getImageHeight();

    // Get image from pixel data
    BufferedImage img = ImUtils.createArgb(w, h);
    int[] pixelData = colorTool.getPixels(false);
    img.setRGB(0, 0, w, h, pixelData, 0, w);

    // Render image with main canvas
    BufferedImage mergedImg = ImUtils.composeOverCanvas(pntOperable, img, canvas);

    try {
      boolean isSemiTrans = pntOperable != canvas && ImUtils.hasSemiTransparency(img);

      // The Kernel constructor rejects a baseMtrx shorter than nine values, and the catch below
      // reports that as an error.
      final Kernel kernel = new Kernel(3, 3, baseMtrx);

      final ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);

      // The result is written into the operable image, not into img.
      op.filter(mergedImg, sel);

      if (isSemiTrans) {
        ImUtils.mergeAlpha(sel, img);
      }

      colorTool.refreshCanvas(true, true);

    }
    catch (Exception e) {
      frame.showError("Error running " + filterName + " filter: " + e.getLocalizedMessage());
    }
  }
}
