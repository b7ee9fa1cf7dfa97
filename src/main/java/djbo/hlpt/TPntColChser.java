/*
 * A two-tab Swing panel for choosing a texture fill: the first tab shows a preview, a
 * name-and-size label and buttons to open, save, paste, take the canvas selection, rotate and flip
 * the texture, while the second tab holds whatever panel the caller adds with addTabContent. Every
 * texture change goes through applyTexture, which replaces the TexturePaint, clears the alpha
 * cache used by getPaint, refreshes label and preview and, when asked, notifies the registered
 * ChangeListeners. The constructor restores the texture and the selected tab from preferences
 * keyed by prefKey, or else from a temp file recorded in the static tempFiles map. saveState
 * writes both back, and writes a texture that has no file path and unsaved changes to that temp
 * file.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//Chooses a texture fill, with its alpha taken from the surrounding color chooser.
final class TPntColChser extends JPanel implements ChangeListener, ActionListener {
    private TexturePaint texture;
    /**
     * The texture with cachedAlpha applied; applyTexture sets it to null so the next getPaint
     * rebuilds it from the new texture.
     */
    private TexturePaint cachedPaint;
    /**
     * The alpha cachedPaint was built with, compared against the color chooser's current alpha on
     * each getPaint call.
     */
    private int cachedAlpha = -1;
    private String texturePath; //The path of the texture file we're using.
    private JPanel preview;
    private JLabel infoLabel;
    private JButton loadButton;
    private JButton saveButton;
    private JButton saveAsButton;
    private JButton pasteButton;
    private JButton selectionButton;
    private JButton rotateLeftButton;
    private JButton rotateRightButton;
    private JButton flipHorizButton;
    private JButton flipVertButton;
    private ColChser colorChooser;
    private JPanel extPanel;
    private JTabbedPane tabs;
    private HFrm frame;
    private final String prefKey;
    /**
     * ChangeListeners, called in the order they were added whenever stateChanged runs.
     */
    private List listeners = new ArrayList(1);

    /**
     * Static, so shared by every chooser: maps a prefKey to the temp file holding that chooser's
     * unsaved texture, letting a later chooser with the same key reload it.
     */
    private static Map tempFiles = new TreeMap();

    TPntColChser(ColChser colorChooser, String prefKey, HFrm frame) {
        this.frame = frame;
        this.colorChooser = colorChooser;
        this.prefKey = prefKey;
        loadButton = new JButton(Lang.strings.open, UIUtils.loadIcon("file_open.png"));
        loadButton.setToolTipText(Lang.strings.openTextureTip);
        saveButton = new JButton(Lang.strings.save, UIUtils.loadIcon("disk.png"));
        saveButton.setToolTipText(Lang.strings.saveTextureTip);
        saveButton.setEnabled(false);
        saveAsButton = new JButton(Lang.strings.saveAs, UIUtils.loadIcon("save_as.png"));
        saveAsButton.setEnabled(false);
        pasteButton = new JButton(Lang.strings.paste, UIUtils.loadIcon("paste.png"));
        pasteButton.setToolTipText(Lang.strings.pasteTextureTip);
        BufferedImage selectionIcon = UIUtils.loadImage("selected_area.gif");
        selectionButton = new JButton(Lang.strings.fromSelection, UIUtils.createIcon(
                ImUtils.withBorder(selectionIcon, HFrm.orangeColour, true)));
        selectionButton.setToolTipText(Lang.strings.fromSelectionTip);
        selectionButton.setEnabled(frame.canvas.selection.hasSelection());
        BufferedImage rotateLeft = UIUtils.loadImage("rotate.png");
        rotateLeft = ImUtils.flip(rotateLeft, false, true);
        rotateLeftButton = new JButton(new ImageIcon(rotateLeft));
        rotateLeftButton.setToolTipText(Lang.strings.rotateLeftTip);
        rotateLeft = ImUtils.flip(rotateLeft, true, false);
        rotateRightButton = new JButton(new ImageIcon(rotateLeft));
        rotateRightButton.setToolTipText(Lang.strings.rotateRightTip);
        flipHorizButton = new JButton(UIUtils.loadIcon("flip_horiz.png"));
        flipHorizButton.setToolTipText(Lang.strings.flipHorizontalTip);
        flipVertButton = new JButton(UIUtils.loadIcon("flip_vert.png"));
        flipVertButton.setToolTipText(Lang.strings.flipVerticalTip);

        infoLabel = new JLabel();

        preview = new JPanel() {
            {
                // Lets files be dropped on the preview; the frame is the drop listener and the
                // copy action is accepted.
                new DropTarget(this, DnDConstants.ACTION_COPY, TPntColChser.this.frame);
            }

            // Draws a black border, fills the inside with the transparency pattern, then paints
            // the texture over it so transparent texture pixels show the pattern.
            protected final void paintComponent(Graphics g) {
                int w = getWidth();
                int h = getHeight();
                Graphics2D g2 = (Graphics2D) g;
                TexturePaint trans = PFactory.transparencyPattern();
                g2.setColor(Color.black);
                g2.drawRect(0, 0, w - 1, h - 1);
                g2.setPaint(trans);
                g2.fillRect(1, 1, w - 2, h - 2);
                g2.setPaint(texture);
                g2.fillRect(1, 1, w - 2, h - 2);

            }
        };

        PrecalcedTxtrePnt pntBg;
        // Restores the texture saved by saveState; the cast assumes the paint stored under this
        // key is a texture paint.
        if (PFileManager.contains("col_chooser_text_col_" + prefKey)) {
            pntBg = (PrecalcedTxtrePnt) PFileManager.getPaint("col_chooser_text_col_" +
                    prefKey, null, frame);
            if (pntBg != null) {
                texture = pntBg.getTexturePaint();
                texturePath = pntBg.textureKey;
            }
        }
        // No file path was restored, so fall back to a temp file from an earlier saveState;
        // changed=true enables Save, and sendEvents=false because no listener can be registered
        // yet.
        if (texturePath == null) {
            File inputFile = (File) tempFiles.get(prefKey);
            if (inputFile != null) {
                BufferedImage tempImage = null;
                try {
                    tempImage = HFrm.loadTempImage(inputFile);
                } catch (Exception ex) {
                    if (HFrm.loggingEnabled) ErrorLogger.log(
                            "Error loading temp texture", ex);
                }
                if (tempImage != null) {
                    applyTexture(tempImage, null, true, false);
                }
            }
        } else saveAsButton.setEnabled(true);
        // Default texture when nothing was restored, so texture is never null for updateLabel,
        // getPaint or the preview.
        if (texture == null) texture = PFactory.createTexture(255);

        JPanel previewPanel = new JPanel(new BorderLayout());
        JPanel infoLabelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        infoLabelPanel.add(infoLabel);
        previewPanel.add(infoLabelPanel, BorderLayout.NORTH);
        previewPanel.add(preview, BorderLayout.CENTER);
        JPanel fileRotatePanel = new JPanel(new GridLayout(4, 1, 1, 1));
        fileRotatePanel.add(loadButton);
        fileRotatePanel.add(saveButton);
        fileRotatePanel.add(saveAsButton);
        fileRotatePanel.add(pasteButton);
        JPanel rotateLeftRightPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        rotateLeftRightPanel.add(rotateLeftButton);
        rotateLeftRightPanel.add(rotateRightButton);
        JPanel flipHorizVertPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        flipHorizVertPanel.add(flipHorizButton);
        flipHorizVertPanel.add(flipVertButton);
        JPanel flipRotatePanel = new JPanel(new GridLayout(3, 1, 1, 5));
        flipRotatePanel.add(selectionButton);
        flipRotatePanel.add(rotateLeftRightPanel);
        flipRotatePanel.add(flipHorizVertPanel);
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(fileRotatePanel, BorderLayout.NORTH);
        buttonsPanel.add(UIUtils.createSpacer(1, 8), BorderLayout.CENTER);
        buttonsPanel.add(flipRotatePanel, BorderLayout.SOUTH);
        JPanel centerPanel = new JPanel();
        centerPanel.add(buttonsPanel);
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(UIUtils.createSpacer(1, 20), BorderLayout.NORTH);
        eastPanel.add(centerPanel, BorderLayout.CENTER);
        JPanel intPanel = new JPanel(new BorderLayout());
        intPanel.add(UIUtils.createSpacer(1, 5), BorderLayout.NORTH);
        intPanel.add(previewPanel, BorderLayout.CENTER);
        intPanel.add(eastPanel, BorderLayout.EAST);
        tabs = new JTabbedPane(SwingConstants.TOP);
        tabs.addTab(Lang.strings.textureTab, intPanel);
        extPanel = new JPanel(new BorderLayout());
        tabs.addTab(Lang.strings.colourTab, extPanel);
        tabs.setMnemonicAt(0, KeyEvent.VK_P);
        tabs.setMnemonicAt(1, KeyEvent.VK_T);
        loadButton.addActionListener(this);
        selectionButton.addActionListener(this);
        saveButton.addActionListener(this);
        saveAsButton.addActionListener(this);
        pasteButton.addActionListener(this);
        rotateLeftButton.addActionListener(this);
        rotateRightButton.addActionListener(this);
        flipHorizButton.addActionListener(this);
        flipVertButton.addActionListener(this);
        this.frame.installKeyBindings(loadButton, null);
        this.frame.installKeyBindings(selectionButton, null);
        this.frame.installKeyBindings(saveButton, null);
        this.frame.installKeyBindings(saveAsButton, null);
        this.frame.installKeyBindings(pasteButton, null);
        this.frame.installKeyBindings(rotateLeftButton, null);
        this.frame.installKeyBindings(rotateRightButton, null);
        this.frame.installKeyBindings(flipHorizButton, null);
        this.frame.installKeyBindings(flipVertButton, null);
        // The stored tab index is clamped to 0..tabCount-1 by getInt, so a stale preference cannot
        // select a missing tab.
        tabs.setSelectedIndex(PFileManager.getInt(
                "col_chooser_text_tab_" + prefKey, 0, 0, tabs.getTabCount() - 1));
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        updateLabel();
    }

    /**
     * changed sets whether Save is enabled; the anchor rectangle is the image's own size, so one
     * tile equals the image at one pixel per pixel, starting at the origin.
     */
    private void applyTexture(BufferedImage newTexture, String newPath, boolean changed, boolean sendEvents) {
        saveButton.setEnabled(changed);
        saveAsButton.setEnabled(true);
        texturePath = newPath;
        texture = new TexturePaint(newTexture, new
                Rectangle2D.Float(0, 0, newTexture.getWidth(), newTexture.getHeight()));
        // Forces getPaint to rebuild its alpha-adjusted copy from the new texture.
        cachedPaint = null;
        updateLabel();
        preview.repaint();
        if (sendEvents) stateChanged(new ChangeEvent(this));
    }

    private void applyImages(Image[] newImages, boolean hidden, String newPath, boolean plainLoad) {
        // Converts the incoming image to a BufferedImage via the canvas; its graphics context is
        // disposed at once since only the pixels are used.
        var prepared = frame.canvas.prepareImage(newImages[0], true, true, 'n');
        BufferedImage bi = prepared.image;
        prepared.graphics.dispose();
        // Drops the caller's array reference to the source image.
        newImages[0] = null;
        // For hidden input the image is passed through readSecretImage before use.
        if (hidden) bi = ImSel.readSecretImage(bi, frame);
        // Switches to the texture tab so the new texture is visible.
        if (tabs.getSelectedIndex() != 0) tabs.setSelectedIndex(0);
        applyTexture(bi, newPath, plainLoad, true);
    }

    //Update the name and size label.
    private void updateLabel() {
        String filename;
        // Example: a texturePath of "/img/rock.png" with a 64 by 32 image gives the label text
        // followed by " 'rock.png'  (64 x 32)"; with no path only the size is shown.
        if (texturePath != null) filename = " '" + (new File(texturePath)).getName() + "' ";
        else filename = "";
        infoLabel.setText(Lang.strings.textureLabel + filename + " (" + texture.getImage().getWidth() +
                " x " + texture.getImage().getHeight() + ")");
    }

    //Constructs a new TexturePaint with an alpha set from the surrounding color chooser.
    //Avoids creating a new instance each time when the alpha hasn't changed.
    final Paint getPaint() {
        // Example: alpha 128 draws the texture at opacity 128/255, about 0.5, into a new image;
        // alpha 255 returns the texture itself without copying.
        int alpha = colorChooser.getAlpha();
        // Rebuilds only when the cache was cleared or the alpha moved, so repeated calls at the
        // same alpha return the same instance.
        if (cachedPaint == null || cachedAlpha != alpha) {
            if (alpha == 255) cachedPaint = texture;
            else {
                BufferedImage image = texture.getImage();
                int w = image.getWidth();
                int h = image.getHeight();
                image = ImUtils.drawLayer(w, h, image, 0, 0, null, true, alpha / 255f, null, null);
                cachedPaint = new TexturePaint(image, new Rectangle2D.Float(0, 0, w, h));
            }
            cachedAlpha = alpha;
        }
        return cachedPaint;
    }

    final String getTexturePath() {
        return texturePath;
    }

    final Paint getTexture() {
        return texture;
    }

    final void addTabContent(JPanel panel) {
        extPanel.add(panel, BorderLayout.CENTER);
    }

    final void removeTabContent(JPanel panel) {
        extPanel.remove(panel);
    }

    public final void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    //Notify any listeners of a change.
    public final void stateChanged(ChangeEvent e) {
        // Also invoked directly by this panel after texture changes and successful saves, passing
        // itself as the event source.
        for (int i = 0; i < listeners.size(); i++) ((ChangeListener)
                listeners.get(i)).stateChanged(e);
    }

    public final void actionPerformed(ActionEvent e) {
        Object source;
        // Dispatches on which button fired; every branch that changes the texture goes through
        // applyTexture with events on.
        if ((source = e.getSource()) == selectionButton) {
            // The selection image is duplicated so the texture does not share pixels with it; the
            // texture has no file path afterwards.
            applyTexture(ImUtils.duplicate(frame.canvas.selection.getImage()), null, true, true);
        } else {
            if (source == rotateLeftButton) {
                // Rotate left is a 270 degree rotation and rotate right a 90 degree one; the path
                // is kept but Save is enabled because the pixels no longer match the file.
                applyTexture(ImUtils.rotate(texture.getImage(), 270), texturePath, true, true);
            } else {
                if (source == rotateRightButton) {
                    applyTexture(ImUtils.rotate(texture.getImage(), 90), texturePath, true, true);
                } else {
                    if (source == flipHorizButton) {
                        applyTexture(ImUtils.flip(texture.getImage(), true, false), texturePath, true, true);
                    } else {
                        if (source == flipVertButton) {
                            applyTexture(ImUtils.flip(texture.getImage(), false, true), texturePath, true, true);
                        } else if (source == pasteButton) {
                            Image clip = ImSel.getClipboardImage(frame);
                            // A clipboard image comes in through setImages, so it counts as
                            // changed and has no path.
                            if (clip != null) setImages(new Image[] { clip }, true);
                        } else if (source == saveButton || source == saveAsButton) {
                            // saveAs is true when Save As was pressed or no path exists; e.g. Save
                            // with path "/t/a.png" gives false and the existing file is handed to
                            // saveImage, while Save with a null path gives true.
                            boolean saveAs = !(source != saveAsButton && texturePath != null);
                            File newFile = null;

                            String title = Lang.strings.saveTextureTitle;
                            BufferedImage image = texture.getImage();

                            // The unmodified texture image is saved, not the alpha-adjusted paint.
                            newFile = frame.saveImage(title, image,
                                    saveAs ? null : (texturePath == null ? null : new File(texturePath)),
                                    false, false);

                            // A null result means nothing was saved, so path, buttons and
                            // listeners stay as they were.
                            if (newFile != null) {
                                // The texture now matches the saved file, so its path is recorded
                                // and Save disabled until the next change.
                                texturePath = newFile.getAbsolutePath();
                                saveButton.setEnabled(false);
                                stateChanged(new ChangeEvent(this));
                            }

                        } else if (source == loadButton) {
                            // One-element array that chooseImageToOpen fills with the chosen file.
                            File[] file = new File[1];
                            Image image = frame.chooseImageToOpen(file, Lang.strings.open);
                            if (image != null) {
                                BufferedImage bufimage;
                                // Images that are not BufferedImages are converted to ARGB first.
                                if (image instanceof BufferedImage) bufimage = (BufferedImage) image;
                                else bufimage = ImUtils.toArgb(image, frame);
                                // plainLoad=false leaves Save disabled, since the texture matches
                                // the file just opened.
                                applyImages(new Image[]{bufimage}, false, file[0].getAbsolutePath(), false);
                            }
                        }
                    }
                }
            }
        }
    }

    final void setSelectionEnabled(boolean enabled) {
        selectionButton.setEnabled(enabled);
    }

    final void setImages(Image[] newImages, boolean hidden) {
        applyImages(newImages, hidden, null, true);
    }

    final void setTexture(BufferedImage image, String texturePath) {
        applyTexture(image, texturePath, true, true);
    }

    final void saveState() {
        // The tabbed pane is the only child added in the constructor, so it is component 0.
        JTabbedPane tabs = (JTabbedPane) getComponent(0);
        PFileManager.putInt("col_chooser_text_tab_" + prefKey, tabs.getSelectedIndex());
        // Stores the alpha-adjusted paint together with the path, which the constructor reads back
        // under the same key.
        Paint bg = getPaint();
        PrecalcedPnt pntBg = PrecalcedPnt.create(bg, texturePath);
        PFileManager.putPaint("col_chooser_text_col_" + prefKey, pntBg);
        // Only a texture with no file and unsaved changes is written to a temp file; the existing
        // temp file for this key is overwritten, otherwise a new one is created and remembered in
        // tempFiles.
        if (texturePath == null && saveButton.isEnabled()) {
            try {
                File tempFile = (File) tempFiles.get(prefKey);
                if (tempFile != null) {
                    HFastEncDec.write(texture.getImage(), tempFile);
                } else {
                    tempFile = frame.saveTempImage(texture.getImage());
                    tempFiles.put(prefKey, tempFile);
                }
            } catch (Exception ex) {
                // Failure to write the temp file is only logged, and only when logging is on; the
                // preferences above are already stored.
                if (HFrm.loggingEnabled)
                    ErrorLogger.log("Error saving temp texture", ex);
            }
        }
    }
}
