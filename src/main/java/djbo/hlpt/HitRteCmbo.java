/*
 * Offers a hit-rate choice as a combo box of 100 Integer items, 0 to 99, whose position in the
 * list equals their value. The renderer shows each item as the inverse percentage with a speckled
 * icon, and getRate turns the selected index into a fraction between 0.01 and 1.0.
 */
package djbo.hlpt;

final class HitRteCmbo extends AbstractHlCmbo {
    
    HitRteCmbo( HFrm frm ) { super( frm ); }
    
    @Override
    final String getDefaultToolTip() {
        return Lang.strings.hitRateTitle;
    }
    
    @Override
    final String getLabelText() {
        return Lang.strings.hitRateLabel + ": ";
    }
    
    @Override
    final javax.swing.ListCellRenderer getRenderer() {
        return new _DnsComboRenderer();
    }
    
    @Override
    final Object[] getItems() {
        Object[] o = new Object[ 100 ];
        for ( int i = 0; i < o.length; ++i ) {
            o[ i ] = new Integer( i );
        }
        return o;
    }
    
    @Override
    final int getMaxRowCount() { return 20; }
    
    final double getRate() {
        // The index is reversed so that the top entry means a full rate, for example index 0 gives
        // 1.0 and index 25 gives 0.75.
        return ( 100 - getSelectedIndex() ) / 100d;
    }
    
    private class _DnsComboRenderer extends javax.swing.JLabel implements javax.swing.ListCellRenderer {
        private _DnsComboRenderer() {
            setOpaque( true );
            setHorizontalAlignment( javax.swing.JLabel.LEFT );
            setVerticalAlignment(   javax.swing.JLabel.CENTER );
            setPreferredSize( new java.awt.Dimension( 70, 16 ) );
        }
        public java.awt.Component getListCellRendererComponent(
            javax.swing.JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus
        ) {
            // Values run the other way from the labels, so value 0 is drawn as 100% and value 99
            // as 1%.
            int i = 100 - ( ( Integer ) value ).intValue();
            java.awt.Color bg, fg;
            if ( isSelected ) {
                bg = list.getSelectionBackground();
                fg = list.getSelectionForeground();
            } else {
                bg = list.getBackground();
                fg = list.getForeground();
            }
            fg = Cols.adjustBrightness( fg, -30, 0 );
            setBackground( bg );
            setForeground( fg );
            java.awt.image.BufferedImage img = ImUtils.createArgb( 30, 16 );
            final int rgb = fg.getRGB();
            // fraction of pixels to fill; the fixed-seed random keeps the pattern stable
            double fillFraction = i / 100d;
            final java.util.Random random = new java.util.Random( 99 );
            // Every cell replays the same random sequence in the same pixel order, so the pixels
            // set at a lower percentage are also set at every higher one.
            for ( int x = 29; x >= 0; --x ) {
                // Rows 0 and 15 are never painted, which leaves a blank border above and below the
                // pattern.
                for ( int y = 14; y > 0; --y ) {
                    if ( random.nextDouble() <= fillFraction ) {
                        img.setRGB( x, y, rgb );
                    }
                }
            }
            setIcon( new javax.swing.ImageIcon( img ) );
            setText( i + "%" );
            setFont( list.getFont() );
            // One label instance is reconfigured and returned for every cell.
            return this;
        }
    }
    
}
