package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box used to select the cap style for line ends.
 *
 */
final class LnEndCmbo extends AbstractHlCmbo {

    LnEndCmbo(HFrm frm) {
        super(frm);
    }

    @Override
    final String getDefaultToolTip() {return Lang.strings.lineEndTooltip;}

    @Override
    final String getLabelText() {return Lang.strings.lineEndLabel + ": ";}

    @Override
    final int getMaxRowCount() {return 10;}

    @Override
    final ListCellRenderer getRenderer() {return new _LineEndStyleComboRenderer();}

    //cap styles: butt, square, round
    @Override
    final Object[] getItems() {return new Object[] {new Integer(0), new Integer(2), new Integer(1)};}

    /**
     * The cast holds because getItems supplies only Integer cap values; a non-Integer item
     * would throw ClassCastException.
     */
    final int getSelectedLineEnd() {return ((Integer) getCombo().getSelectedItem()).intValue();}

    /**
     * ListCellRenderer for combo box showing a sample of each line end style
     */
    private class _LineEndStyleComboRenderer extends JLabel implements ListCellRenderer {
        private _LineEndStyleComboRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
            setPreferredSize(new Dimension(80, 13));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index,
                										  boolean isSelected, boolean cellHasFocus) {
            // Values are the BasicStroke cap constants from getItems: 0 is butt, 1 round, 2
            // square; any other value falls to the round branch.
            int style = ((Integer) value).intValue();

            //Set the colors.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            BufferedImage bufferedIcon = ImUtils.createArgb(30, 13);
            Graphics2D g = bufferedIcon.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setColor(ImUtils.TRANSPARENT);
            // Fills with a transparent colour so the icon background shows the list's selection or
            // normal background behind it.
            g.fillRect(0, 0, 30, 13);
            String txt;

            //draw line decor sample marker:
            if (style == BasicStroke.CAP_BUTT) {
                txt = Lang.strings.lineEndButt;
                g.setColor(new Color(0x99, 0x33, 0));
            } else if (style == BasicStroke.CAP_SQUARE) {
                txt = Lang.strings.lineEndSquare;
                g.setColor(new Color(0x4D, 0x4D, 0));
            } else {
                txt = Lang.strings.lineEndRound;
                g.setColor(new Color(0x99, 0, 0x99));
            }
            // The 8-pixel stroke drawn with the selected cap shows the end style; the line runs
            // from x 8 to 22, leaving 8 pixels on each side for square or round caps to extend by
            // half the width (4).
            g.setStroke(new BasicStroke(8, style, BasicStroke.JOIN_ROUND));
            g.drawLine(8, 7, 22, 7);

            g.setColor(Color.white);
            // A thin butt-capped white line over the wide one marks the nominal segment length, so
            // the part the cap adds past it stays visible.
            g.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            g.drawLine(8, 7, 22, 7);
            g.dispose();

            setIcon(new ImageIcon(bufferedIcon));
            setText(txt);
            setFont(list.getFont());
            return this;
        }
    }

}
