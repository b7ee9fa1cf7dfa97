/*
 * Grayscale colour filter driven by the colour effect tool. apply converts the active operable's
 * image with ImFs.toGrayscale and pastes the result back. It asks the tool to refresh the canvas
 * only when a different image came back and the paste succeeded.
 */
package djbo.hlpt;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.text.StyledDocument;

/**
 * Class for generating grayscale images.
 */
final class GrayFilt extends Filt {

	GrayFilt(ColEffTl colTl) {
		super(colTl);
	}
	
	@Override
	final String getTitle() { return Lang.strings.grayFilterName; }
	@Override
	final String getLabel() { return Lang.strings.grayFilterDescription; }
	
	@Override
	final boolean isPreviewable() { return true; }
	@Override
	final boolean isSelectionAware() { return true; }
	
	@Override
	final void writeHelp(StyledDocument doc) {
		QG.write(doc, new Object[][] {
				{ "\n              " },
				{ getIcon() },
				{ "  " },
				{ getTitle(), "regular_und" },
				{ " - Turns a colour image into a gray image." }
		});
	}

	@Override
	final String getIconFile() { return "gray.gif"; }
	
	@Override
	final void apply() {
		PntOperable p;
		BufferedImage buffer;
		Image image;
		
		p = canvas.getActiveOperable();
		
		colorTool.getPixels(false);
		
		// If the conversion returns the same instance, that counts as no change: nothing is pasted
		// and no refresh is sent.
		boolean modified =
				(image = ImFs.toGrayscale((buffer = p.getImage()))) != buffer ?
						(p.pasteImage(image) ? true : false) : false;

		// If modified send notification
		if (modified) colorTool.refreshCanvas(true, false);
	}
}
