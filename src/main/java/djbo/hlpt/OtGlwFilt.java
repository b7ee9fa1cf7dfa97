package djbo.hlpt;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * Placeholder filter with no title, no help text, no controls and no effect.
 */
final class OtGlwFilt extends Filt {

    OtGlwFilt(ColEffTl tool) {
        super(tool);
    }

    /**
     * Returns the title which is to be commonly used for this filter
     */
    @Override
    final String getTitle() { return null; }

    /**
     * Returns the label which is to be commonly used for this filter
     */
    @Override
    final String getLabel() { return null; }

    /**
     * Whether to show the preview box when this filter is being used
     * @return True if a preview box should be present, otherwise false
     */
    @Override
    final boolean isPreviewable() { return false; }

    /**
     * Whether this filter works on only part of the image when a selection has been made
     * @return True if this filter affects only the selection, otherwise false if the whole image will always be processed
     */
    @Override
    final boolean isSelectionAware() { return true; }

    /**
     * Writes help info for this tool into the specified document; this filter writes nothing
     * @param doc Document object where help message is to be written
     */
    @Override
    final void writeHelp (final StyledDocument doc) {
    }

    /** Returns the icon filename. */
    @Override
    final String getIconFile() { return "feather.gif"; }


    /**
     * Nothing to store, as this filter has no parameters.
     */
    @Override
    final void saveSettings() {
    }

    /** Invoked when the Panel is created - in this filter, nothing is needed for this subclass */
    @Override
    final JPanel createPanel() {
        // An empty panel is returned, never null, so the caller always gets a component to lay
        // out.
        return new JPanel();
    }

    /** Applies this filter to the image */
    @Override
    final void apply() {
    }

}
