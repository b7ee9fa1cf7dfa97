/*
 * Defines a color-effects filter that can work inside a selection and can be previewed. Its apply
 * step fills the active operable's image with the canvas paint and then refreshes the canvas. The
 * title, label, icon file and help text describe it to the user.
 */
package djbo.hlpt;

import javax.swing.text.StyledDocument;

final class PntOverFilt
    extends Filt
{

    PntOverFilt(ColEffTl colorEffectsTool)
    {
        super(colorEffectsTool);
    }

    @Override
    final String getTitle()
    {
        return Lang.strings.paintOverName;
    }

    @Override
    final String getLabel()
    {
        return Lang.strings.paintOverDescription;
    }

    @Override
    final boolean isSelectionAware()
    {
        return true;
    }

    @Override
    final String getIconFile()
    {
        return "pnt_over.png";
    }

    @Override
    final boolean isPreviewable()
    {
        return true;
    }

    @Override
    final void writeHelp(StyledDocument doc)
    {
        QG.write(doc,
                              new Object[][]
                              {
            {"\n              "},
            {getIcon()},
            {"  "},
            {getTitle(), "regular_und"},
            {" - Paints over the image with the selected paint."}
        });
    }

    @Override
    final void apply()
    {
        PntOperable op = canvas.getActiveOperable();
        colorTool.getPixels(false);
        // The last argument tells the compositor whether the target is a selection area, which is
        // decided by the operable's runtime type.
        frame.compositor.fillPaint(op.getImage(),
                              op.getImageGraphics(),
                              canvas.paint,
                              (op instanceof SelAra));
        // Both refresh flags are true, as in the posterize filter's apply step.
        colorTool.refreshCanvas(true,
                               true);
    }

}
