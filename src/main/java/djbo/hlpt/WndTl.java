/*
 * Defines the wand tool: it supplies the wand icon and localized name, builds its popup around a
 * WSlTlSubTl slider sub-tool and writes the tool's help text. Everything else is inherited from
 * BaseAraSlMvTl.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class WndTl extends BaseAraSlMvTl
{
    WndTl(final HFrm mainFrame, final ImCanv canvas)
    { super(mainFrame, canvas); }
	
    @Override
    final Icon getIcon()
    { return UIUtils.loadIcon("wand.png"); }

    @Override
    final String getName()
    { return Lang.strings.wandToolName; }

    /**
     * Latest sub-tool made by buildPopup; replaced with a new instance on every call.
     */
    private WSlTlSubTl sliderTool;
	
    @Override
    final HPopupWin buildPopup(final PaintOpInfo paintOperationInfo)
    {
        // The sub-tool is created and stored in the inherited subTool field before
        // super.buildPopup runs, so the base class builds its popup with this sub-tool in place.
        sliderTool = new WSlTlSubTl(frame, canvas, this);
        subTool = sliderTool;
        return super.buildPopup(paintOperationInfo);
    }	
	
    @Override
    final void writeHelp(final StyledDocument doc)
    {
        // Rows follow the QG.write format of a string or icon with an optional style name. The
        // earth and wand-lasso icons are loaded inline so the text shows the same buttons it
        // describes.
        QG.write(doc, new Object[][] {
                  {"    "}
                , {getIcon()}, {"  "}
                , {"Wand Tool", "bold_und"}
                , {"   Grabs an area by expanding out from the pixel clicked on."}
              
                , {"\n\n              Simply click somewhere on the image to grab pixels with the wand."}
                , {"\n\n              If [ "}, {UIUtils.loadIcon("earth.png")}, {"  global ] is off, the wand " +
                "grabs only pixels that can be reached by expanding out from the one clicked on."}
                , {"\n              If [ "}, {UIUtils.loadIcon("earth.png")}, {" global ] is on, the wand grabs " +
                "ALL pixels on the paint canvas similar to the colour clicked on."}
                
                
                , {"\n\n              Use the "}, {"Wand selection strength", "regular_und"}
                    , {" slider to increase / decrease the selection of neighbouring colours "}
                , {"\n              (only works up until the selected area is moved)."}
                , {"\n              The "}, {Lang.strings.neighbours, "regular_und"}
                    , {" lets you decide if the wand will also grab diagonally adjacent pixels (8 neighbours)"}
                , {"\n              or only pixels up, down, left and right (4 neighbours)."}
            
                , {"\n              If the  "}, {UIUtils.loadIcon("wandlass_ins.gif")}
                    , {"  button is filled then all pixels inside the borders of the area will be selected, "}
                , {"\n              even if they are very different to the colour of the pixel clicked on."}
                , {"\n              E.g. if the  "}, {UIUtils.loadIcon("wandlass_ins.gif")}
                    , {"  button is on and the body of a large black letter \""}
                , {"O", "bold"}, {"\" is clicked on with the wand, "}
                , {"\n              then the black body and the inner white pixels will be grabbed."}
                , {"\n              If the  "}, {UIUtils.loadIcon("wandlass_no_ins.gif")}
                    , {"  button is hollow then only the black body will be selected."}
                
                });
    }
	
}
