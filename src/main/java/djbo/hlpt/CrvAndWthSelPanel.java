/*
 * Builds a panel with six mutually exclusive curve-shape toggle buttons and a width spinner. Every
 * change is written straight back into the caller's sets array, so the caller reads the choices
 * from that array rather than from the panel.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class CrvAndWthSelPanel extends JPanel {

    // sets[0] holds the selected curve index, sets[1] the width; both are updated in place
    CrvAndWthSelPanel(final int minWih, final int maxWih, final Object[] sets, final HFrm frm) {
        // Values are parsed through string concatenation, so each slot may hold an Integer or the
        // String written by the listeners below. A non-numeric value throws NumberFormatException,
        // and a width outside minWih..maxWih makes SpinnerNumberModel throw
        // IllegalArgumentException.
        int ind = Integer.parseInt("" + sets[0]);
        int width = Integer.parseInt("" + sets[1]);
        JSpinner wihSpn = new JSpinner(new SpinnerNumberModel(width, minWih, maxWih, 1));
        wihSpn.setToolTipText(Lang.strings.spinnerTip);
        frm.registerComponent("EditableJComboBoxOrTextField",
                UIUtils.getSpinnerTextField(wihSpn));
        wihSpn.addChangeListener(new ChangeListener() {

            public void stateChanged(final ChangeEvent e) {
                // Stores the spinner's value object, an Integer for this integer model.
                sets[1] = ((JSpinner) e.getSource()).getValue();
            }
        });

        final ActionListener actLst = new ActionListener() {

            public void actionPerformed(final ActionEvent evt) {
                // Stores the button's action command, so sets[0] becomes the index as a String
                // such as "3".
                sets[0] = evt.getActionCommand();
            }
        };
        JToggleButton linBut = UIUtils.createToggleButtonFromName("curve_linear.gif", true, 5, 4, Lang.strings.curveLinearTip);
        JToggleButton rndBut = UIUtils.createToggleButtonFromName("curve_round.gif", true, 5, 4, Lang.strings.curveRoundTip);
        JToggleButton invRndBut = UIUtils.createToggleButtonFromName("curve_inv_round.gif", true, 5, 4, Lang.strings.curveInvRoundTip);
        JToggleButton sBut = UIUtils.createToggleButtonFromName("curve_s.gif", true, 5, 4, Lang.strings.curveSTip);
        JToggleButton stpBut = UIUtils.createToggleButtonFromName("curve_stepped.gif", true, 5, 4, Lang.strings.curveSteppedTip);
        JToggleButton fltZeBut = UIUtils.createToggleButtonFromName("curve_flatzero.gif", true, 5, 4, Lang.strings.curveFlatZeroTip);
        ButtonGroup mnMthGrp = new ButtonGroup();

        JPanel mainPanel = new JPanel(new GridLayout(1, 6));
        // The array order fixes each button's index, from 0 for the first to 5 for the last, and
        // the loop uses that index as the action command.
        final JToggleButton[] buts = {linBut, rndBut, invRndBut, sBut, stpBut, fltZeBut};
        JToggleButton but;
        for (int i = 0; i < buts.length; i++) {
            but = buts[i];
            but.setActionCommand(String.valueOf(i));
            // Only the button whose index equals sets[0] starts selected; an index outside 0..5
            // leaves all six unselected until one is clicked.
            but.setSelected(i == ind);
            but.addActionListener(actLst);
            frm.installKeyBindings(but, null);
            // The ButtonGroup keeps at most one of the six selected.
            mnMthGrp.add(but);
            mainPanel.add(but);
        }

        JPanel crvPnl = new JPanel(new BorderLayout());
        crvPnl.add(new JLabel(Lang.strings.shapeLabel + ": "), "West");
        crvPnl.add(mainPanel, "Center");
        JPanel wihPnl = new JPanel(new BorderLayout());
        wihPnl.add(new JLabel(Lang.strings.widthLabel + ": "), "West");
        wihPnl.add(wihSpn, "Center");
        setLayout(new BorderLayout());
        add(crvPnl, "North");
        add(wihPnl, "South");
    }
}
