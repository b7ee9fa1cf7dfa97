/*
 * Scissors area-selection tool: supplies its icon, name and help text, and builds its popup around
 * a scissors sub-tool that turns dragged cut shapes into selections. Help is written as three
 * row-array blocks. buildPopup replaces the sub-tool on every call.
 */
package djbo.hlpt;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class ScsTl extends BaseAraSlMvTl {
    /**
     * Typed reference to the sub-tool made by the latest buildPopup call; null before the first
     * call.
     */
    private ScsSlTlSubTl subTool4;

    ScsTl(HFrm frame, ImCanv canvas) {
        super(frame, canvas);
    }

    /**
     * The same icon resource is loaded again in writeHelp, and the last help block calls this
     * method for its heading icon.
     */
    @Override
    final Icon getIcon() { return UIUtils.loadIcon("scissors_tool.png"); }

    @Override
    final String getName() { return Lang.strings.scissorsToolName; }

    /**
     * Writes three blocks into doc in order: text shared by the four area selection tools, then
     * cut shape, select-by and cut/copy/delete options, then scissors-only instructions.
     */
    @Override
    final void writeHelp(StyledDocument doc) {
        // Each row is a single string or icon, or a string followed by a style name such as
        // bold_und or regular_und; the leading icons show the four area selection tools side by
        // side.
        QG.write(doc, new Object[][]
        {{"    "}, {UIUtils.loadIcon("scissors_tool.png")}, {"  "}, {UIUtils.loadIcon("lasso.gif")},
            {"  "}, {UIUtils.loadIcon("wand.png")}, {"  "}, {UIUtils.loadIcon("compare_hist.gif")},
            {"  "}, {"Area Selection Tools", "bold_und"},
            {"   These 4 tools allow an area of the image"},
            {"\n              to be selected cut, copied or deleted."},
            {"\n\n              Whenever an area is selected, the  "}, {frame.selectAreaButton.getSelectedIcon()},
            {"  button is switched on to the right of the window."},
            {"\n              This means that all the tools can only paint inside the selected area."}});
        // Tool names are read from Lang.strings each time help is written, so the text follows the
        // current strings. The menu item label has dots turned into spaces and is then trimmed,
        // e.g. "Import selection..." becomes "Import selection   " and then "Import selection".
        // Button icons are taken from the frame's own buttons so the help matches what is on
        // screen.
        QG.write(doc, new Object[][]
        {{"\n\n              A "}, {"Cut shape", "regular_und"},
            {" can be chosen before a selection is made with the " + Lang.strings.scissorsToolName + " or " + Lang.strings.lassoToolName + "."},
            {"\n              The cut line of the " + Lang.strings.scissorsToolName + " or " + Lang.strings.lassoToolName + " then follows the selected shape.  Note " +
                "that cut shapes don't"},
            {"\n              apply to the " + Lang.strings.wandToolName + " because it works by clicking on a single pixel and not by making a " +
                "shape."},
            {"\n              Some of the cut shapes have unique values that can be adjusted before an area is selected."},
            {"\n              E.g. options to rotate the shape or specify the number of polygon sides or star points."},
            {"\n              For the Freehand shape  "}, {UIUtils.loadIcon("freehand_icon.png")},
            {"  , two special buttons are provided.  The [ "}, {UIUtils.loadIcon("undo.png")},
            {" Back ] button undoes"}, {"\n              the last freehand line segment.  The [ "},
            {UIUtils.loadIcon("green_tick.gif")}, {" Grab Area ] button completes the cut and grabs the pixels."},
            {"\n              Using the Freehand cut shape, hold down the [ Ctrl ] key to draw straight lines at 45 or 90 degrees."},
            {"\n              For all other cut shapes, hold down the [ Ctrl ] key to " +
                "keep the shape's width and height equal."}, {"\n\n              The "},
            {"Select by", "regular_und"}, {" choice affects how neighbouring pixels are grabbed by the " + Lang.strings.wandToolName + " or " +
            Lang.strings.lassoToolName + "."}, {" The options are as follows:\n              "},
            {"RGB", "regular_und"}, {" - the standard choice for wand and lasso which finds pixels with similar colour shade,\n" +
            "              "}, {"brightness and saturation.\n              "},
            {"Hue", "regular_und"}, {" - finds pixels with similar colour shade but ignores brightness and " +
            "saturation.\n              "}, {"E.g. able to select all greens if a shade of green is " +
            "clicked on with the wand.\n              "},
            {"Saturation", "regular_und"}, {" - finds pixels with similar colour saturation (strength of colour) but ignores\n" +
            "              "}, {"the brightness and actual colour shade.\n              "},
            {"Brightness", "regular_und"}, {" - finds pixels with similar brightness but ignores colour saturation" +
            " and actual colour shade.\n              "},
            {"Luminance", "regular_und"}, {" - finds pixels with similar luminance but ignores colour saturation" +
            " and actual colour shade."}, {"\n\n              Shape corner "},
            {"Rounding", "regular_und"}, {"  "},
            {PolyAngRndCmbo._PolyAngRndComboRenderer.renderAngleIcon(50, Color.black)},
            {"  is available for some shapes."}, {"\n\n              The "}, {"Cut", "regular_und"},
            {", "}, {"Copy", "regular_und"}, {" and "}, {"Delete", "regular_und"},
            {" radio buttons to the left do the following:\n              "}, {"Cut", "regular_und"},
            {" -  cuts out the selected area on moving it. Use the selected area Transparency Slider " +
                "on the right side\n              "}, {"to set how much is left behind.\n              "},
            {"Copy", "regular_und"}, {" -  copies the selected area on moving it.\n              "},
            {"Delete", "regular_und"}, {" -  deletes pixels in your selection and shows the background " +
            "in that area instead."},
            {"\n              Use the selected area Transparency Slider on the right side to set how much is deleted"},
            {"\n              and how much is left behind."},
            {"\n\n              Use the standard [ "}, {frame.cutButton.getIcon()}, {" cut ] and [ "},
            {frame.copyButton.getIcon()}, {" copy ] buttons to cut or copy selected areas onto the clipboard."},
            {"\n              Use the standard [ "}, {frame.pasteButton.getIcon()},
            {" paste ] button to paste images directly from the clipboard into HeliosPaint."},
            {"\n              Images can also be pasted into HeliosPaint by dragging and dropping an image file onto"},
            {"\n              the paint canvas (e.g. from the desktop) or by using the "},
            {frame.importSelectionMenuItem.getText().replace('.', ' ').trim(), "regular_und"}, {" menu option."},
            {"\n\n              When an area is selected, the large "}, {"Use selection as main image",
            "regular_und"}, {" button on the right can be clicked."},
            {"\n              See "}, {"Selected Area controls", "regular_und"}, {" for more information."}});
        // The triple line break sets the scissors section apart from the shared area selection
        // text, and getIcon keeps its heading icon the same as the tool's toolbar icon.
        QG.write(doc, new Object[][]
        {{"\n\n\n    "}, {getIcon()}, {"  "}, {"Scissors Tool", "bold_und"},
            {"   Selects an exact area using one of the "}, {"Cut shapes", "regular_und"},
            {"\n\n              After selecting the " + Lang.strings.scissorsToolName + ", simply drag out the shape you want to cut, copy or move."}});
    }

    /**
     * A fresh sub-tool is made on each call and stored in both subTool4 and the inherited subTool
     * before delegating, so subTool already refers to the new instance when super.buildPopup runs
     * and the previous sub-tool is dropped.
     */
    @Override
    final HPopupWin buildPopup(PaintOpInfo opInfo) {
        subTool4 = new ScsSlTlSubTl(frame, canvas, this);
        subTool = subTool4;
        return super.buildPopup(opInfo);
    }

}
