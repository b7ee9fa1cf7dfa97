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
    final String getFilterName()
    {
        return Lang.current.paintOverName;
    }

    @Override
    final String getDescription()
    {
        return Lang.current.paintOverDescription;
    }

    @Override
    final boolean isApplicable()
    {
        return true;
    }

    @Override
    final String getIconFileName()
    {
        return "pnt_over.png";
    }

    @Override
    final boolean isPreviewable()
    {
        return true;
    }

    @Override
    final void writeDescription(StyledDocument doc)
    {
        DocumentWriter.append(doc,
                              new Object[][]
                              {
            {"\n              "},
            {getIcon()},
            {"  "},
            {getFilterName(), "regular_und"},
            {" - Paints over the image with the selected paint."}
        });
    }

    @Override
    final void apply()
    {
        PntOperable op = tool.getOperable();
        // Pixels are copied before filling, so the fill works on a buffer that can then be applied
        // by finishOperation.
        canvas.copyPixels(false);
        frame.compositor.fill(op.getTargetImage(),
                              op.getRegion(),
                              tool.paint,
                              (op instanceof SelAra));
        canvas.finishOperation(true,
                               true);
    }

}
