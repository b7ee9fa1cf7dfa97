package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Numeric angle field, optionally with an icon and its own rotate button. It listens to its own
 * focus events to select the text on entry and reformat it on exit.
 */
final class RotTxFd implements FocusListener {

  private JTextField field;
  private JLabel iconLabel;
  private JPanel panel;
  private ActionListener actionListener;
  private boolean notifyOnFocusLost;
  private HIconSingleClickBtn iconButton;
  private HFrm frame;


  RotTxFd(boolean showIcon, String tooltip, boolean addRotateIcon, HFrm frame) {
    this(showIcon, tooltip, addRotateIcon, 2, frame);
  }

  /**
   * Constructor
   *
   * @param showIcon            defines whether to display an icon on the left of the field
   * @param tooltip             the textfield's tool tip; if null, a default tooltip is used
   * @param addRotateIcon       defines whether the textfield is associated with a rotate button,
   *                            in which case a click on the button will trigger an ActionEvent whose
   *                            source is the textfield; pressing Enter in the textfield clicks the button.
   * @param iconSpacing         the amount of horizontal space to put between text field and rotate icon.
   * @param frame               a reference to the HFrm that the RotTxFd is attached to.
   */
  RotTxFd(boolean showIcon, String tooltip, boolean addRotateIcon, int iconSpacing, HFrm frame) {

    this.frame = frame;
    // Starts at "0" and accepts values from -999999 to 999999.
    field = UIUtils.createNumericField("0", 4, false, new Double(-999999), new Double(999999), null);
    field.addFocusListener(this);
    field.setToolTipText((tooltip == null) ? Lang.strings.customAngleTip : tooltip);
    frame.registerComponent("EditableJComboBoxOrTextField", field);

    if (showIcon) {
      iconLabel = new JLabel(UIUtils.loadIcon("rotate.png"));
    }
    else {
      iconLabel = new JLabel("");
    }
    JPanel tmpPanel;
    if (addRotateIcon) {
      iconButton = UIUtils.createRotateButton();
      iconButton.setActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (actionListener != null) {
            actionListener.actionPerformed(new ActionEvent(field, 0, ""));
          }
        }
      });
      frame.installKeyBindings(iconButton.getButton(), null);

      field.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Pressing Enter in the field clicks the button, which then notifies actionListener with
          // the field as the source.
          iconButton.click();
        }
      });
    }

    tmpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, iconSpacing, 0));
    tmpPanel.add(iconLabel);
    tmpPanel.add(field);

    if (addRotateIcon) {
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT, iconSpacing, 0));
      panel.add(tmpPanel);
      panel.add(iconButton.getButton());
    }
    else {
      panel = tmpPanel;
    }
  }

  final void setFormattedText(String value) {
    if (value != null) {
      try {
        // We take up to 8 fraction digits.
        DecimalFormat df = new DecimalFormat("0.########");
        // Text that cannot be parsed is kept as given rather than replaced.
        double number = df.parse(value.trim()).doubleValue();
        field.setText(df.format(number));
      }
      catch (ParseException e) {
        field.setText(value);
      }
    }
  }


  final void setControlsVisible(boolean visible) {
    field.setVisible(visible);
    iconLabel.setVisible(visible);
    panel.setVisible(visible);
    if (iconButton != null) {
      iconButton.setVisible(visible);
    }
  }


  final void setActionListener(ActionListener l, boolean notifyOnFocusLost) {
    /* Without a rotate button, the listener is attached to the text field itself;
     * with one, the button's listener forwards its clicks to it. */
    if (iconButton == null) {
      // If we already added one, remove it first
      if (actionListener != null) {
        field.removeActionListener(actionListener);
      }
      field.addActionListener(l);
    }
    actionListener = l;
    this.notifyOnFocusLost = notifyOnFocusLost;
  }


  final JTextField getTextField() {
    return field;
  }

  final JPanel getPanel() {
    return panel;
  }

  final double getValue(boolean popupWarnings) {
    double angle = 0;
    String s;
    // Empty text returns 0 without a message. Text that fails to parse also returns 0, with a
    // dialog only if popupWarnings is set. DecimalFormat reads a leading number and ignores the
    // rest, so "12abc" gives 12.
    if ((s = field.getText()).length() > 0) {
      try {
        DecimalFormat df = new DecimalFormat("0.########");
        angle = df.parse(s).doubleValue();
        angle = Geo.normalize(angle);
      }
      catch (ParseException e) {
        if (popupWarnings) {
          JOptionPane.showMessageDialog(frame, Lang.strings.invalidAngleMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
        }
      }
    }
    return angle;
  }


  // BEGIN FocusListener Methods

  public final void focusGained(FocusEvent e) {
    field.selectAll();
  }

  public final void focusLost(FocusEvent e) {
    // Invalid text is reset to "0". Valid text is rounded to 8 fraction digits, so "12.123456789"
    // becomes "12.12345679".
    String s = field.getText();
    try {
      DecimalFormat df = new DecimalFormat("0.########");
      double number = df.parse(s.trim()).doubleValue();
      // We chop down the initial number to 8 digits max
      field.setText(df.format(number));
    }
    catch (ParseException e2) {
      field.setText("0");
    }
    // When enabled, this fires on every focus loss, even if the value did not change.
    if (notifyOnFocusLost && actionListener != null) {
      actionListener.actionPerformed(new ActionEvent(field, 0, ""));
    }
  }

  // END FocusListener Methods


}
