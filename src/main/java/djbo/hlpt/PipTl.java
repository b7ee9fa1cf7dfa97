/*
 * Shows the chosen colour and the pixel under the pointer side by side, and on drag copies the
 * pixel's colour, transparency or both into the canvas paint. buildPopup creates the previews,
 * labels and checkboxes that every later handler writes to, so it must run first. clearState
 * stores the checkbox choices through onRefresh and then drops those references. Pointer events
 * sample the blended pixel with getColourAt and refresh the pixel panel through updateLabels,
 * while setPaint redraws the chosen-colour panel from canvas.paint.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.text.StyledDocument;

// This class allows a colour to be picked based on a coordinate on a canvas.
final class PipTl extends Tl {
    
    /**
     * The fg fields form the chosen-colour panel and the bg fields the pixel panel; labels 1 to 4
     * show HSB, RGB, hex and transparency.
     */
    private SimplePntPnl fgPreview;
    private JLabel fgLabel1;
    private JLabel fgLabel2;
    private JLabel fgLabel3;
    private JLabel fgLabel4;
    private SimplePntPnl bgPreview;
    private JLabel bgLabel1;
    private JLabel bgLabel2;
    private JLabel bgLabel3;
    private JLabel bgLabel4;
    private JCheckBox grabColourBox;
    private JCheckBox grabAlphaBox;
    
    PipTl(HFrm frm, ImCanv canv) {
        super(frm, canv);
    }
    
    @Override
    final Icon getIcon() {
        return UIUtils.loadIcon("pipette.png");
    }
    
    @Override
    final String getName() {
        return Lang.strings.colourGrabberTool;
    }
    
    // Toolbar help stuff.
    @Override
    final void writeHelp(StyledDocument sd) {
        QG.write(sd, new Object[][]{
            {"    "}, {getIcon()}, {"  "}, {"Colour Grabber Tool:", "bold_und"}, 
            {"   Grabs a colour wherever you click and makes it the chosen " +
                "colour."},
            {"\n\n              To preview a "}, {"Pixel Colour", "regular_und"}, 
            {", hover the mouse pointer over the pixel on the main paint " +
                "canvas."},
            {"\n              Click anywhere on the main paint canvas to " + 
                "select the colour at that location."},
            {"\n              The colour is then copied to the [ "}, 
            {frame.colourButton.getIcon()}, {" "}, {"Colour and transparency", 
                "regular_und"}, {" ] button on the left panel."},
            {"\n              The colour can then be used in another tool " +
                "(e.g. pencil) or edited first by clicking on the"},
            {"\n              [ "}, {frame.colourButton.getIcon()}, {" "}, 
            {"Colour and transparency", "regular_und"}, 
                {" ] button."},
            {"\n\n              You can choose to grab both "}, 
            {"colour and transparency", "regular_und"}, {", "},
            {"colour only", "regular_und"}, {"\n               or "}, 
            {"transparency only", "regular_und"},
            {"  from the place you click on."},
            {"\n              Select only the colour [ "}, 
            {UIUtils.loadIcon("color_wheel.png")}, {" ] option to" + 
                " grab colour with no change to transparency."},
            {"\n              Select only the transparency [ "}, 
            {UIUtils.loadIcon("trans_small.png")}, {" ] option to" + 
                " grab transparency with no change to colour."}});
    }

    @Override
    final HPopupWin buildPopup(PaintOpInfo paintOpInfo) {
        // Builds the content into optionsComponent and returns null. From left to right it shows
        // the chosen colour, the pixel colour and the two checkboxes, with a vertical separator
        // after each colour block.
        JPanel p0 = null;
        JPanel s0 = null;
        JPanel p1 = null;
        JPanel p2 = null;
        JPanel s1 = null;
        
        // Chosen colour.
        JLabel l0 = null;
        p0 = new JPanel(new GridLayout(2, 1, 0, 5));
        l0 = new JLabel(Lang.strings.chosenColour);
        Font f = l0.getFont();
        Font af = f.deriveFont(Font.BOLD);
        l0.setFont(af);
        p0.add(l0);
        fgPreview = new SimplePntPnl();
        fgPreview.setPreferredSize(new Dimension(90, 18));
        p0.add(fgPreview);
        p1 = new JPanel(new GridBagLayout());
        // The same constraints object is reused for the pixel panel, so the west anchor and
        // 1-pixel vertical insets set here apply to both label columns.
        GridBagConstraints gbc = new GridBagConstraints();
        fgLabel1 = new JLabel();
        fgLabel2 = new JLabel();
        fgLabel3 = new JLabel();
        fgLabel4 = new JLabel();
        
        // HACK: Ensure width persists.
        JLabel dimLabel = new JLabel();
        // The empty 130-pixel-wide label under the four labels stops the column from resizing as
        // the text length changes.
        dimLabel.setPreferredSize(new Dimension(130, 1));
        
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(1, 0, 1, 0);
        p1.add(fgLabel1, gbc);
        gbc.gridy = 1;
        p1.add(fgLabel2, gbc);
        gbc.gridy = 2;
        p1.add(fgLabel3, gbc);
        gbc.gridy = 3;
        p1.add(fgLabel4, gbc);
        gbc.gridy = 4;
        p1.add(dimLabel, gbc);
        s0 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 0));
        s0.add(p0);
        s0.add(p1);
        
        // Colour of the pixel under the mouse pointer.
        JLabel l1 = null;
        p0 = new JPanel(new GridLayout(2, 1, 0, 5));
        l1 = new JLabel(Lang.strings.pixelColour);
        l1.setFont(af);
        p0.add(l1);
        bgPreview = new SimplePntPnl();
        // Both previews share the 90x18 size so the two panels line up.
        bgPreview.setPreferredSize(fgPreview.getPreferredSize());
        p0.add(bgPreview);
        p2 = new JPanel(new GridBagLayout());
        bgLabel1 = new JLabel();
        bgLabel2 = new JLabel();
        bgLabel3 = new JLabel();
        bgLabel4 = new JLabel();
        
        // HACK: Ensure width persists.
        JLabel dimLabel2 = new JLabel();
        dimLabel2.setPreferredSize(new Dimension(130, 1));
        gbc.gridy = 0;
        p2.add(bgLabel1, gbc);
        gbc.gridy = 1;
        p2.add(bgLabel2, gbc);
        gbc.gridy = 2;
        p2.add(bgLabel3, gbc);
        gbc.gridy = 3;
        p2.add(bgLabel4, gbc);
        gbc.gridy = 4;
        p2.add(dimLabel2, gbc);
        s1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 0));
        s1.add(p0);
        s1.add(p2);
        
        JPanel midP0 =new JPanel(new BorderLayout(0, 4));
        midP0.add(s1, BorderLayout.WEST);
        JSeparator midSep0 = new JSeparator(SwingConstants.VERTICAL);
        midSep0.setPreferredSize(new Dimension(2, 10));
        midP0.add(midSep0, BorderLayout.CENTER);
        
        // Checkboxes.
        grabColourBox = new JCheckBox();
        grabAlphaBox = new JCheckBox();
        // Both options default to selected and are restored from the values onRefresh stores.
        grabColourBox.setSelected(PFileManager.getBoolean(
            "colgrabber_grab_col", true));
        grabAlphaBox.setSelected(PFileManager.getBoolean(
            "colgrabber_grab_trans", true));
        grabColourBox.setToolTipText(Lang.strings.grabColourTip);
        grabAlphaBox.setToolTipText(Lang.strings.grabTransparencyTip);
        
        frame.installKeyBindings(grabColourBox, null);
        frame.installKeyBindings(grabAlphaBox, null);
        
        // At least one of the two boxes always stays selected.
        grabColourBox.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                // Re-selecting here fires a SELECTED event, which both listeners ignore, so it
                // cannot loop.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    if (!grabAlphaBox.isSelected()) {
                        grabColourBox.setSelected(true);
                    }
                }
            }
        });
        grabAlphaBox.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    if (!grabColourBox.isSelected()) {
                        grabAlphaBox.setSelected(true);
                    }
                }
            }
        });
        JPanel checkP0 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JPanel checkP1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        checkP0.add(new JLabel(UIUtils.loadIcon("color_wheel.png")));
        checkP0.add(grabColourBox);
        checkP1.add(new JLabel(UIUtils.loadIcon("trans_small.png")));
        checkP1.add(grabAlphaBox);
        JPanel checkBoxPanel = new JPanel(new BorderLayout(0, 5));
        checkBoxPanel.add(checkP0, BorderLayout.NORTH);
        checkBoxPanel.add(checkP1, BorderLayout.SOUTH);
        JPanel checkBoxPanelAlign = new JPanel(new FlowLayout(
            FlowLayout.LEFT, 15, 0));
        checkBoxPanelAlign.add(checkBoxPanel);
        
        // Chosen colour panel with its separator.
        JPanel crossP0 = new JPanel(new BorderLayout(0, 4));
        crossP0.add(s0, BorderLayout.WEST);
        JSeparator crossSep0 = new JSeparator(SwingConstants.VERTICAL);
        crossSep0.setPreferredSize(new Dimension(2, 10));
        crossP0.add(crossSep0, BorderLayout.CENTER);
        optionsComponent = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        optionsComponent.add(crossP0);
        optionsComponent.add(midP0);
        optionsComponent.add(checkBoxPanelAlign);
        
        // The chosen panel starts from the canvas paint and alpha; null for the pixel panel shows
        // only the captions and fills its preview with the label background colour.
        updateLabels(canvas.paint.paint, canvas.paint.alpha, true);
        updateLabels(null, 0, false);
        
        super.buildPopup(paintOpInfo);
        return null;
    }

    @Override
    final void clearState(PaintOpInfo paintOpInfo) {
        // onRefresh reads the checkboxes, so it has to run before the fields are cleared.
        onRefresh();
        fgPreview = null;
        fgLabel1 = null;
        fgLabel2 = null;
        fgLabel3 = null;
        fgLabel4 = null;
        bgPreview = null;
        bgLabel1 = null;
        bgLabel2 = null;
        bgLabel3 = null;
        bgLabel4 = null;
        grabColourBox = null;
        grabAlphaBox = null;
        super.clearState(paintOpInfo);
    }
    
    @Override
    final void drag(PaintOpInfo paintOpInfo, boolean constrain) {
        // Nothing changes when the pointer is outside the image; the pixel panel shows the raw
        // pixel before it is combined with the current paint.
        Color c = getColourAt(paintOpInfo);
        if (c != null) {
            updateLabels(c, c.getAlpha(), false);
            // Colour only: keeps the current paint alpha, so a picked 0x40FF0000 over an alpha of
            // 200 gives red at alpha 200.
            if (grabColourBox.isSelected() && !grabAlphaBox.isSelected()) {
                c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 
                    canvas.paint.alpha);
            }
            
            // Just checking alpha.
            else if (!grabColourBox.isSelected() && grabAlphaBox.isSelected()){
                // Transparency only: keeps the current RGB and takes the pixel's alpha, so paint
                // 0x80FF0000 with pixel alpha 0x40 gives 0x40FF0000.
                c = new Color((canvas.paint.argb&0x00FFFFFF) | 
                    (c.getAlpha()<<24), true);
            }
            
            // If neither box is selected, the colour is chosen
            // as it is.
            
            canvas.setColour(c, grabColourBox.isSelected());
            // setPaint ignores its argument and redraws the chosen panel from canvas.paint after
            // setColour.
            setPaint(canvas.paint.paint);
        }
    }
    
    @Override
    final void onStart(PaintOpInfo paintOpInfo) {
        Color c = getColourAt(paintOpInfo);
        updateLabels(c, (c == null) ? 255 : c.getAlpha(), false);
    }
    
    @Override
    final void onMove(PaintOpInfo paintOpInfo) {
        // A null colour clears the pixel panel; the alpha argument is then unused.
        Color c = getColourAt(paintOpInfo);
        updateLabels(c, (c == null) ? 255 : c.getAlpha(), false);
    }
    
    @Override
    final void setPaint(Paint p) {
        updateLabels(canvas.paint.paint, canvas.paint.alpha, true);
    }
    
    @Override
    final void onClick(PaintOpInfo paintOpInfo) {
        Color c = getColourAt(paintOpInfo);
        updateLabels(c, (c == null) ? 255 : c.getAlpha(), false);
    }
    
    @Override
    final void onExit(PaintOpInfo paintOpInfo) {
        Color c = getColourAt(paintOpInfo);
        updateLabels(c, (c == null) ? 255 : c.getAlpha(), false);
    }
    
    /**
     * Returns the selection's blended ARGB value at the pointer with its alpha kept, or null when
     * coord is null or outside the canvas image bounds.
     */
    private Color getColourAt(PaintOpInfo paintOpInfo) {
        Color c = null;
        PixelCoord coord = paintOpInfo.coord;
        if (coord != null && coord.pixelX >= 0 && coord.pixelY >= 0 && 
            coord.pixelX < canvas.getImageWidth() && 
            coord.pixelY < canvas.getImageHeight()) {
            int rgb = selection.getBlendedPixel(coord.pixelX, coord.pixelY);
            c = new Color(rgb, true);
        }
        return c;
    }
    
    /**
     * fg true fills the chosen panel, false the pixel panel. A null paint leaves only the captions
     * and fills the preview with the label background. A non-Color paint shows the not-a-colour
     * note in italics but still reports alpha.
     */
    private void updateLabels(Paint p, int alpha, boolean fg) {
        String hsvText = Lang.strings.hsb + ":   ";
        String rgbText = Lang.strings.rgb + ":   ";
        String hexText = Lang.strings.rgb + " (HEX):   ";
        String alphaText = Lang.strings.transparency + ":  ";
        if (p == null) {
            p = fgLabel1.getBackground();
        }
        else {
            if (p instanceof Color) {
                Color c = (Color)p;
                int [] colVals = {
                    c.getRed(), c.getGreen(), c.getBlue()};
                String hexStr = "";
                // Each channel becomes two uppercase hex digits with a leading zero if needed, so
                // (255, 8, 0) gives FF0800.
                for (int n = 0; n < colVals.length; ++n) {
                    String colHexStr = 
                        Integer.toHexString(colVals[n]).toUpperCase();
                    if (colHexStr.length() == 0) colHexStr = "00";
                    else if (colHexStr.length() == 1) colHexStr = "0" + 
                        colHexStr;
                    hexStr += colHexStr;
                }
                
                float [] hsb = new float [3];
                Color.RGBtoHSB(colVals[0], colVals[1], colVals[2], hsb);
                // Hue is scaled to 0 to 359, saturation and brightness to 0 to 100: pure red gives
                // 0 100 100 and grey (128, 128, 128) gives 0 0 50.
                int h = Math.round(hsb[0] * 359);
                int s = Math.round(hsb[1] * 100);
                int b = Math.round(hsb[2] * 100);
                hsvText += h + "  " + s + "  " + b;
                rgbText += colVals[0] + "  " + colVals[1] + "  " + colVals[2];
                hexText += hexStr;
                p = c;
            }
            else {
                String smallItalic = "<i>" + Lang.strings.notAColour + "</i>";
                hsvText += smallItalic;
                rgbText += smallItalic;
                hexText += smallItalic;
            }
            alphaText += alpha;
        }
        if (fg) {
            fgLabel1.setText(Lang.toHtml(hsvText));
            fgLabel2.setText(Lang.toHtml(rgbText));
            fgLabel3.setText(Lang.toHtml(hexText));
            // The transparency line is set as plain text, unlike the three lines above it.
            fgLabel4.setText(alphaText);
            fgPreview.setFillPaint(p);
        }
        else {
            bgLabel1.setText(Lang.toHtml(hsvText));
            bgLabel2.setText(Lang.toHtml(rgbText));
            bgLabel3.setText(Lang.toHtml(hexText));
            bgLabel4.setText(alphaText);
            bgPreview.setFillPaint(p);
        }
    }
    
    @Override
    final void onRefresh() {
        // Stores both choices under the keys that buildPopup reads as defaults.
        PFileManager.putBoolean(
            "colgrabber_grab_col", grabColourBox.isSelected());
        PFileManager.putBoolean(
            "colgrabber_grab_trans", grabAlphaBox.isSelected());
    }
}
