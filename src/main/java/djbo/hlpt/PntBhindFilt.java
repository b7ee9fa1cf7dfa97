/*
 * A previewable, selection-aware filter that fills the active operable's image with the current
 * canvas paint. apply acts only when that image has semi-transparency; otherwise it shows an
 * information dialog and changes nothing.
 */
package djbo.hlpt;

import javax.swing.JOptionPane;
import javax.swing.text.StyledDocument;

final class PntBhindFilt extends Filt {
	
	PntBhindFilt(ColEffTl tool) { super(tool); }
	
	@Override
	final String getTitle() {
		return Lang.strings.paintBehindTitle;
	}
	
	@Override
	final String getLabel() {
		return Lang.strings.paintBehindLabel;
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
	final void writeHelp(StyledDocument s) {
		Object[][] data = {
			{"\n              "},
			{getIcon()},
			{"  "},
			{getTitle(), "regular_und"},
			{" - Paints behind the image with the selected paint. Only works on transparent images."}
		};
		QG.write(s, data);
	}
	
	@Override
	final String getIconFile() {
		return "pnt_behind.png";
	}
	
	@Override
	final void apply() {
		PntOperable pntOperable = canvas.getActiveOperable();
		// The check reads the operable's current image, so an opaque image takes the dialog branch
		// with no pixel work and no canvas refresh.
		if (ImUtils.hasSemiTransparency(pntOperable.getImage())) {
			colorTool.getPixels(false);
			// getPixels runs before the fill and refreshCanvas after it; the last argument tells
			// the fill whether the operable is a SelAra.
			ImFs.fillWithPaint(pntOperable.getImage(), pntOperable.getImageGraphics(), canvas.paint, pntOperable instanceof SelAra);
			colorTool.refreshCanvas(true, true);
		} else {
			JOptionPane.showMessageDialog(frame, Lang.strings.paintBehindNeedsTransparency, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
