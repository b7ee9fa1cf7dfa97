/*
 * Solarize filter: reverses the tone of all or part of the active image in place and then
 * refreshes the canvas. It reports itself as previewable and selection-aware, and it writes its
 * help as an icon, an underlined title and a one-line description.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

import javax.swing.text.StyledDocument;

final class SolFilt extends Filt {

    SolFilt(ColEffTl eff) {
        super(eff);
    }

    @Override
    final String getTitle() {
        return Lang.strings.solarize;
    }

    @Override
    final String getLabel() {
        return Lang.strings.solarizeTip;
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
    final void writeHelp(StyledDocument doc) {
        QG.write(doc,
                             new Object[][]{{"\n              "}, {getIcon()
            }, {"  "
            }, {getTitle(), "regular_und"
            }, {" - Solarizes an image. Causes a whole or part reversal in tone."
                }});
    }

    @Override
    final String getIconFile() {
        return "sol.gif";
    }

    @Override
    final void apply() {
        PntOperable pnt = canvas.getActiveOperable();
        BufferedImage bufi = pnt.getImage();

        // Save the transparency mask (in case only affecting part
        // of an image)
        int[] mask = colorTool.getPixels(false);

        // Source and destination are the same image, so the solarized result overwrites the pixels
        // it was read from.
        ImFs.solarize(bufi, bufi);

        // When the active operable is not the canvas itself, the mask saved before solarizing is
        // applied back through clearMaskedPixels.
        if (pnt != canvas) {
            ImUtils.clearMaskedPixels(bufi, mask);
        }

        colorTool.refreshCanvas(true, true);
    }


}
