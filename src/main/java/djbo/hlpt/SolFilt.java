package djbo.hlpt;

import java.awt.image.BufferedImage;

import javax.swing.text.StyledDocument;

final class SolFilt extends Filt {

    SolFilt(ColEffTl eff) {
        super(eff);
    }

    @Override
    final String getDisplayName() {
        return Lang.texts.solarize;
    }

    @Override
    final String getHint() {
        return Lang.texts.solarizeTip;
    }

    @Override
    final boolean isInstant() {
        return true;
    }

    @Override
    final boolean supportsSelection() {
        return true;
    }

    @Override
    final void appendHelp(StyledDocument doc) {
        QG.write(doc,
                             new Object[][]{{"\n              "}, {getIcon()
            }, {"  "
            }, {getDisplayName(), "regular_und"
            }, {" - Solarizes an image. Causes a whole or part reversal in tone."
                }});
    }

    @Override
    final String getIconName() {
        return "sol.gif";
    }

    @Override
    final void applyFilter() {
        // The pixels are changed in place in the filter image; the tool refresh afterwards shows
        // the result.
        PntOperable pnt = target.createFilters();
        BufferedImage bufi = pnt.getImage();

        // Save the transparency mask (in case only affecting part
        // of an image)
        int[] mask = effectTool.getPixels(false);

        ImFs.solarize(bufi, bufi);

        // A different operable means only a selection is affected, so pixels outside the saved
        // mask are cleared again.
        if (pnt != target) {
            ImUtils.clearMaskedPixels(bufi, mask);
        }

        effectTool.refreshCanvas(true, true);
    }


}
