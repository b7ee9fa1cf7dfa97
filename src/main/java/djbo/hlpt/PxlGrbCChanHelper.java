/*
 * Builds a labelled combo box for choosing which colour channel the pixel grabber works on, and
 * keeps the choice in preferences. The items are the integers 0 to 4, and a renderer turns each
 * one into a name and a small drawn icon. The selected index is the channel number returned to
 * callers and saved under the given preference key. Listeners added through addChangeListener
 * receive item events when the selection changes.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

final class PxlGrbCChanHelper {	// Pixel-grabber Channel Helper
    JComboBox channelCombo;
    JPanel panel;
    private String prefKey;

    PxlGrbCChanHelper(HFrm frame, String labelName, String tooltipText, String prefKey) {
        this.prefKey = prefKey;

        JLabel channelLabel;
        panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        panel.add(channelLabel = new JLabel(labelName));
        channelCombo = new JComboBox<>(new Integer[] {
            0, 1, 2, 3, 4
        });
        channelCombo.setRenderer(new _ChannelComboRenderer());
        channelCombo.setToolTipText(tooltipText);
        UIUtils.setSmallFont(channelCombo);

        // Restores the saved channel. The preference holds the item index, the same value
        // saveSelection writes.
        channelCombo.setSelectedIndex(
            PFileManager.getInt(prefKey, 0, 0, channelCombo.getItemCount() - 1)
        );
        frame.registerComponent("UneditableJComboBox", channelCombo);
        panel.add(channelCombo);
    }

    final void addChangeListener(ItemListener listener) {
        channelCombo.addItemListener(listener);
    }

    final void setPanelVisible(boolean flag) {
        panel.setVisible(flag);
    }

    final void saveSelection() {
        PFileManager.putInt(prefKey, channelCombo.getSelectedIndex());
    }

    /**
     * The index equals the item value 0 to 4 that the renderer names.
     */
    final int getSelectedChannel() {
        return channelCombo.getSelectedIndex();
    }

    static class _ChannelComboRenderer extends JLabel implements ListCellRenderer {
        /**
         * Order must match the item values 0 to 4, since each value indexes this array. It is
         * built when the class is first loaded, so the language strings must be ready by then.
         */
        private static String[] names = {
            " " + Lang.strings.rgb, " " + Lang.strings.hue, " " + Lang.strings.saturation,
            " " + Lang.strings.luminanceLabel, " "
            + Lang.strings.brightness
        };

        _ChannelComboRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
            setPreferredSize(new Dimension(97, 16));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            int selectedIndex = (Integer) value;
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            // Set icon and text:

            setIcon(createChannelIcon(selectedIndex));
            setText(names[selectedIndex]);
            setFont(list.getFont());
            return this;
        }

        static ImageIcon createChannelIcon(int index) {
            BufferedImage bm;
            Graphics2D g2;
            (g2 = (bm = ImUtils.createArgb(32, 16)).createGraphics()).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(ImUtils.TRANSPARENT);
            g2.fillRect(0, 0, 32, 16);

            if (0 == index) {
                // RGB channel

                g2.setColor(Color.red);
                g2.fillRect(0, 2, 30, 4);
                g2.setColor(Color.green);
                g2.fillRect(0, 6, 30, 4);
                g2.setColor(Color.blue);
                g2.fillRect(0, 10, 30, 4);
            } else if (1 == index) {
                // HUE channel

                final float LENGTH = 30f;
                final float STARTHUE = 0f;
                final float ENDHUE = (float) 360 / 360;
                float hue = STARTHUE;
                float HUESTEP = (ENDHUE - STARTHUE) / LENGTH;

                for (int i = 0; i < LENGTH; i++) {
                    g2.setColor(new Color(Color.HSBtoRGB(hue, 1.0f, 1.0f)));
                    g2.drawLine(i, 2, i, 12);
                    hue += HUESTEP;
                }
            } else if (3 == index) {
                // LUMINANCE channel

                g2.setPaint(new GradientPaint(0.0f, 0.0f, Color.black, 30f, 0.0f, Color.white, false));
                g2.fillRect(0, 2, 30, 12);
            } else if (4 == index) {
                // INTENSITY channel

                g2.setPaint(new GradientPaint(0.0f, 0.0f, Color.black, 30f, 12f, Color.white, false));
                g2.fillRect(0, 2, 30, 12);
            } else if (2 == index) {
                // Saturation and brightness rising to the right, hue changing downwards

                final float HUESTART = 0f;
                // Twelve rows at 1/12 each cover hue from 0 to 11/12.
                final float HUESTEP = 0.25f / 3f;

                final float BRISTART = 0.5f;
                final float BRIEND = 1f;
                // Over 30 columns, brightness rises from 0.5 toward 1 and saturation from 0 toward
                // 1, both stopping one step short of the end.
                final float BRISTEP = (BRIEND - BRISTART) / 30f;

                final float SATSTART = 0f;
                final float SATEND = 1f;
                final float SATSTEP = (SATEND - SATSTART) / 30f;
                float hue, bri, sat;
                sat = SATSTART;
                bri = BRISTART;

                for (int i = 0; i < 30; i++) {
                    hue = HUESTART;

                    for (int j = 0; j < 12; j++) {
                        // Written straight into the image, bypassing the graphics context and its
                        // antialiasing.
                        bm.setRGB(i, j + 2, Color.HSBtoRGB(hue, sat, bri));
                        hue += HUESTEP;
                    }
                    sat += SATSTEP;
                    bri += BRISTEP;
                }
            }
            g2.dispose();
            return new ImageIcon(bm);
        }
    }
}
