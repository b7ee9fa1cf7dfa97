package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Filter which reduces image noise or graininess
 */
public class NoiseRedFilt extends Filt {

    /**
     * Must stay within the bar's 0 to 200 range, or apply's threshold falls outside 0.0 to 1.0.
     */
    private int strength; // 0 to 200
    private int repeats; // 1 to 5

    /** Standard constructor. */
    NoiseRedFilt(final ColEffTl tool) {
        super(tool);
    }

    /**
     * Returns the title which is to be commonly used for this filter
     */
    @Override
    final String getTitle() {return Lang.strings.noiseRedTitle; }

    /**
     * Returns the label which is to be commonly used for this filter
     */
    @Override
    final String getLabel() {return Lang.strings.noiseRedLabel; }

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
    final void writeHelp(final StyledDocument doc) {
        QG.write(doc, new Object[][] {
            {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"}, {" - Reduces noise or graininess in the image by smoothing. The more you move"}, 
            {"\n              "}, {"the "}, {"Stength", "regular_und"}, {" and "}, {"Repeats", "regular_und"}, {" sliders across, the more HeliosPaint will try to decrease image graininess."},
            {"\n              Please note that this takes a minute or so to run with very large images."}
        });
    }

    /** Returns the icon filename. */
    @Override
    final String getIconFile() { return "noise_red_filter.gif"; }

    /** Invoked when the Panel is created - in this filter, composed of strength and repeats options */
    @Override
    final JPanel createPanel() {
        // Parameter panel
        final ColChannelBar bar = ColChannelBFactory.triangleBar (200, 18, true, Color.lightGray, Color.darkGray, 0.0, 200.0, 0.0, // min val, max val, init val
                                                 (byte) 1, 1.0, null);
        bar.setToolTip (Lang.strings.strengthTooltip);
        bar.attachTo (frame);
        // Unlike other filters, no stored value is loaded: strength starts at 0 to match the bar's
        // initial 0.0, and repeats starts at 1 to match the spinner's initial 1.0.
        strength = 0; // reset overall strength to 0 on opening - do not use stored value
        repeats = 1;
        final JPanel barPanel = new JPanel (new BorderLayout());
        barPanel.add (new JLabel (" " + Lang.strings.strengthText + ":  "), BorderLayout.WEST);
        barPanel.add (bar.getPanel(), BorderLayout.EAST);
        bar.setChangeListener (new ChangeListener() {
            public void stateChanged (final ChangeEvent evt) {
                // Keeps strength an integer in the bar's 0 to 200 range, which is what apply
                // expects.
                strength = bar.getRoundedValue();
            }
        }, true);

        // Repeats slider
        final SlidAndSpin spin = new SlidAndSpin (0, 1.0, 5.0, 1.0, 1.0);
        spin.setMajorTickSpacing (1);
        spin.setPaintTicks (true);
        spin.setPaintLabels (true);
        spin.setTickLabels (Lang.strings.lowLabel, null, Lang.strings.highLabel);
        spin.setSnapToTicks (true);
        spin.setLabelFont (frame.getFont().deriveFont (9.0f));
        spin.setToolTip (Lang.strings.repeatsTooltip);
        frame.registerComponent("EditableJComboBoxOrTextField", spin.getEditorField());
        spin.addListener (new ChangeListener() {
            public void stateChanged (final ChangeEvent evt) {
                repeats = spin.getValue();
            }
        });
        final JPanel spinPanel = new JPanel (new BorderLayout());
        spinPanel.add (new JLabel (" " + Lang.strings.repeatsLabel + ":  "), BorderLayout.WEST);
        spinPanel.add (spin.getPanel(), BorderLayout.CENTER);
        frame.installKeyBindings(spin.getSlider(), null);

        setResetListener (new ResetFilterControlsListener() { 
            // Widgets and fields are both set, so the panel and the values used by apply stay in
            // step after a reset.
            public final void reset() { bar.setValue (0.0); spin.setValue (1); strength = 0; repeats = 1; }
        });

        final JPanel panel = new JPanel (new BorderLayout());
        panel.add (barPanel, BorderLayout.NORTH);
        panel.add (spinPanel, BorderLayout.SOUTH);
        return panel;
    }

    /** Applies this filter to the image */
    @Override
    final void apply() {
        final PntOperable operable = canvas.getActiveOperable();
        final int w = operable.getImageWidth(), h = operable.getImageHeight();
        // Maps strength 0..200 onto a threshold from 1.0 down to 0.0, so a stronger setting passes
        // a lower threshold; 0 gives 1.0, 100 gives 0.5, 200 gives 0.0.
        final double thresh = (double)(200 - strength) * 0.005;

        final BufferedImage bi = ImUtils.createArgb (w, h);
        // Fills a fresh ARGB image the size of the operable, one row of w pixels per scan line, so
        // the filter works on a copy of the colour tool's pixels.
        bi.setRGB (0, 0, w, h, colorTool.getPixels (false), 0, w);

        // The operable's mask goes in with the image, matching isSelectionAware returning true;
        // repeats is always 1 to 5 here.
        ImFs.applyAdaptiveMedian (thresh, repeats, bi, operable.getImage());
        colorTool.refreshCanvas (true, true);
    }

}
