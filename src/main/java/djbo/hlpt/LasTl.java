/*
 * Defines the lasso tool for the area-selection toolbar: its icon, localized name and help page,
 * plus the LSlTlSubTl that does the lasso tightening.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class LasTl extends BaseAraSlMvTl {
	private LSlTlSubTl subTool3;

	LasTl(HFrm frame, ImCanv canvas) {
		super(frame, canvas);
	}

	@Override
	final Icon getIcon() {
		return UIUtils.loadIcon("lasso.gif");
	}

	@Override
	final String getName() {
		return Lang.strings.lassoToolName;
	}

	@Override
	final HPopupWin buildPopup(PaintOpInfo info) {
		// A new sub-tool is made on every popup build and stored in the inherited subTool field,
		// so it is in place when super.buildPopup runs.
		this.subTool3 = new LSlTlSubTl(this.frame, this.canvas, this);
		this.subTool = this.subTool3;
		return super.buildPopup(info);
	}

	@Override
	final void writeHelp(StyledDocument doc) {
		// Each inner array is one segment of the help text: a string with an optional style name
		// such as "bold_und", or an icon to embed.
		QG.write(doc, new Object[][] { { "    " }, { this.getIcon() }, { "  " }, { "Lasso Tool", "bold_und" }, {
				"   Grabs an area by drawing around it and then tightening inwards." }, { "\n\n              After selecting the " + Lang.strings.lassoToolName
				+ ", simply drag around the area you want to grab." }, { "\n\n              Use the " }, { "Lasso shrink strength", "regular_und" },
				{ " slider to increase / decrease the tightness of the lasso " }, { "\n              (only works up until the selected area is moved)." }, {
						"\n              If the  " }, { UIUtils.loadIcon("wandlass_no_ins.gif") }, {
						"  button is hollow then the lasso works from inside out too, deselecting inner colours that are" }, {
						"\n              different to the pixel clicked on as the lasso is tightened." }, { "\n              E.g. if the  " },
				{ UIUtils.loadIcon("wandlass_no_ins.gif") }, { "  button is on and the body of a large black letter \"" }, { "O", "bold" },
				{ "\" is surrounded by the lasso, " }, { "\n              then only the black body will be grabbed but not the inner white pixels." }, {
						"\n              If the  " }, { UIUtils.loadIcon("wandlass_ins.gif") }, { "  button is filled then both the black body and inner white pixels will be selected." } });
	}
}
