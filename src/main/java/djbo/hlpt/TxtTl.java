/*
 * Implements a text tool for the paint canvas. It builds an options popup with font, size, style,
 * justification, outline, line-spacing and rotation controls, restores their values from
 * PFileManager, and saves them back in onRefresh. Every setting is pushed into a single
 * TxtGraphOvrl. That overlay holds the text being typed, its caret, its position and its look
 * until commitText paints it onto an operable. Mouse callbacks place or drag the overlay and key
 * callbacks edit its text. buildPopup must run before any other callback, because it creates the
 * overlay and the controls that every other method dereferences, and clearState sets them back to
 * null.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * A tool whose state lives in the overlay, the controls and the two drag points. It listens to the
 * font and size combos as an ItemListener and to the style, justify and rotation controls as an
 * ActionListener.
 */
final class TxtTl extends Tl implements ItemListener, ActionListener {
    private JTabbedPane tabPane;
    /**
     * Holds the typed text, caret, position, font and effects. A null getText() is treated
     * throughout as no text box in progress, and an empty string as a box with nothing typed yet.
     */
    private TxtGraphOvrl graphOverlay;
    private JComboBox fontCombo, sizeCombo;
    private JToggleButton boldToggle, italicToggle, underlineToggle, strikeToggle, strike2Toggle, justifyLeftToggle, justifyCenterToggle, justifyRightToggle, outlineToggle;
    private JSpinner lineSpacingSpinner, outlineWidthSpinner;
    private JButton paintButton;
    private RotCtrlPl rotationPanel;
    /**
     * Kept equal to the font last given to the overlay, so each change can rebuild a new Font from
     * its family, style and size with one part replaced.
     */
    private Font font;
    /**
     * startPoint is the pointer position from the previous drag event while the text is being
     * moved, and is null otherwise. lastPoint is the anchor used to snap movement to an axis while
     * Ctrl is held.
     */
    private Point startPoint = null, lastPoint = null;

    TxtTl(HFrm frm, ImCanv canv) {
        super(frm, canv);
    }
    @Override
    final Icon getIcon() {
        return UIUtils.loadIcon("text_icon.gif");
    }
    @Override
    final String getName() {
        return Lang.strings.textToolName;
    }
    @Override
    final void writeHelp(final StyledDocument document) {
        QG.write(document, new Object[][]{
            {"    "},{getIcon()},{"  "},{"Text Tool:","bold_und"},{"   Paints text with choice of font, size, style and rotation."   
        },{"\n\n              To begin typing text, click on the paint canvas.  To create a new line, press Enter.  To cancel the text,"
        },{"\n              press Escape.  To move the text with the mouse, move the pointer over it until it turns into a hand,"            
        },{"\n              then drag the text.  Hold down the [ Ctrl ] key to restrict movement to just up, down, left and right."
        },{"\n\n              To "},{"Rotate","regular_und"},{" the text, enter a rotation in degrees or choose -90, 0, 180, 90 and click the [ "},{UIUtils.loadIcon("rotate.png")},{" ] button."
        },{"\n\n              When you have finished writing the text, click the [ "},{UIUtils.loadIcon("green_tick.gif")},{" Finish ] button. "
        },{"\n\n              If an area of the image is selected (the  "},{frame.selectAreaButton.getSelectedIcon()},{"  button is on), then only that area can be painted."
        },{"\n\n              Use the standard [ "},{frame.cutButton.getIcon()},{" cut ] and [ "},{frame.copyButton.getIcon()},{" copy ] buttons to cut or copy an image of the text onto the clipboard."
        },{"\n              Use the standard [ "},{frame.pasteButton.getIcon()},{" paste ] button to paste text directly from the clipboard into HeliosPaint."
        },{"\n\n              Tip: ","bold"},{"When you use the standard cut and paste buttons to cut the text and paste it back in as an image,"
        },{"\n              the image of the text will become the Selected Area.  This means it can be worked on as "                            
        },{"\n              a Selected Area, e.g. flipped, skewed, sprayed on, perspective transformed, filtered, etc."
        },{"\n              To do this, first type in some text, next click the [ "},{frame.cutButton.getIcon()},{" cut ] button, then finally click the [ "},{frame.pasteButton.getIcon()},{" paste ] button."
    }});
    }
    
    
    /**
     * Saves each option under its own key so that the next buildPopup can restore it. The font
     * style is stored as the Font style bits, for example 3 for bold plus italic.
     */
    @Override
    final void onRefresh() {
        PFileManager.putString("text_tool_font_name",(String)fontCombo.getSelectedItem()); 
        PFileManager.putString("text_tool_font_size",(String)sizeCombo.getSelectedItem());
        PFileManager.putInt("text_tool_font_style",font.getStyle());
        PFileManager.putBoolean("text_tool_font_underlined",underlineToggle.isSelected());
        PFileManager.putBoolean("text_tool_font_strike",strikeToggle.isSelected());
        PFileManager.putBoolean("text_tool_font_strike2",strike2Toggle.isSelected());
        PFileManager.putBoolean("text_tool_font_outline",outlineToggle.isSelected());
        // The spinner holds a percentage, so 25 is stored as "25" and not as the 0.25 the overlay
        // receives.
        PFileManager.putString("text_tool_outline_width",outlineWidthSpinner.getValue().toString());
        PFileManager.putInt("text_tool_justify",graphOverlay.getAlignment());
        rotationPanel.saveSettings("text_tool_rotate_option","text_tool_rotate");
        PFileManager.putFloat("text_tool_lnspace", graphOverlay.getScale());
        PFileManager.putInt("text_tool_tab_idx", tabPane.getSelectedIndex());
    }
    
