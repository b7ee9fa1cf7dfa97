package djbo.hlpt;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Chooses the paint: a texture tab and a colour tab (a JColorChooser), with one transparency slider
 * below them for both, a preview of the chosen paint and the screen colour picker.
 */
final class ColChser extends JPanel implements ChangeListener {

    // Tabs of the texture chooser's tabbed pane
    private static final int TEXTURE_TAB = 0;
    private static final int COLOUR_TAB = 1;

    private final JColorChooser colourChooser;
    private final TPntColChser textureChooser;
    private final JTabbedPane tabs;
    private final JSlider alphaSlider;
    // Preview of the colour (with its alpha) in the colour tab, and of the chosen paint
    private final ColTransBarPanel colourPreview;
    private final PntTransBarPanel paintPreview;
    private final ChkBoxAndIcon picker;
    private final String prefKey;
    // The colour and tab that reset() goes back to: those of the paint the chooser started with
    private final int initialArgb;
    private final int initialTab;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>(2);
    // Set while one change moves several controls, so listeners hear it once
    private boolean adjusting;
    private Robot robot;

    /**
     * The chooser starts with the given paint: a colour selects the colour tab, a texture the
     * texture tab (whose texture the texture chooser restores itself). Without a colour, the
     * colour tab shows the one it had when last closed.
     */
    ColChser(PrecalcedPnt paint, String prefKey, boolean isAlphaEnabled, boolean pickerActive, HFrm frame) {
        this.prefKey = prefKey;
        boolean isColour = paint instanceof PrecalcedColorPaint;
        // With no colour paint, the colour saved by clearState is used, falling back to opaque
        // black.
        initialArgb = isColour ? paint.argb : PFileManager.getInt("col_chooser_argb_" + prefKey, 0xff000000);
        initialTab = isColour ? COLOUR_TAB : TEXTURE_TAB;

        // Color(int) ignores the alpha byte, so the chooser only ever holds opaque colours; the
        // alpha lives in the slider.
        colourChooser = new JColorChooser(new Color(initialArgb & 0xffffff));
        // The slider below sets the alpha of colours and textures alike, so the chooser panels'
        // own transparency controls are hidden; hiding them rounds the colour, so it is set again.
        for (AbstractColorChooserPanel panel : colourChooser.getChooserPanels()) {
            panel.setColorTransparencySelectionEnabled(false);
        }
        colourChooser.setColor(new Color(initialArgb & 0xffffff));
        colourPreview = new ColTransBarPanel(300, 36, 9, 1);
        colourChooser.setPreviewPanel(colourPreview);
        JPanel colourPanel = new JPanel(new BorderLayout());
        colourPanel.add(colourChooser, BorderLayout.CENTER);

        textureChooser = new TPntColChser(this, prefKey, frame);
        textureChooser.addTabContent(colourPanel);
        // The tabbed pane is the only child of the texture chooser.
        tabs = (JTabbedPane) textureChooser.getComponent(0);
        tabs.setSelectedIndex(initialTab);

        // The unsigned shift gives the alpha as 0..255; 0xff000000 gives 255, where a signed shift
        // would give -1.
        alphaSlider = new JSlider(0, 255, initialArgb >>> 24);
        alphaSlider.setToolTipText(Lang.strings.transparency);
        alphaSlider.setEnabled(isAlphaEnabled);
        paintPreview = new PntTransBarPanel(100, 36, 3, 1);
        picker = new ChkBoxAndIcon("pipette.png", Lang.strings.colourPickerTip, true);
        picker.setChecked(pickerActive);
        // With the picker on, dragging from the paint preview takes the colour under the pointer,
        // anywhere on the screen.
        paintPreview.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Drags that stay inside the preview pick nothing, so the picker does not read the
                // preview's own pixels back.
                if (isPickerActive() && !paintPreview.contains(e.getPoint())) {
                    pickColour(e.getXOnScreen(), e.getYOnScreen());
                }
            }
        });
        frame.installKeyBindings(alphaSlider, null);
        frame.installKeyBindings(picker.getCheckBox(), null);

        JPanel alphaPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        alphaPanel.add(new JLabel(Lang.strings.transparency, UIUtils.loadIcon("trans_small.png"), SwingConstants.LEFT));
        alphaPanel.add(alphaSlider);
        alphaPanel.add(paintPreview);
        alphaPanel.add(picker.getPanel());
        setLayout(new BorderLayout(0, 5));
        add(textureChooser, BorderLayout.CENTER);
        add(alphaPanel, BorderLayout.SOUTH);

        colourPreview.setFillColor(new Color(getValue(), true));
        paintPreview.setPaint(getPaint());
        // The listeners go on last, so nothing set during construction reaches stateChanged.
        colourChooser.getSelectionModel().addChangeListener(this);
        textureChooser.addChangeListener(this);
        tabs.addChangeListener(this);
        alphaSlider.addChangeListener(this);
    }

    /**
     * Sets the colour and its alpha; isPSelection also makes the colour the chosen paint (the
     * colour tab), otherwise a chosen texture stays chosen.
     */
    final void setColor(Color color, boolean isPSelection) {
        // While adjusting is set, the events raised by the chooser, the slider and the tabs are
        // dropped; a single event follows once it is cleared.
        adjusting = true;
        colourChooser.setColor(new Color(color.getRGB() & 0xffffff));
        alphaSlider.setValue(color.getAlpha());
        // Without isPSelection the tab is left alone, so a chosen texture stays the paint.
        if (isPSelection) {
            tabs.setSelectedIndex(COLOUR_TAB);
        }
        adjusting = false;
        stateChanged(new ChangeEvent(this));
    }

    /** The colour as ARGB, with the chosen alpha. */
    final int getValue() {
        // Shift binds tighter than the OR. For example, alpha 128 with colour 0x336699 gives
        // 0x80336699.
        return getAlpha() << 24 | (colourChooser.getColor().getRGB() & 0xffffff);
    }

    /** The chosen paint: the colour or the texture, with the chosen alpha. */
    final Paint getPaint() {
        if (tabs.getSelectedIndex() == TEXTURE_TAB) {
            return textureChooser.getPaint();
        }
        return new Color(getValue(), true);
    }

    /**
     * What PrecalcedPnt.create takes with getPaint(): the texture's file path (null when it has
     * none), or null for a colour.
     */
    final Object getSelection() {
        if (tabs.getSelectedIndex() == TEXTURE_TAB) {
            return textureChooser.getTexturePath();
        }
        return null;
    }

    /** The chosen alpha, 0 to 255; always 255 while the alpha is not enabled. */
    final int getAlpha() {
        // A disabled slider makes every colour opaque, whatever value the slider still shows.
        return alphaSlider.isEnabled() ? alphaSlider.getValue() : 255;
    }

    final void setAlphaEnabled(boolean isAlphaEnabled) {
        alphaSlider.setEnabled(isAlphaEnabled);
        stateChanged(new ChangeEvent(this));
    }

    final boolean isPickerActive() {
        return picker.isChecked();
    }

    /**
     * Puts the icons on the tabs (texture, colour); without info the tabs show only the icons, with
     * their titles as tool tips.
     */
    final void setIcons(Image[] icons, boolean info) {
        // Stops at whichever runs out first, icons or tabs; a null icon clears the tab's icon.
        for (int i = 0; i < icons.length && i < tabs.getTabCount(); i++) {
            tabs.setIconAt(i, icons[i] == null ? null : new ImageIcon(icons[i]));
            // Once a title has been moved to the tool tip it is null, so calling this again does
            // not overwrite the tool tip with null.
            if (!info && tabs.getTitleAt(i) != null) {
                tabs.setToolTipTextAt(i, tabs.getTitleAt(i));
                tabs.setTitleAt(i, null);
            }
        }
    }

    public final void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /** Goes back to the paint the chooser started with; the texture stays as it is. */
    final void reset() {
        adjusting = true;
        // Only the colour, the alpha and the tab are restored.
        colourChooser.setColor(new Color(initialArgb & 0xffffff));
        alphaSlider.setValue(initialArgb >>> 24);
        tabs.setSelectedIndex(initialTab);
        adjusting = false;
        stateChanged(new ChangeEvent(this));
    }

    /** Stores the colour and the texture state for the next chooser, and stops the picker. */
    final void clearState() {
        textureChooser.saveState();
        PFileManager.putInt("col_chooser_argb_" + prefKey, getValue());
        picker.setChecked(false);
        // The next pick creates a new Robot.
        robot = null;
    }

    /** Lets the listeners go; the chooser is not used afterwards. */
    final void release() {
        colourChooser.getSelectionModel().removeChangeListener(this);
        tabs.removeChangeListener(this);
        alphaSlider.removeChangeListener(this);
        listeners.clear();
    }

    private void pickColour(int screenX, int screenY) {
        try {
            // The Robot is made on the first pick and reused while the drag goes on.
            if (robot == null) {
                robot = new Robot();
            }
            Color c = robot.getPixelColor(screenX, screenY);
            // Only the RGB comes from the screen; the slider's alpha is kept, and the colour tab
            // becomes the chosen paint.
            setColor(new Color(alphaSlider.getValue() << 24 | (c.getRGB() & 0xffffff), true), true);
        } catch (AWTException | SecurityException ex) {
            // When no Robot can be made, the pick is skipped; it is logged only while logging is
            // on.
            if (HFrm.loggingEnabled) ErrorLogger.log("Colour picker", ex);
        }
    }

    // A change of the colour, the texture, the tab or the alpha: the previews follow and the
    // listeners are told, in the order they were added.
    public final void stateChanged(ChangeEvent e) {
        if (adjusting) {
            return;
        }
        colourPreview.setFillColor(new Color(getValue(), true));
        paintPreview.setPaint(getPaint());
        // Listeners always receive this chooser as the source, whichever control changed.
        ChangeEvent event = new ChangeEvent(this);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).stateChanged(event);
        }
    }
}
