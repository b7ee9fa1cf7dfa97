/*
 * Edge-detect filter: renders the active operable composed over the canvas and runs that image
 * through the Jimi EdgeDetect filter. It pastes the result into the operable and then inverts its
 * colours there.
 */
package djbo.hlpt;

import com.sun.jimi.core.filters.EdgeDetect;

import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.text.StyledDocument;

final class EdgeDctFilt extends Filt {
   EdgeDctFilt(ColEffTl tl) {
      super(tl);
   }

   @Override
   final String getTitle() {
      return Lang.strings.edgeDetectName;
   }

   @Override
   final String getLabel() {
      return Lang.strings.edgeDetectDesc;
   }

   @Override
   final boolean isPreviewable() {
      return true;
   }

   @Override
   final boolean isSelectionAware() {
      return true;
   }

   @Override
   final void writeHelp(StyledDocument doc) {
      QG.write(doc, new Object[][]
          {
          {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, {" - Detects and shows edges in the image."},
      });
   }

   @Override
   final String getIconFile() {
      return "edge_detect.gif";
   }

   @Override
   final void apply() {
      PntOperable op = canvas.getActiveOperable();
      colorTool.getPixels(false);
      BufferedImage renderedExistingLayers = ImUtils.composeOverCanvas(op, null, canvas);
      ImageProducer bgImg = renderedExistingLayers.getSource();
      EdgeDetect detect = new EdgeDetect(bgImg);
      // The filter runs only when the image built from this producer is drawn or read, not at this
      // point.
      FilteredImageSource cont = new FilteredImageSource(bgImg, detect);

      if (op.pasteImage(frame.createImage(cont))) {
         // XOR with 0xFFFFFF flips the red, green and blue bits and leaves alpha alone, turning
         // each colour into its complement. This runs only when pasteImage reports success.
         ImFs.xorWhereOperable(op.getImage(), null, 0xFFFFFF, op);
         colorTool.refreshCanvas(true, false);
      }
   }
}
