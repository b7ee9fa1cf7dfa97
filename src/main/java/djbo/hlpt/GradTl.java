/*
 * Gradient tool within the tool framework. It supplies its icon and localized name and writes a
 * styled help page. When its popup is requested, it opens a TrDialog over the canvas's active
 * operable if the frame holds an image; otherwise it returns no popup and deselects itself. It
 * also deselects itself on every update, so it does not stay selected between uses.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

/**
 * Gradient Tool which opens the gradient dialog for applying gradients
 * to an ImCanv's buffer.
 */
final class GradTl extends Tl {
	GradTl(HFrm frame, ImCanv canv) {
		super(frame, canv);
	}
	
	// Impl. of Tl ...............................................................................
	
	@Override
	final Icon getIcon() { return UIUtils.loadIcon("grad.gif"); }
	@Override
	final String getName() { return Lang.strings.gradientToolName; }
	
	@Override
	final void writeHelp(StyledDocument doc) {
		// Each row is either a text run, optionally followed by a style name, or an icon. QG.write
		// writes the rows in order, and the embedded newlines and leading spaces indent the body
		// text under the heading.
		Object[][] content = {
				{ "    " },
				{ getIcon() },
				{ "  " },
				{ "Gradient Tool:", "bold_und" },
				{ "   Changes colour, brightness and transparency using gradients." },
				{ "\n\n              Selecting the tool will open the colour gradient editing window.  With this you can brighten, darken, reduce or" },
				{ "\n              add colour to regions of the main image or selected area using " },
				{ "Linear", "regular_und" },
				{ ", "},
				{ "Round", "regular_und" },
				{ ", "},
				{ "Rectangular", "regular_und" },
				{ " or " },
				{ "\n              " },
				{ "Fit to Selection Shape", "regular_und" },
				{ " gradient patterns." },
				{ "\n\n              The colour can be adjusted by " },
				{ "Red, Green, Blue", "regular_und" },
				{ " or " },
				{ "Cyan, Magenta, Yellow", "regular_und" },
				{ " or " },
				{ "\n              "  },
				{ "Hue, Saturation, Brightness", "regular_und" },
				{ ". Colours can be superimposed on the image " },
				{ "Relative", "regular_und" },
				{ " to existing colours" },
				{ "\n              or ignoring existing colours (" },
				{ "Absolute", "regular_und" },
				{ ")." },
				{ "\n\n              If an area of the image is selected (the  " },
				{ frame.selectAreaButton.getSelectedIcon() },
				{ "  button is on), then only that area will be changed." },
				{ "\n              When using a selected area with the " },
				{ "Fit to Selection Shape", "regular_und" },
				{ " gradient, the colour changes will" },
				{ "\n              explode out to the shape of your selected area." }
		};

		QG.write(doc, content);
	}
	
	@Override
	final HPopupWin buildPopup(PaintOpInfo paintOpInfo) {
		final HPopupWin popupWindow;
		
		// Without an image there is nothing to apply a gradient to, so null is returned and the
		// tool is deselected rather than left active with no dialog.
		if (frame.hasImage) popupWindow = new TrDialog(canvas.getActiveOperable(), frame);
		else {
			popupWindow = null;
			
			deselectIfActive();
		}
		
		// The superclass call runs in both branches after the popup is chosen; its return value is
		// discarded and the local one is returned.
		super.buildPopup(paintOpInfo);
		
		return popupWindow;
	}
	
	@Override
	final void onUpdate() {
		// Any update deselects the tool if it is active, which matches the no-image path in
		// buildPopup.
		deselectIfActive();
	}
}