    /**
     * A press outside the text (startPoint still null) starts a new box, or first paints the old
     * one. A press inside records startPoint, and later calls move the overlay by the distance
     * from the previous event.
     */
    @Override
    final void drag(final PaintOpInfo info, final boolean snap) {
        int xx = info.coord.pixelX, yy = info.coord.pixelY; 
        final PntOperable canv = info.getOperable();
        boolean anything_done = false, textbox_empty;
        final String str;
        // textbox_empty is true for both null and "" text, so both count as nothing typed.
        if ((str = graphOverlay.getText()) != null && str.length() != 0) textbox_empty = false; else textbox_empty = true;
        
        if (startPoint == null && !graphOverlay.contains(xx,yy)) { // Pressed outside the text
            // With snap set and text already typed, neither branch runs, so a snapped press
            // outside the text leaves the current text in place.
            if (!snap && !textbox_empty) { // Text already typed: paint it, then start new text here
                commitText(canv);
                graphOverlay.reset(xx, yy, canvas.paint.paint); 
                anything_done = true;
                textbox_empty = true;
            }    
            else if (!snap || textbox_empty) {
                graphOverlay.reset(xx, yy, canvas.paint.paint); 
                anything_done = true;
            }
        } else if (startPoint != null) {
            if (canvas.ctrlDown) {
                if (lastPoint == null)
                    lastPoint = new Point(xx, yy);
                else {
                    // Projects the pointer onto a horizontal or vertical line through the anchor,
                    // so a Ctrl-drag moves the text in only one direction.
                    final Point2D pp2d = Geo.snapToAxis(lastPoint.x, lastPoint.y, xx, yy);
                    xx = (int)Math.round(pp2d.getX());
                    yy = (int)Math.round(pp2d.getY());
                }
            }
            // The offset is measured from the previous event and not from the press. For example,
            // startPoint (10,10) and a pointer at (15,12) translate the text by (5,2), and the
            // next step is measured from (15,12).
            if (startPoint.x != xx || startPoint.y != yy) {
                graphOverlay.translate2(xx-startPoint.x,yy-startPoint.y);
                startPoint.x = xx; startPoint.y = yy;
                anything_done = true;
            }
        } else {
            startPoint = new Point(xx,yy);
            // Ctrl held: remember the anchor for restricted movement
            if (canvas.ctrlDown)
                lastPoint = new Point(xx,yy);
        }
        if (anything_done)
            if (textbox_empty)
                canvas.repaint();
            else
                canvas.repaint();
    }
    /**
     * Hides the overlay and, if it holds text, renders it into the target, marks the target
     * changed and ends the operation. An empty box is simply cleared. In every case the Finish
     * button is disabled, since nothing is left to paint.
     */
    private void commitText(final PntOperable target) {
        graphOverlay.setVisible(false);
        if (graphOverlay.getText() != null) { 
            if (graphOverlay.getText().length() == 0) { 
                graphOverlay.clear();
                canvas.repaint();             
            } else { 
                target.applyGraphOverlay(graphOverlay);
                // Runs after applyGraphOverlay and before clear, while the overlay still holds the
                // text whose bounds are being recorded on the target.
                graphOverlay.updateBounds(target);
                target.markChanged();
                graphOverlay.clear(); // clears the text from panel
                if (target == selection)
                    canvas.repaint(); 
                else
                    canvas.repaint();
                target.endOperation(false,false,false); 
            }
        }
        paintButton.setEnabled(false);
    }
    
