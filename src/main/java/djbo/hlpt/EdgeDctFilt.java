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
   final String getName() {
      return Lang.current.edgeDetectName;
   }

   @Override
   final String getDescription() {
      return Lang.current.edgeDetectDesc;
   }

   @Override
   final boolean isPreviewable() {
      return true;
   }

   @Override
   final boolean needsSource() {
      return true;
   }

   @Override
   final void writeHelp(StyledDocument doc) {
      DocumentWriter.write(doc, new Object[][]
          {
          {"\n              "}, {helpIcon()}, {"  "}, {getName(), "regular_und"}, {" - Detects and shows edges in the image."},
      });
   }

   @Override
   final String getIconName() {
      return "edge_detect.gif";
   }

   @Override
   final void apply() {
      PntOperable op = canvas.getActiveOperable();
      // Return value unused; the call is kept for its side effect on the tool's pixel state.
      tool.getPixels(false);
      BufferedImage renderedExistingLayers = ImUtils.renderWithCanvas(op, null, canvas);
      ImageProducer bgImg = renderedExistingLayers.getSource();
      EdgeDetect detect = new EdgeDetect(bgImg);
      FilteredImageSource cont = new FilteredImageSource(bgImg, detect);

      if (op.loadImage(frame.createImage(cont))) {
         // Result is inverted in RGB only within the operable; alpha is untouched by the 0xFFFFFF
         // mask.
         ImFs.xorWhereOperable(op.getImage(), null, 0xFFFFFF, op);
         tool.refreshCanvas(true, false);
      }
   }
}
