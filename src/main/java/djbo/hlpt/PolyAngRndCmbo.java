/*
 * Provides a combo box, built on AbstractHlCmbo, for choosing how much polygon corners are
 * rounded. The choices run from 0 to 100 percent in steps of 5. Each list cell shows the
 * percentage next to an icon of a three-point polygon drawn with that setting. getSelectedAngle
 * unboxes the chosen Integer item.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class PolyAngRndCmbo
    extends AbstractHlCmbo
{


    PolyAngRndCmbo(HFrm frm)
    {
        super(frm);
    }

    PolyAngRndCmbo(HFrm frm,
                   int value)
    {
        super(frm,
              value);
    }

    @Override
    final String getDefaultToolTip()
    {
        return null;
    }

    @Override
    final String getLabelText()
    {
        return Lang.strings.polygonRoundingLabel;
    }

    @Override
    final ListCellRenderer getRenderer()
    {
        return new _PolyAngRndComboRenderer();
    }

    @Override
    final Object[] getItems()
    {
        // Twenty-one items from 0 to 100 in steps of 5, matching getMaxRowCount.
        Object[] items = new Object[21];
        for (int i = 0, value = 0; i < items.length; i++, value += 5)
        {
            items[i] = new Integer(value);
        }
        return items;
    }

    @Override
    final int getMaxRowCount()
    {
        return 21;
    }

    final int getSelectedAngle()
    {
        // Requires a selected item; the item is cast to Integer and unboxed, so only the values
        // from getItems are expected.
        return ((Integer) getCombo().getSelectedItem()).intValue();
    }



    /**
     * Renders each Integer item as a label with an icon and a percent text. The same instance is
     * reconfigured and returned for every cell.
     */
    static class _PolyAngRndComboRenderer
        extends JLabel
        implements ListCellRenderer
    {


        private _PolyAngRndComboRenderer()
        {
            // A JLabel is not opaque by default, so without this call the selection background
            // would not be painted.
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
            setPreferredSize(new Dimension(97,
                                           18));
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            int angleRnd = ((Integer) value).intValue();
            Color bg, fg;
            if (isSelected)
            {
                bg = list.getSelectionBackground();
                fg = list.getSelectionForeground();
            }
            else
            {
                bg = list.getBackground();
                fg = list.getForeground();
            }
            // The foreground is passed through Cols.adjustBrightness before use. The same adjusted
            // color fills the icon, so the text and the shape match.
            fg = Cols.adjustBrightness(fg,
                                       -30,
                                       0);
            setBackground(bg);
            setForeground(fg);
            setIcon(renderAngleIcon(angleRnd,
                                    fg));
            setText(angleRnd + "%");
            setFont(list.getFont());
            return this;
        }


        /**
         * Builds an 18 by 18 ARGB icon and fills the polygon in the given color with antialiasing.
         * A new image is created on every call.
         */
        static ImageIcon renderAngleIcon(int angleRnd,
                                         Color fg)
        {
            BufferedImage icon = ImUtils.createArgb(18,
                                                    18);
            Graphics2D g2D = icon.createGraphics();
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setColor(ImUtils.TRANSPARENT);
            g2D.fillRect(0,
                         0,
                         18,
                         18);

            // The shape comes from a three-point polygon given to Shps.toShape.
            Shape poly = Shps.toShape(Shps.polygonPoints(3),
                                      0,
                                      18,
                                      18,
                                      0,
                                      false,
                                      0.0,
                                      0.0f);

            // The second RPoly argument is 18 * angleRnd / 100 * 0.5, truncated to int. For
            // example, 50% gives 4 (from 4.5) and 100% gives 9, half the icon side.
            RPoly rPoly = new RPoly(poly,
                                    (int) (18 * ((double) angleRnd / 100) * 0.5));
            g2D.setColor(fg);
            g2D.translate(0,
                          -1);
            g2D.fill(rPoly);
            // The graphics context is disposed before the image is wrapped, since nothing more is
            // drawn on it.
            g2D.dispose();
            return new ImageIcon(icon);
        }

    }

}