    /**
     * Any hover commits the pending text to the operable under the pointer. onFinish and
     * clearState reuse this path to flush the text.
     */
    @Override
    final void onHover(final PaintOpInfo info, final boolean snap) {
        commitText(info.getOperable());
    }
    
    @Override
    final void onRelease(final PaintOpInfo info) {
        if (startPoint != null)
            startPoint = null;
    }
    
    /**
     * While the drag is snapped, each call moves the axis anchor to the given pixel. When not
     * snapped, the anchor is cleared, so the next Ctrl-drag sets a fresh one in drag.
     */
    @Override
    final void onDragAt(final PaintOpInfo info, final boolean snap, final PixelCoord p) {
        if (snap) {
            if (startPoint != null)
                lastPoint = new Point(p.pixelX,p.pixelY);
        }
        else
            lastPoint = null; 
    }

    /**
     * Paints any pending text before the base class finishes the operation.
     */
    @Override
    final void onFinish(final boolean snap) {
        onHover(canvas.opInfo,true);
        super.onFinish(snap);
    }
       
    /**
     * Once history is committed, the overlay, the Finish button and both drag points are reset, so
     * no text or drag state carries over into the next operation.
     */
    @Override
    final void commitToHistory() {
        super.commitToHistory();
        graphOverlay.clear();
        paintButton.setEnabled(false);
        startPoint = null;
        lastPoint = null;
    }
    /**
     * Builds the options UI and restores the saved settings in a fixed order. Toggle and spinner
     * values are set before any listener could react to them. The overlay is created only after
     * the font is known. The combo item listeners are added last, because itemStateChanged
     * dereferences graphOverlay, which is still null during the earlier setSelectedItem calls.
     */
    @Override
    final HPopupWin buildPopup(final PaintOpInfo info) { 
        tabPane = new JTabbedPane(JTabbedPane.TOP);
        frame.registerComponent("TabPaneTab",tabPane);
        
        boldToggle = UIUtils.createToggleButtonFromName("bold_font.gif",true,7,6,Lang.strings.bold);    
        italicToggle = UIUtils.createToggleButtonFromName("italic_font.gif",true,7,6,Lang.strings.italic);
        underlineToggle = UIUtils.createToggleButtonFromName("underline_font.gif",true,7,6,Lang.strings.underline);    
        boldToggle.addActionListener(this); italicToggle.addActionListener(this); underlineToggle.addActionListener(this);
        frame.installKeyBindings(boldToggle,null); frame.installKeyBindings(italicToggle,null); frame.installKeyBindings(underlineToggle,null);
        strikeToggle = UIUtils.createToggleButtonFromName("strikethru_font.gif",true,7,6,Lang.strings.strikethrough);    
        strike2Toggle = UIUtils.createToggleButtonFromName("strikethru2_font.gif",true,7,6,Lang.strings.doubleStrikethrough);
        strikeToggle.addActionListener(this); strike2Toggle.addActionListener(this); 
        frame.installKeyBindings(strikeToggle,null); frame.installKeyBindings(strike2Toggle,null);
        outlineToggle = UIUtils.createToggleButtonFromName("outline_font.gif",true,7,6,Lang.strings.outline);    
        outlineToggle.addActionListener(this); 
        frame.installKeyBindings(outlineToggle,null);
        
        justifyLeftToggle = UIUtils.createToggleButtonFromName("justifyl.gif",true,7,6,Lang.strings.justifyLeft);    
        // actionPerformed parses this command with Byte.parseByte, so left, centre and right
        // become alignment 0, 1 and 2.
        justifyLeftToggle.setActionCommand("0"); // the action command is the justification value
        justifyCenterToggle = UIUtils.createToggleButtonFromName("justifyc.gif",true,7,6,Lang.strings.justifyCenter);
        justifyCenterToggle.setActionCommand("1");
        justifyRightToggle = UIUtils.createToggleButtonFromName("justifyr.gif",true,7,6,Lang.strings.justifyRight);
        justifyRightToggle.setActionCommand("2");
        // A ButtonGroup keeps exactly one justification selected at a time.
        final ButtonGroup justifyBG = new ButtonGroup();
        justifyBG.add(justifyLeftToggle); justifyBG.add(justifyCenterToggle); justifyBG.add(justifyRightToggle);
        justifyLeftToggle.addActionListener(this); justifyCenterToggle.addActionListener(this); justifyRightToggle.addActionListener(this); 
        frame.installKeyBindings(justifyLeftToggle,null); frame.installKeyBindings(justifyCenterToggle,null); frame.installKeyBindings(justifyRightToggle,null);    
        
        paintButton = new JButton(Lang.strings.finish,UIUtils.loadIcon("green_tick.gif"));
        paintButton.setMargin(new Insets(4,2,3,3));
        paintButton.setToolTipText("Paint text");
        frame.installKeyBindings(paintButton,null);
        UIUtils.addEnterKeyListener(paintButton); 
        // Uses its own listener rather than this, so a Finish click never reaches actionPerformed.
        // It commits the text to the canvas's active operable.
        paintButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commitText(canvas.opInfo.getOperable());
                canvas.repaint();
            }
        });        
        
        rotationPanel = new RotCtrlPl(PFileManager.getInt("text_tool_rotate_option",0),PFileManager.getString("text_tool_rotate",""), "    Text rotation: ",true,true,frame); 
        rotationPanel.setActionListener(this);
        final JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,3,2));
        fontPanel.add(UIUtils.createSpacer(5,1));
        fontPanel.add(new JLabel(Lang.strings.font+": "));
        // The combo lists every font family installed on the machine, so a saved name that is
        // missing later simply leaves the first family selected.
        final String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        fontCombo = new JComboBox(fontNames);
        fontCombo.setRenderer(new _FontComboRenderer()); 
        fontCombo.setMaximumRowCount(15);
        frame.registerComponent("UneditableJComboBox",fontCombo);
        UIUtils.disableKeySelection(fontCombo);
        fontPanel.add(fontCombo);
        // The outline width is a percentage from 1 to 200, starting at 25. getOutlineWidth divides
        // it by 100.
        final SpinnerNumberModel model1 = new SpinnerNumberModel(25, 1, 200, 1);
        outlineWidthSpinner = new JSpinner(model1);
        UIUtils.setSpinnerColumns(outlineWidthSpinner,3);         
        outlineWidthSpinner.setToolTipText(Lang.format(Lang.strings.outlineWidthRange,model1.getMinimum(),model1.getMaximum()));
        // The saved value is bounded to the same 1 to 200 range as the spinner model before it is
        // applied.
        int defaultOutlineW = PFileManager.getInt("text_tool_outline_width",25,1,200);
        // Set before the change listener is attached at the next step, so restoring the value does
        // not touch graphOverlay, which does not exist yet.
        outlineWidthSpinner.setValue(new Integer(defaultOutlineW));
        frame.registerComponent("EditableJComboBoxOrTextField",UIUtils.getSpinnerTextField(outlineWidthSpinner));
        outlineWidthSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                graphOverlay.setOutline(outlineToggle.isSelected(),getOutlineWidth());
                if (graphOverlay.getText() != null) {
                    if (!outlineToggle.isSelected() || graphOverlay.getText().length() == 0)
                        canvas.repaint();
                    else
                        canvas.repaint();
                }
            }
        });
        
        // The line-spacing factor runs from 0.5 to 10.0 in steps of 0.01, and defaultLnSpce is
        // also reused for the overlay's scale.
        final SpinnerNumberModel model2 = new SpinnerNumberModel(1.0, 0.5, 10.0, 0.01);
        lineSpacingSpinner = new JSpinner(model2);
        UIUtils.setSpinnerColumns(lineSpacingSpinner,3);        
        lineSpacingSpinner.setToolTipText(Lang.strings.lineSpacing);
        float defaultLnSpce = PFileManager.getFloat("text_tool_lnspace",1.0f,0.5f,10.0f);
        lineSpacingSpinner.setValue(new Double(defaultLnSpce));
        frame.registerComponent("EditableJComboBoxOrTextField",UIUtils.getSpinnerTextField(lineSpacingSpinner));
        lineSpacingSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Goes through toString because the spinner holds a Double and the overlay takes a
                // float.
                graphOverlay.setScale(Float.parseFloat(lineSpacingSpinner.getValue().toString()));
                if (graphOverlay.getText() != null) {
                    if (graphOverlay.getText().length() == 0)
                        canvas.repaint();
                    else
                        canvas.repaint();
                }
            }
        });
        final JPanel lnspceP = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        lnspceP.add(new JLabel(UIUtils.loadIcon("text_line_spacing.png")));
        lnspceP.add(lineSpacingSpinner);
        final JPanel attribsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,3,0));
        attribsPanel.add(UIUtils.createSpacer(5,1));
        attribsPanel.add(new JLabel(Lang.strings.style+": ")); 
        attribsPanel.add(boldToggle); attribsPanel.add(italicToggle); 
        attribsPanel.add(underlineToggle); attribsPanel.add(UIUtils.createSpacer(2,1));
        attribsPanel.add(strikeToggle); attribsPanel.add(strike2Toggle); attribsPanel.add(UIUtils.createSpacer(18,1));
        attribsPanel.add(justifyLeftToggle); attribsPanel.add(justifyCenterToggle); attribsPanel.add(justifyRightToggle); attribsPanel.add(UIUtils.createSpacer(18,1));
        attribsPanel.add(outlineToggle); attribsPanel.add(outlineWidthSpinner); attribsPanel.add(UIUtils.createSpacer(18,1));
        attribsPanel.add(lnspceP);
        
        final JPanel selectSizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        selectSizePanel.add(new JLabel(UIUtils.loadIcon("text_size.png")));
        // Holds the sizes 2 to 3000 as strings, which is 2999 entries, with entry i holding size
        // i+2.
        String[] sizeStrings = new String[2999];
        for (int i = 2; i <= 3000; i++)
            sizeStrings[i-2] = String.valueOf(i);
        sizeCombo = new JComboBox(sizeStrings);
        UIUtils.setSmallFont(sizeCombo);
        // Index 18 holds "20", so 20 is the default size when nothing was saved.
        sizeCombo.setSelectedIndex(18);
        sizeCombo.setMaximumRowCount(20);
        sizeCombo.setToolTipText(Lang.strings.fontSize);
        frame.registerComponent("UneditableJComboBox",sizeCombo);
        UIUtils.disableKeySelection(sizeCombo);
        selectSizePanel.add(sizeCombo);
        
        fontPanel.add(UIUtils.createSpacer(15,1));
        fontPanel.add(selectSizePanel);
        final JPanel fontStylePanel = new JPanel(new BorderLayout());
        fontStylePanel.add(fontPanel,BorderLayout.NORTH);
        fontStylePanel.add(attribsPanel,BorderLayout.SOUTH);
        paintButton.setEnabled(false);
        tabPane.addTab(" "+Lang.strings.fontTab+" ",UIUtils.loadIcon("text_small_icon.gif"),fontStylePanel);        
        tabPane.addTab(" "+Lang.strings.rotationTab+" ",UIUtils.loadIcon("rotate.png"),rotationPanel);
        optionsComponent = new JPanel(new FlowLayout(FlowLayout.LEFT,0,2));
        optionsComponent.add(tabPane); optionsComponent.add(UIUtils.createSpacer(25,1)); optionsComponent.add(paintButton);
        
        String defaultFont = PFileManager.getString("text_tool_font_name", null);
        if (defaultFont != null)
            fontCombo.setSelectedItem(defaultFont);
        String defaultSize = PFileManager.getString("text_tool_font_size", null);
        if (defaultSize != null)
            sizeCombo.setSelectedItem(defaultSize);
        fontCombo.setToolTipText((String)fontCombo.getSelectedItem());
        int defaultFontStyle = Font.PLAIN;
        String _fontStyle = PFileManager.getString("text_tool_font_style", null);
        // Only bold and italic are read from the saved bits. For example, 3 turns on both toggles
        // and 1 turns on bold alone.
        if (_fontStyle != null) {
            defaultFontStyle = Integer.parseInt(_fontStyle);
            boldToggle.setSelected((defaultFontStyle & Font.BOLD) == Font.BOLD);
            italicToggle.setSelected((defaultFontStyle & Font.ITALIC) == Font.ITALIC); 
        }
        underlineToggle.setSelected(PFileManager.getBoolean("text_tool_font_underlined",false));
        strikeToggle.setSelected(PFileManager.getBoolean("text_tool_font_strike",false));
        strike2Toggle.setSelected(PFileManager.getBoolean("text_tool_font_strike2",false));
        outlineToggle.setSelected(PFileManager.getBoolean("text_tool_font_outline",false));
        // The value is bounded to 0 to 2, and any value other than 1 or 2 selects left
        // justification.
        byte _defaultJustify = (byte) PFileManager.getInt("text_tool_justify",0,0,2);
        if (_defaultJustify == 1)
            justifyCenterToggle.setSelected(true);
        else if (_defaultJustify == 2)
            justifyRightToggle.setSelected(true);
        else
            justifyLeftToggle.setSelected(true);
        
        // The size string from the combo always parses as an integer, because the combo offers
        // only numeric strings.
        font = new Font((String)fontCombo.getSelectedItem(),defaultFontStyle,Integer.parseInt((String)sizeCombo.getSelectedItem())); //Font objects are immutable
        graphOverlay = new TxtGraphOvrl(canvas,font);
        graphOverlay.setUnderlined(underlineToggle.isSelected());
        graphOverlay.setStrikethrough(strikeToggle.isSelected()); graphOverlay.setDoubleStrikethrough(strike2Toggle.isSelected());
        graphOverlay.setAlignment(_defaultJustify);
        graphOverlay.setScale(defaultLnSpce);
        graphOverlay.setOutline(outlineToggle.isSelected(),getOutlineWidth());
        graphOverlay.setAngleDegrees(rotationPanel.getAngle(false)); 
        
        // Registers the overlay with the base class's pending items.
        pendingItems.add(graphOverlay);

        fontCombo.addItemListener(this);
        sizeCombo.addItemListener(this);
        // The saved tab index is bounded to the valid tab range, which is 0 to 1 for the two tabs
        // added above.
        tabPane.setSelectedIndex(PFileManager.getInt("text_tool_tab_idx",0,0,tabPane.getTabCount()-1));
        super.buildPopup(info);
        return null;
    }

    /**
     * Paints any pending text and saves the settings while the controls still exist, then sets
     * every reference to null. After this, only getCursor and the image getters check for a null
     * overlay.
     */
    @Override
    final void clearState(final PaintOpInfo info) {
        onHover(info,true);      
        onRefresh();      
        tabPane = null;
        graphOverlay = null;
        fontCombo = null;
        sizeCombo = null;
        lineSpacingSpinner = null;
        outlineWidthSpinner = null;
        font = null;
        startPoint = null;
        lastPoint = null;
        boldToggle = null;
        italicToggle = null;
        underlineToggle = null;
        strikeToggle = null;
        strike2Toggle = null;
        outlineToggle = null;
        justifyLeftToggle = null;
        justifyCenterToggle = null;
        justifyRightToggle = null;
        rotationPanel = null;
        paintButton = null;
        super.clearState(info);
    }
    // Returns whether the key event was consumed
    @Override
    final boolean handleKey(final KeyEvent e) { 
        boolean eaten = false;
        final String str;
        if ((str = graphOverlay.getText()) != null) {
            final char c = e.getKeyChar();
            if (c == KeyEvent.VK_BACK_SPACE) {
                if (str.length() > 0) {
                    graphOverlay.deleteBeforeCaret(1);
                    canvas.repaint();
                    // Deleting the last character disables Finish, since there is nothing left to
                    // paint.
                    if (graphOverlay.getText().length() == 0)
                        paintButton.setEnabled(false);
                    eaten = true; 
                }
            } else if (c != KeyEvent.VK_ENTER && !TxtGraphOvrl.isControlChar(c)) {
                graphOverlay.insertText(String.valueOf(c));
                canvas.repaint();
                paintButton.setEnabled(true);
                eaten = true; 
            }
        }
        return eaten;
    }
    @Override
    final boolean onActivate(final PaintOpInfo info) {
        if (!paintButton.hasFocus() && !rotationPanel.getRotationInput().getTextField().hasFocus()) {
            if (graphOverlay.getText() != null ) {
                graphOverlay.insertText("\n");   // Appends a newline to the text being edited
                canvas.repaint();
                paintButton.setEnabled(true);
                return true;
            }
        }
        return false;
    }
    @Override
    final void onCancel() {
        final String str;
        if ((str = graphOverlay.getText()) != null) {
            if (graphOverlay.getCaret() < str.length()) {
                graphOverlay.moveCaret(1);
                graphOverlay.deleteBeforeCaret(1);
                canvas.repaint();
                if (graphOverlay.getText().length() == 0)
                    paintButton.setEnabled(false);
            }
        }
    }
    // Escape drops the text without painting it
    @Override
    final void onReset() {
        graphOverlay.clear();
        paintButton.setEnabled(false);
        canvas.repaint();
    }
    @Override
    final void setPaint(final Paint p) {
        graphOverlay.setColor(p);
        final String str;
        if ((str = graphOverlay.getText()) != null && str.length() > 0)
            canvas.repaint();
    }
    
    @Override
    final void refreshPreview() {
        final String str;
        if ((str = graphOverlay.getText()) != null && str.length() > 0)
             canvas.repaint();
    }
    
    /**
     * While a text box exists, committing means painting that text onto the active operable, and
     * the base class's commit is skipped.
     */
    @Override
    final void commitChanges() {
        if (graphOverlay.getText() != null) { 
            commitText(canvas.getActiveOperable()); 
            return; 
        }
        super.commitChanges();
    } 
    @Override
    final void onOpen() {
        graphOverlay.moveCaret(-1);
    }
    @Override
    final void onClose() {
        graphOverlay.moveCaret(1);
    }
    @Override
    final void onSelect() {
        graphOverlay.moveCaretLine(true);     
    }
    @Override
    final void onDeselect() {
        graphOverlay.moveCaretLine(false);          
    }
    @Override
    final Cursor getCursor(final PixelCoord p) {
        // hand cursor over the text, so it can be dragged
        if (graphOverlay != null && graphOverlay.contains(p.pixelX,p.pixelY))
            return HFrm.handCursor;
        return HFrm.defaultCursor;
    }
    /**
     * Turns the spinner's percentage into a fraction, so 25 becomes 0.25.
     */
    private float getOutlineWidth() {
        return Float.parseFloat(outlineWidthSpinner.getValue().toString())/100;
    }

    // IMPLEMENTED INTERFACES
    
    public final void itemStateChanged(final ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            final String fontName = (String)fontCombo.getSelectedItem();
            font = new Font(fontName,font.getStyle(),Integer.parseInt((String)sizeCombo.getSelectedItem())); 
            graphOverlay.setFont(font);
            fontCombo.setToolTipText(fontName);
            final String str;
            if ((str = graphOverlay.getText()) != null) {
                if (str.length() > 0)
                    canvas.repaint();
                else
                    canvas.repaint();
            }
            canvas.repaint();
        }
    }
    /**
     * Applies whichever toggle or rotation change fired the event to the overlay. When a text box
     * exists, a style change hands focus back to the canvas so typing can continue, and each call
     * ends with a repaint.
     */
    public final void actionPerformed(final ActionEvent e) {
        boolean paint_text = false;
        boolean repainted = false;
        Object source;
        if ((source = e.getSource()) == underlineToggle) {
            graphOverlay.setUnderlined(underlineToggle.isSelected());
            paint_text = true;
            repainted = true;
        } else if (source == strikeToggle) {
            // Single and double strikethrough exclude each other, so selecting one turns the other
            // off before both states are passed to the overlay.
            if (strikeToggle.isSelected()) strike2Toggle.setSelected(false);
            graphOverlay.setStrikethrough(strikeToggle.isSelected());
            graphOverlay.setDoubleStrikethrough(strike2Toggle.isSelected());
            paint_text = true;
            repainted = true;
        } else if (source == strike2Toggle) {
            if (strike2Toggle.isSelected()) strikeToggle.setSelected(false);
            graphOverlay.setStrikethrough(strikeToggle.isSelected());
            graphOverlay.setDoubleStrikethrough(strike2Toggle.isSelected());
            paint_text = true;
            repainted = true;
        } else if (source == outlineToggle) {
            graphOverlay.setOutline(outlineToggle.isSelected(),getOutlineWidth());
            paint_text = true;
        } else if (source == rotationPanel)
            graphOverlay.setAngleDegrees(rotationPanel.getAngle(true));
        else if (source == justifyLeftToggle || source == justifyCenterToggle || source == justifyRightToggle) {
            graphOverlay.setAlignment(Byte.parseByte(((JToggleButton)source).getActionCommand()));
            paint_text = true;
            repainted = true;
        } else { 
            int style = Font.PLAIN;
            if (boldToggle.isSelected()) style = Font.BOLD;
            if (italicToggle.isSelected()) style = style | Font.ITALIC;
            font = new Font(font.getFamily(),style,font.getSize());  
            graphOverlay.setFont(font);
            paint_text = true;
        }
        final String str;
        if ((str = graphOverlay.getText()) != null) {
            if (paint_text) canvas.requestFocus();
            if (!repainted || str.length() > 0) { 
                if (str.length() > 0)
                    canvas.repaint();
                else
                    canvas.repaint();
            }
        }
        canvas.repaint();
    }
    @Override
    final boolean isActive() {
        return true; // always on
    }

    // Inserts the given text; new text is placed at the given point with the given paint
    @Override
    final void onText(final String t, final Paint p, final Point l) {
        final String str;
        if (t != null && t.length() > 0) { 
            if ((str = graphOverlay.getText()) != null) {
                // If there is already some text on the canvas, its location and paint are kept
                graphOverlay.insertText(t);
            } else {
                graphOverlay.reset(l.x,l.y,p);
                graphOverlay.insertText(t);
                final Rectangle bounds = graphOverlay.getBounds();
                // reset positions the box by a reference point that need not be the corner of its
                // bounds, so the difference is added back. For example, if bounds.x is l.x-3, the
                // box moves 3 pixels right.
                graphOverlay.translate2(l.x - bounds.x, l.y - bounds.y);
            }
            paintButton.setEnabled(true);
            canvas.repaint();
        }
    }
    
    // Returns null if no text present.
    @Override
    final BufferedImage getSelectedImage() throws AbortActionException {
        // Copy leaves the text in place. Compare getSourceImage, which removes it.
        if (graphOverlay != null && graphOverlay.getText() != null && graphOverlay.getText().length() > 0)
             return graphOverlay.toImage();   // returns an image of the text
        return null; 
    }    
    
    // Returns an image of the text (null if the text is empty) and removes the text
    @Override
    final BufferedImage getSourceImage() throws AbortActionException { 
        final String str;
        BufferedImage img = null;
        // str is captured before clear, so the later length checks still see the removed text. A
        // box that exists but is empty is cleared and returns null.
        if (graphOverlay != null && (str = graphOverlay.getText()) != null) {
            if (str.length() > 0)
                img = graphOverlay.toImage();
            graphOverlay.clear();
            paintButton.setEnabled(false);
            if (str.length() > 0)
                canvas.repaint();
            else
                canvas.repaint();
        }
        return img;
    }

    /**
     * Draws each list entry as a 250 by 22 image in the label's icon. Where the font can show the
     * letters a to z, the name is drawn in that font. Otherwise the name is drawn in the label's
     * own font, followed by sample glyphs from the font.
     */
    private class _FontComboRenderer extends JLabel implements ListCellRenderer {

        /**
         * Each row is passed as a single-element glyph-code array to createGlyphVector, one glyph
         * per sample.
         */
        private final int[][] glyphIds = {{4}, {5}, {6}, {7}, {8}, {9}, {11}, {12}
        };
        private _FontComboRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
            setPreferredSize(new Dimension(250,22));
        }

        public Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            final String fname = (String)value;
            final Color bgCol, fgCol;
            if (isSelected) {
                bgCol = list.getSelectionBackground();
                fgCol = list.getSelectionForeground();
            } else {              
                bgCol = list.getBackground();
                fgCol = list.getForeground();
            }           
            // The text colour is the list foreground passed through Cols.adjustBrightness with -30
            // and 0.
            final Color labelColour = Cols.adjustBrightness(fgCol,-30,0);

            setBackground(bgCol);
            setForeground(labelColour);

            final Font font = new Font(fname,Font.PLAIN,15);
            final BufferedImage previewImg = ImUtils.createArgb(250,22);
            final Graphics2D g = previewImg.createGraphics(); 
            // Fills the image with ImUtils.TRANSPARENT so the label's background colour shows
            // through around the text.
            g.setColor(ImUtils.TRANSPARENT); 
            g.fillRect(0,0,250,22);
            g.setColor(labelColour);
            g.setFont(font);
            // Places the baseline half the ascent below the cell's vertical middle at 11, which
            // roughly centres capital letters. For example, an ascent of 14 gives a baseline at
            // 18.
            final int height = 11 + g.getFontMetrics(font).getAscent()/2; 
            // We show the font name in its own style if possible.
            if (font.canDisplay('a') && font.canDisplay('z'))
                g.drawString(fname,5,height);              
            else {
                g.setFont(getFont()); // the label's own font
                String divstr = fname+"  ";
                g.drawString(divstr,5,height);              
                final FontMetrics fm = g.getFontMetrics(getFont());
                final int divstrWidth = fm.stringWidth(divstr);
                g.setFont(font);
                final FontRenderContext frc = g.getFontRenderContext();
                // The samples start 5 pixels in, after the name and two spaces measured in the
                // label's font.
                int caretpos = 5+divstrWidth;
                for (int j = 0; j < glyphIds.length; j++) {
                    final GlyphVector gv = font.createGlyphVector(frc,glyphIds[j]);
                    g.drawGlyphVector(gv,caretpos,height);
                    final Rectangle glyphBox = gv.getPixelBounds(frc,0,0);
                    // Each sample advances by 1.2 times its pixel width, rounded up, so glyphs of
                    // width 9 step by ceil(10.8) = 11 pixels.
                    caretpos += Math.ceil(glyphBox.width*1.2f);
                }
            }
            // The Graphics2D is disposed of before the image is wrapped in an icon. The label
            // itself is returned and reused for every cell.
            g.dispose(); 
            setIcon(new ImageIcon(previewImg)); 
            return this;
        }
    }
}
