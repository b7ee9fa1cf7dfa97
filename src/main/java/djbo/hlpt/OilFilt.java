package djbo.hlpt;

import com.sun.jimi.core.filters.Oil;

import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Filter which applies an oil paint effect to the image. Uses com.sun.jimi.core.filters Oil filter class.
 */
final class OilFilt extends Filt {

    // Parameters
    private int strength;

    /** Standard constructor. */
    OilFilt (final ColEffTl tool) {
        super (tool);
    }

    /**
     * Returns the title which is to be commonly used for this filter
     */
    @Override
    final String getTitle() {return Lang.strings.oilTitle; }

    /**
     * Returns the label which is to be commonly used for this filter
     */
    @Override
    final String getLabel() {return Lang.strings.oilLabel; }

    /**
     * Whether to show the preview box when this filter is being used
     * @return True if a preview box should be present, otherwise false
     */
    @Override
    final boolean isPreviewable() { return true; }

    /**
     * Whether this filter works on only part of the image when a selection has been made
     * @return True if this filter affects only the selection, otherwise false if the whole image will always be processed
     */
    @Override
    final boolean isSelectionAware() { return true; }

    /**
     * Writes help info for this tool into the specified document
     * @param doc Document object where help message is to be written
     */
    @Override
    final void writeHelp (final StyledDocument doc) {
        QG.write(doc, new Object[][] {
            {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, 
            {" - Changes the image so it looks more like an oil painted picture, with a choice of"},
            {"\n              strength from 1 (lowest) to 5 (highest).  Works best on pictures / photos rather than simple drawings."},
            {"\n              Please note that this takes a minute or two to run with very large images."}
        });
    }

    /** Returns the icon filename. */
    @Override
    final String getIconFile() { return "oil_effect.gif"; }

    /** Stores the chosen strength. */
    @Override
    final void saveSettings() {
        // The key must match the one read in createPanel, or the stored strength is never
        // restored.
        PFileManager.putInt ("col_eff_oil_str", strength);
    }

    /**
     * Builds a 1 to 5 strength slider with spinner, starting from the stored setting.
     */
    @Override
    final JPanel createPanel() {
        // Parameter panel
        final int storedStrength = PFileManager.getInt ("col_eff_oil_str", 1, 1, 5);
        // getInt is given a default of 1 and bounds of 1 to 5. The field is set here so apply
        // uses the stored value even if the slider is never moved.
        strength = storedStrength;

        // Strength slider
        final SlidAndSpin oilSS = new SlidAndSpin (0, 1.0, 5.0, storedStrength, 1.0);
        oilSS.setMajorTickSpacing (1);
        oilSS.setPaintTicks (true);
        oilSS.setPaintLabels (true);
        oilSS.setTickLabels (Lang.strings.lowLabel, null, Lang.strings.highLabel);
        oilSS.setSnapToTicks (true);
        oilSS.setLabelFont (frame.getFont().deriveFont (9f));
        oilSS.setToolTip (Lang.strings.oilTooltip);
        frame.registerComponent("EditableJComboBoxOrTextField", oilSS.getEditorField());
        oilSS.addListener (new ChangeListener() {
            public void stateChanged (final ChangeEvent evt) {
                strength = oilSS.getValue();
            }
        });
        frame.installKeyBindings(oilSS.getSlider(), null);
        return oilSS.getPanel();
    }

    /**
     * Converts the operable to a BufferedImage and runs it through the Jimi Oil filter in a
     * standard AWT producer and filter chain.
     */
    @Override
    final void apply() {
        final PntOperable operable = canvas.getActiveOperable();
        colorTool.getPixels (false);
        final BufferedImage selectedImg = ImUtils.composeOverCanvas(operable, null, canvas);
        final ImageProducer source = selectedImg.getSource();
        // Copies the field so the filter keeps the value in force when apply was called.
        final int strength = this.strength;
        final Oil filter = new Oil (source, strength); // Jimi filter
        final FilteredImageSource src = new FilteredImageSource (source, filter);
        // The canvas is refreshed only when applyImage reports that the image was taken.
        if (operable.pasteImage (frame.createImage (src))) {
            colorTool.refreshCanvas (true, false);
        }
    }

}
