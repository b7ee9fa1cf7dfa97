/*
 * Compare-and-grab selection tool built on BaseAraSlMvTl, supplying its icon, localized name, help
 * text and a CSlTlSubTl subtool. The subtool is created when the popup is built, and the base
 * class builds the rest of the popup.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class CmpTl extends BaseAraSlMvTl {
 // subtools
 private CSlTlSubTl subTool2;
	
	CmpTl(HFrm frame, ImCanv canvas) {
	 super(frame, canvas);
 }
	
	@Override
	final Icon getIcon() { return UIUtils.loadIcon("compare_hist.gif"); }
	@Override
	final String getName() { return Lang.strings.compareTool; }
	// subtools
	@Override
	final HPopupWin buildPopup(PaintOpInfo poInfo) {
	 // A fresh subtool is created on every build. It is stored both here and in the inherited
	 // subTool before super.buildPopup runs, so the base popup sees it.
	 subTool2 = new CSlTlSubTl(frame, canvas, this);
	 subTool = subTool2;
	 return super.buildPopup(poInfo);
	}
	// help
	@Override
	final void writeHelp(StyledDocument doc) { QG.write(doc, new Object[][] {
		 {"    "}, {getIcon()}, {"  "},	 {"Compare and Grab Tool", "bold_und"},
	  {"   Grabs areas of the image that have recently changed."},
	  {"\n\n              Enter the number of paint operations to look back over."},
			{"\n\n              This is a slightly stranger selection tool but it may be useful occasionally"},
			{"\n              if you want to grab everything that's changed over one or more paint operations."}
	}); }
}
