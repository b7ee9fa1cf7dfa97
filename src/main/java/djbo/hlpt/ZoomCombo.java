/*
 * Wraps an optionally editable combo box of zoom percentages, with an optional label, in a panel
 * and keeps the current zoom as a fraction where 1 means 100%. The constructor parses the starting
 * text. An action listener parses each chosen or typed value by stripping a trailing percent sign
 * and dividing by 100, then notifies the single registered ChangeListener when the value differs
 * from the stored zoom. setZoom clamps a value, stores it and writes it back to the editor as a
 * percentage.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ZoomCombo
{
    private final HFrm frame;
    private final JComboBox combo;
    private final JLabel label; // zoom % text label
    private final JPanel panel;
    /**
     * Both bounds are in fraction units like zoom; setupEditor passes maxZoom times 100 to the
     * numeric filter to match typed percentages.
     */
    private final float minZoom, maxZoom;

    private float zoom;  // the float value zoom %, eg. 1 = 100% or 16 = 1600%


    ZoomCombo(final String[] options, String startingValue,
        final float minValue, final float maxValue, final String labelText,
                                         final String toolTip,
                                         final boolean editable, final HFrm frame)
    {
        this.frame = frame;

        minZoom = minValue;
        maxZoom = maxValue;

        combo = new JComboBox(options);
        // Shows every option without a scrollbar.
        combo.setMaximumRowCount(options.length);
        combo.setEditable(editable); // this means the user can type the value as well

        combo.setPreferredSize(new Dimension(83, combo.getPreferredSize().height));
        combo.setToolTipText(toolTip);

        setupEditor();

        combo.setSelectedItem(startingValue);


        if(startingValue.endsWith("%"))
            startingValue = startingValue.substring(0, startingValue.length() - 1);

        // E.g. "150%" becomes "150", parses to 150 and gives a zoom of 1.5; text that does not
        // start with a number falls back to 1.0.
        try {
            final NumberFormat format = new DecimalFormat("0.########");
            zoom = (float) format.parse(startingValue).doubleValue() / 100.0f;
        } catch(final ParseException parseEx) {
            zoom = 100 / 100.0f; // 100%
        }


        panel = new JPanel(new BorderLayout(2, 0));
        // The label is only created for non-empty text; otherwise the field stays null and the
        // combo fills the panel.
        if(labelText != null && labelText.length() > 0) {
            label = new JLabel(labelText);
            panel.add(this.label, BorderLayout.WEST);
        }
        else label = null;
        panel.add(this.combo, BorderLayout.CENTER);


        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent evt)
            {
                String newValue;
                // Both picking a list entry and confirming typed text arrive here; the value is
                // trimmed and one trailing percent sign is removed before parsing.
                newValue = ((String)combo.getSelectedItem()).trim();

                if(newValue.endsWith("%"))
                    newValue = newValue.substring(0, newValue.length() - 1);

                // convert the value to a number
                Number value = null;

                boolean parseError = false;

                try {
                    final NumberFormat format = new DecimalFormat("0.########");
                    value = new Double(format.parse(newValue).doubleValue());
                } catch(final ParseException parseEx) {
                    parseError = true;
                }

                // Unparseable input is replaced in the editor by the current zoom, and no listener
                // is notified.
                if(parseError) {
                    setZoom(zoom);
                    return;
                }

                float newZoom = (float) (value.doubleValue() / 100.0f); // get the zoom value (eg 1.8 for 180%)

                if(newZoom < 0)                         // restrict lower & upper bound
                    newZoom = 0;
                else if(newZoom > ZoomCombo.this.maxZoom)
                    setZoom(maxZoom);

                // The listener only hears about a value different from the stored zoom. The
                // event's source is the new zoom as a Float, and zoom itself is not updated here.
                if(listener != null && newZoom != zoom)
                    listener.stateChanged(new ChangeEvent(newZoom));
            }
        });
    }

    final void setSelected(final Object objectSelect)  {  combo.setSelectedItem(objectSelect); }

    final void syncFromEditor()  {  combo.setSelectedItem(combo.getEditor().getItem()); } // fires the action listener

    final float getZoom()                       { return zoom; }

    private ChangeListener listener;

    final float setZoom(float z) // clamps the zoom and shows it in the combo box
    {
            // A negative value becomes minZoom and anything above maxZoom becomes maxZoom. The
            // "#.##%" format multiplies by 100, so 1.5 shows as "150%" and 2 as "200%".
            if (z < 0) z = minZoom;
            if (z > maxZoom) z = maxZoom;
            Format format;
            format = new DecimalFormat("#.##%");
            combo.getEditor().setItem(format.format(z));

            zoom = z;
        return zoom;
    }

    final void setChangeListener(final ChangeListener cl)
    { listener = cl; }

    final JPanel getPanel()   { return panel; }
    final void setupEditor()
    {

        // Zoom box setup - make edit box only allow numbers to be added
        final Component maybeJTextField = combo.getEditor().getEditorComponent();

        // The numeric filter is only applied when the editor is a JTextField; it gets minZoom,
        // maxZoom times 100 and '%' as an extra allowed character.
        if(maybeJTextField instanceof JTextField) {
            UIUtils.applyNumericFilter((JTextField)maybeJTextField, false
                    , new Double(this.minZoom), new Double(this.maxZoom * 100.0), new char[]{'%'} );
        }
        setZoom(zoom); // show the current zoom in the editor
        // Registration is skipped when no frame was given.
        if(frame != null)
            frame.registerComponent("EditableJComboBoxOrTextField", maybeJTextField);
    }
}
