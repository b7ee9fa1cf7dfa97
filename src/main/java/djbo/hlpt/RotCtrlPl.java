package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Angle chooser made of fixed-angle radio buttons, a custom-angle field and a rotate button. Every
 * route notifies actionListener with this panel as the source, so the receiver calls getAngle to
 * read the choice.
 */
class RotCtrlPl extends JPanel {

  private JRadioButton rb90, rb180, rb270, rbCustom, rb0;
  private RotTxFd textField;
  private HIconSingleClickBtn iconButton;
  private ActionListener actionListener;
  private HFrm frame;

  /**
   * Constructor
   *
   * @param defaultSelection      the radio button selected initially: 1 for 90, 2 for 180,
   *                              3 for -90 and 4 for the custom angle.
   * @param defaultAngle          the angle to be inserted in the textfield of the custom angle.
   * @param text                  the string to display before the radio butttons; null will
   *                              cause a default label to be used.
   * @param addItemListeners      defines whether item listeners should be added to the radiobuttons. If false
   *                              only key listeners will be used.
   * @param has0Button            defines whether the "0" button must be available; it is selected
   *                              when no other button is. Without it, the 90 degrees button is the default.
   * @param frameReference        a reference to the HFrm that this RotCtrlPl is attached to.
   */
  RotCtrlPl(int defaultSelection, String defaultAngle, String text, boolean addItemListeners, boolean has0Button, HFrm frameReference) {

    final RotCtrlPl self = this;
    frame = frameReference;

    rb90 = new JRadioButton("90", defaultSelection == 1);
    rb180 = new JRadioButton("180", defaultSelection == 2);
    rb270 = new JRadioButton("-90", defaultSelection == 3);
    rbCustom = new JRadioButton("", defaultSelection == 4);
    if (has0Button) {
      // rb0 is selected only when no other button is. Any defaultSelection outside 1 to 4, such as
      // the 0 written by saveSettings, therefore selects it; without rb0, that case falls back to
      // rb90 below.
      rb0 = new JRadioButton("0", !rb90.isSelected() && !rb180.isSelected() && !rb270.isSelected() && !rbCustom.isSelected());
    }
    else {
      /* Default to the 90 degrees button only
       * if the other buttons are not selected. */
      rb90.setSelected(!rb180.isSelected() && !rb270.isSelected() && !rbCustom.isSelected());
    }

    rb90.setToolTipText(Lang.strings.rotate90Tip);
    rb180.setToolTipText(Lang.strings.rotate180Tip);
    rb270.setToolTipText(Lang.strings.rotateMinus90Tip);
    rbCustom.setToolTipText(Lang.strings.customAngleTip);
    if (rb0 != null) {
      rb0.setToolTipText(Lang.strings.noRotationTip);
    }

    // add item listeners
    if (addItemListeners) {
      final ItemListener listener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Switching buttons in a ButtonGroup also fires DESELECTED on the previous button;
          // reacting only to SELECTED gives one notification per change.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            if (actionListener != null) {
              actionListener.actionPerformed(new ActionEvent(self, 0, ""));
            }
          }
        }
      };
      rb90.addItemListener(listener);
      rb180.addItemListener(listener);
      rb270.addItemListener(listener);
      rbCustom.addItemListener(listener);
      if (rb0 != null) rb0.addItemListener(listener);
    }
    else {
      // iconButton is assigned only further down, which works because key events arrive after
      // construction.
      KeyAdapter keyAdapter = new KeyAdapter() {
        public void keyTyped(KeyEvent e) {
          if (e.getKeyChar() == '\n') {
            iconButton.click();
          }
        }
      };
      rb90.addKeyListener(keyAdapter);
      rb180.addKeyListener(keyAdapter);
      rb270.addKeyListener(keyAdapter);
      rbCustom.addKeyListener(keyAdapter);
      if (rb0 != null) rb0.addKeyListener(keyAdapter);
    }

    frame.installKeyBindings(rb90, null);
    frame.installKeyBindings(rb180, null);
    frame.installKeyBindings(rb270, null);
    frame.installKeyBindings(rbCustom, null);
    if (rb0 != null) {
      frame.installKeyBindings(rb0, null);
    }

    // Put the buttons in a javax.swing.ButtonGroup.
    ButtonGroup bGroup = new ButtonGroup();
    bGroup.add(rb90);
    bGroup.add(rb180);
    bGroup.add(rb270);
    bGroup.add(rbCustom);
    if (rb0 != null) {
      bGroup.add(rb0);
    }

    // Create the button that initiates the rotation.
    iconButton = UIUtils.createRotateButton();
    final ActionListener bActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (actionListener != null) {
          actionListener.actionPerformed(new ActionEvent(self, 0, ""));
        }
      }
    };
    iconButton.setActionListener(bActionListener);

    // The field is created without its own rotate button, so setActionListener attaches
    // bActionListener directly to it and pressing Enter there notifies just like a click.
    textField = new RotTxFd(false, rbCustom.getToolTipText(), false, frame);
    /* The textfield notifies the same listener as the button; when item listeners
     * are used, it also does so when it loses focus. */
    textField.setActionListener(bActionListener, addItemListeners);

    frame.installKeyBindings(iconButton.getButton(), null);

    // Put the default angle in the textfield.
    try {
      // We take up to 8 fraction digits.
      DecimalFormat df = new DecimalFormat("0.########");
      // defaultAngle must be non-null. Unparseable text is caught and leaves the field at its
      // initial "0".
      double angle = df.parse(defaultAngle).doubleValue();
      textField.setFormattedText(df.format(angle));
    }
    catch (ParseException e) {
      // keep the textfield's current value
    }

    // Add a focus listener to the textfield that selects the custom angle radio button.
    textField.getTextField().addFocusListener(new FocusAdapter() {
      // Focusing the field selects the custom button, so getAngle then reads the field.
      public void focusGained(FocusEvent e) {
        rbCustom.setSelected(true);
      }
    });

    JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
    p2.add(rbCustom);
    p2.add(textField.getPanel());

    // When rb0 is present, this one-row grid gets a fourth column, since GridLayout adds columns
    // when the row count is fixed.
    JPanel p3 = new JPanel(new GridLayout(1, 3));
    p3.add(rb270);
    if (rb0 != null) {
      p3.add(rb0);
    }
    p3.add(rb90);
    p3.add(rb180);

    JPanel p4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
    p4.add(p2);
    p4.add(iconButton.getButton());

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(p3, BorderLayout.NORTH);
    panel.add(p4, BorderLayout.SOUTH);

    this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    if (text != null) {
      add(new JLabel(text));
    }
    else {
      add(new JLabel("  " + Lang.strings.angleLabel + ":  "));
    }
    this.add(panel);
  }


  /**
   * Returns a reference to the iconButton.
   *
   * @return the HIconSingleClickBtn that initiates the rotation, using the angle selected in the radio buttons or the textfield.
   */
  final HIconSingleClickBtn getIconButton() {
    return iconButton;
  }

  /**
   * Returns the custom angle field.
   */
  final RotTxFd getRotationInput() {
    return textField;
  }


  /**
   * Returns the rotation angle for the selected radio button.
   *
   * @param popupWarnings defines whether a message should be displayed when the content of the
   *                      angle field cannot be parsed.
   * @return the rotation angle as a double.
   */
  final double getAngle(boolean popupWarnings) {
    // The "-90" button reports 270.0, the same rotation expressed as a positive angle.
    if (rb90.isSelected()) return 90.0;
    else if (rb180.isSelected()) return 180.0;
    else if (rb270.isSelected()) return 270.0;
    else if (rbCustom.isSelected()) {
      return textField.getValue(popupWarnings);
    }
    else if (rb0 != null && rb0.isSelected()) {
      return 0.0;
    }
    // Reached only when no button in the group is selected.
    return Double.NaN;
  }


  /**
   * Sets the action listener that is notified when the button is clicked
   */
  final void setActionListener(ActionListener l) {
    actionListener = l;
  }


  /**
   * Saves the current settings to the PFileManager.
   * @param ctrlSettingKey the key of the control settings in PFileManager.
   * @param textFieldKey the key of the text field's content in PFileManager.
   */
  final void saveSettings(String ctrlSettingKey, String textFieldKey) {
    // These codes match the constructor's defaultSelection. rb0, or no selection, is saved as 0,
    // which the constructor turns back into the default button.
    int selectedCtrl = 0;
    if (rb90.isSelected()) selectedCtrl = 1;
    else if (rb180.isSelected()) selectedCtrl = 2;
    else if (rb270.isSelected()) selectedCtrl = 3;
    else if (rbCustom.isSelected()) selectedCtrl = 4;
    PFileManager.putInt(ctrlSettingKey, selectedCtrl);
    // The raw text is saved, and the constructor parses it again as defaultAngle.
    PFileManager.putString(textFieldKey, textField.getTextField().getText());
  }


}
