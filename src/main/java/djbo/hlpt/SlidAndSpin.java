/*
 * Pairs a JSlider and a JSpinner behind a JLabel in one FlowLayout panel and keeps both on a
 * single shared double value. Moving the slider stores its whole number, writes it into the
 * spinner's text field and notifies the registered listeners. Changing the spinner stores its
 * double, moves the slider to the rounded value and notifies the same listeners. Listeners receive
 * the slider's or spinner's own ChangeEvent, which isOwnEvent recognises, and the remaining
 * setters pass tick, label, font and tooltip settings through to the inner components.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//! A component that contains a slider and a spin control. The user can
//! input data by changing the value of either control, which updates
//! the other. The slider and spinner are in a JPanel after a label.
//! Changing one control updates the other, the underlying value, and
//! notifies any listener.
//! 

final class SlidAndSpin {
    private JSlider slid;
    private JSpinner spin;
    private JLabel icon;
    private JPanel panel;
    /**
     * Receivers of every value change from either control, in the order they were added; null is
     * never stored.
     */
    private List<ChangeListener> listeners = new LinkedList<>();
    /**
     * When true, slider changes are forwarded even while the knob is still being dragged; when
     * false, only the value on release is forwarded.
     */
    private boolean notifyWhileAdjusting = true;
    /**
     * The current value: a double when it comes from the spinner, a whole number when it comes
     * from the slider; getValue rounds it.
     */
    private double value;

    SlidAndSpin(int orientation, double min, double max, double value,
                double step) {
        // The slider works in ints, so its bounds and start are rounded half up: a min of 0.5 and
        // a max of 10.4 give a slider range of 1 to 10, while the spinner keeps the exact doubles.
        this.slid = new JSlider(orientation, (int)Math.round(min),
                               (int)Math.round(max), (int)Math.round(value));
        this.spin =
                new JSpinner(new SpinnerNumberModel(value, min, max, step));
        this.value = value;

        // Use FlowLayout to cope with any label
        this.panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        this.icon = new JLabel();
        panel.add(icon);
        panel.add(slid);
        panel.add(spin);

        slid.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean isAdjusting = slid.getValueIsAdjusting();
                int val = slid.getValue();
                // Comparing with the rounded stored value drops the echo of the spinner listener:
                // after the spinner stores 3.6 and moves the slider to 4, round(3.6) is 4, so
                // nothing is written or notified a second time.
                if (val != (int)Math.round(SlidAndSpin.this.value)) {
                    SlidAndSpin.this.value = val;

                    // Keep the spinner's text in step with the slider
                    setEditorText(String.valueOf(val));

                    // Listeners get the slider's own ChangeEvent, so its source is the slider.
                    if (notifyWhileAdjusting || !isAdjusting) {
                        for (ChangeListener l : SlidAndSpin.this.listeners) {
                            l.stateChanged(e);
                        }
                    }
                }
            }
        });
        spin.addChangeListener(new ChangeListener() {
                                   public void stateChanged(ChangeEvent e) {
                                       // The model value is read through its string form, so
                                       // whichever Number the model holds ends up as a double.
                                       double newVal =
                                               Double.parseDouble(spin.getValue().toString());
                                       if (newVal != SlidAndSpin.this.value) {
                                           // The value is stored before the slider moves because
                                           // slid.setValue fires the slider listener at once, and
                                           // that listener must already see the new value to treat
                                           // the event as an echo.
                                           SlidAndSpin.this.value = newVal;
                                           slid.setValue((int)Math.round(newVal));
                                           for (ChangeListener l :
                                                SlidAndSpin.this.listeners) {
                                               l.stateChanged(e);
                                           }
                                       }
                                   }
                               });
    }

    /**
     * The loaded image is shown in the leading label, next to any text set by setLabelText.
     */
    final void setIcon(String path) {
        icon.setIcon(UIUtils.loadIcon(path));
    }

    final void setLabelText(String text) {
        icon.setText(text);
    }

    final void setMajorTickSpacing(int space) {
        slid.setMajorTickSpacing(space);
    }

    final void setMinorTickSpacing(int space) {
        slid.setMinorTickSpacing(space);
    }

    final void setPaintTicks(boolean b) {
        slid.setPaintTicks(b);
    }

    final void setPaintLabels(boolean b) {
        slid.setPaintLabels(b);
    }

    /**
     * Builds a label table with entries at the slider's minimum, at its integer midpoint when
     * midLabel is non-null, and at its maximum; for a 10 to 21 range the midpoint key is (21 - 10)
     * / 2 + 10 = 15. The labels only show once setPaintLabels(true) is set.
     */
    final void setTickLabels(String minLabel, String midLabel,
                             String maxLabel) {
        Hashtable t = new Hashtable(midLabel == null ? 2 : 3);
        t.put(slid.getMinimum(), new JLabel(minLabel));
        if (midLabel != null) {
            t.put((slid.getMaximum() - slid.getMinimum()) / 2 +
                  slid.getMinimum(), new JLabel(midLabel));
        }
        t.put(slid.getMaximum(), new JLabel(maxLabel));
        slid.setLabelTable(t);
    }

    final void setSnapToTicks(boolean b) {
        slid.setSnapToTicks(b);
    }

    /**
     * Puts the same tooltip on the slider, the spinner, the spinner's text field when its editor
     * is a NumberEditor, and the label, so hovering over any part shows it.
     */
    final void setToolTip(String s) {
        slid.setToolTipText(s);
        spin.setToolTipText(s);
        if (spin.getEditor() instanceof JSpinner.NumberEditor) {
            ((JSpinner.NumberEditor)spin.getEditor()).getTextField().setToolTipText(s);
        }
        icon.setToolTipText(s);
    }

    /**
     * Only labels already in the slider's label table are changed, so this must run after that
     * table exists; entries that are not JComponents are skipped.
     */
    final void setLabelFont(Font f) {
        for (Enumeration e = slid.getLabelTable().elements();
             e.hasMoreElements(); ) {
            Object elem = e.nextElement();
            if (elem instanceof JComponent) {
                ((JComponent)elem).setFont(f);
            }
        }
    }

    /**
     * Null is ignored; a listener added twice is kept twice and is notified twice per change.
     */
    final void addListener(ChangeListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    /**
     * True when the event came from this slider or spinner, which are the sources of every event
     * passed to the listeners.
     */
    final boolean isOwnEvent(EventObject e) {
        // Check if an event is from any of the components here
        if (e.getSource() != slid && e.getSource() != spin) {
            return false;
        }
        return true;
    }

    final JPanel getPanel() {
        return panel;
    }

    final JSlider getSlider() {
        return slid;
    }

    /**
     * A spinner value is rounded half up, so 2.5 returns 3.
     */
    final int getValue() {
        return (int)Math.round(value);
    }

    final JTextField getEditorField() {
        return UIUtils.getSpinnerTextField(spin);
    }

    /**
     * Writes only the editor's text field, not the spinner model, and does nothing when the editor
     * is not a NumberEditor.
     */
    private void setEditorText(String text) {
        if (spin.getEditor() instanceof JSpinner.NumberEditor) {
            ((JSpinner.NumberEditor)spin.getEditor()).getTextField().setText(text);
        }
    }

    /**
     * Moves only the slider. Its listener then updates the stored value and the spinner text and
     * notifies listeners, but only when newVal differs from the rounded current value; the slider
     * clamps values that are out of range.
     */
    final void setValue(int newVal) {
        slid.setValue(newVal);
    }
}
