package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Accessory panel for a JFileChooser. It shows a thumbnail of the selected file, plus an optional
 * trim check box and an optional JPEG quality selector (its "zoom").
 */
final class ImgPrw extends JPanel {

  private JCheckBox trimCheck;
  private float zoom;
  private JPanel zoomPanel;
  private JLabel infoLabel;

  ImgPrw(JFileChooser jfc, HFrm frame, boolean trimCheckable, boolean zoomable) {

    setLayout(new BorderLayout());

    // Add the image preview component
    add(new _ImgPrwComp(jfc, frame), BorderLayout.CENTER);

    // Add the component into which the optional check boxes and/or info label and/or zoom panel
    // will be placed
    JPanel flowPanel = null;

    // Add the optional trim check box
    if (trimCheckable) {

      // Starts from the saved "ex_sa_trim" preference, defaulting to true. The state is read
      // through isTrimChecked and is not saved here.
      trimCheck = new JCheckBox(Lang.strings.trimImage, PFileManager.getBoolean("ex_sa_trim", true));
      trimCheck.setToolTipText(Lang.strings.trimImageTip);

      flowPanel = new JPanel(new BorderLayout());
      flowPanel.add(trimCheck, BorderLayout.CENTER);
    }

    if (zoomable) {

      // Determine the initial zoom value
      final float[] zoomValues = HFrm.getJpegQualityValues();
      // The first entry is the default zoom, matching the tooltip set for index 0.
      zoom = zoomValues[0];

      // Create the zoom panel, but do not add it yet
      zoomPanel = new JPanel();
      zoomPanel.add(new JLabel(Lang.strings.zoom + ": "));

      JComboBox cmb = new JComboBox();
      zoomPanel.add(cmb);

      int length = zoomValues.length;
      for (int i = 0; i < length; i++) {
        // Truncates, e.g. 0.755 becomes "75%".
        String valStr = ((int) (zoomValues[i] * 100)) +  "%";
        if (i == 0) cmb.setToolTipText(Lang.toHtml(Lang.format(Lang.strings.zoomDefaultTip, valStr)));
        cmb.addItem(valStr);
      }

      cmb.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            JComboBox cb = (JComboBox) e.getSource();
            // Combo indices match array indices because items were added in array order.
            zoom = zoomValues[cb.getSelectedIndex()];
          }
        }
      });

      // Stays hidden until setZoomPanelVisible(true) is called.
      zoomPanel.setVisible(false);

      if (flowPanel == null) flowPanel = new JPanel(new BorderLayout());
      flowPanel.add(zoomPanel, BorderLayout.SOUTH); // <-- the zoom panel
    }



    // Create the label shown above the trim check box and/or zoom panel
    // -------------------------------------------------------------------------
    if (flowPanel != null) {

      // Create the info label and initially hide it
      infoLabel = new JLabel(Lang.toHtml(Lang.strings.previewOptions + ":"));
      infoLabel.setFont(infoLabel.getFont().deriveFont(Font.ITALIC, 11f));
      // Visibility is decided later by updateInfoLabel.
      infoLabel.setVisible(false);

      // Add a small vertical space between the preview image area and the label
      JPanel ctrlsPanel = new JPanel(new BorderLayout());
      ctrlsPanel.add(UIUtils.createSpacer(1, 8), BorderLayout.NORTH);

      // Add the label and currently non-visible zoom panel
      ctrlsPanel.add(infoLabel, BorderLayout.CENTER);
      ctrlsPanel.add(flowPanel, BorderLayout.SOUTH); // <-- the trim check box and/or zoom panel

      add(ctrlsPanel, BorderLayout.SOUTH);
    }
  }


  final boolean isTrimChecked() {
    return (trimCheck != null && trimCheck.isSelected());
  }


  final void setZoomPanelVisible(boolean visible) {
    if (zoomPanel != null) zoomPanel.setVisible(visible);
    updateInfoLabel();
  }


  final float getZoom() {
    return zoom;
  }


  /**
   * infoLabel is non-null only when the constructor enabled trim or zoom.
   */
  private void updateInfoLabel() {

    // Shown whenever the trim box exists, or when the zoom panel is visible.
    infoLabel.setVisible((zoomPanel != null && zoomPanel.isVisible())
        || (trimCheck != null));
  }







  //////////////////////////////////////
  //
  //  Image preview component
  //
  ////////////////////////////////////// --------------------------------------------------- //

  class _ImgPrwComp extends JComponent implements PropertyChangeListener {

    private ImageIcon icon;
    private String sizeText;
    private String[] dateTexts;
    private HFrm frame;


    _ImgPrwComp(JFileChooser jfc, HFrm frame) {

      this.frame = frame;

      // Thumbnails are capped at 90 wide or 150 high, so they fit this width.
      setPreferredSize(new Dimension(100, 50));
      // Selection changes in the chooser drive propertyChange, which loads the preview.
      jfc.addPropertyChangeListener(this);
    }


    // Loads the preview icon, size text and date texts for the given file
    final void loadPreview(File img) {

      if (img == null) {
        icon = null;
        sizeText = null;
        dateTexts = null;
        return;
      }

      Image image = null;

      Date date = null;

      try {
        // Any exception leaves image null, which clears the preview as a null file does.
        image = frame.openImage(img, false, false);
        date = new Date(img.lastModified());
      }
      catch (Exception e) {
        // will be null, just swallow exception
      }

      if (image == null) {
        icon = null;
        sizeText = null;
        dateTexts = null;
        return;
      }

      // set last modified dates
      if (date != null) {
        dateTexts = new String[2];
        // Both formats use the default locale.
        dateTexts[0] = new SimpleDateFormat("d MMM yyyy").format(date);
        dateTexts[1] = new SimpleDateFormat("HH:mm").format(date);
      }


      // Set dimension text
      int w = image.getWidth(frame);
      int h = image.getHeight(frame);
      // Anything wider than 90 is scaled to 90 wide; otherwise anything taller than 150 is scaled
      // to 150 high. A -1 size keeps the aspect ratio, e.g. 360x200 becomes 90x50.
      sizeText = w + " x " + h;

      // Reduce image if greater than required dimensions
      if (w > 90)
        icon = new ImageIcon(image.getScaledInstance(90, -1, Image.SCALE_FAST));

      else if (h > 150)
        icon = new ImageIcon(image.getScaledInstance(-1, 150, Image.SCALE_FAST));

      else
        icon = new ImageIcon(image);
    }


    /**
     * Holds only the latest selection. The first queued runnable loads it and clears it, so
     * runnables queued by rapid changes find null and load nothing.
     */
    File pendingFile = null;

    public void propertyChange(PropertyChangeEvent e) {

      String prop = e.getPropertyName();

      // If a file became selected, find out which one.
      if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {

        // Get selected file (may be null)
        Object newFile = e.getNewValue();

        // Cleared at once so the previous file's preview is not painted while loading.
        icon = null;
        sizeText = null;
        dateTexts = null;

        if (newFile instanceof File) {
          pendingFile = (File) newFile;

          // Load the preview image later on the event dispatch thread
          EventQueue.invokeLater(new Runnable() {
            public void run() {
              File file = pendingFile;
              pendingFile = null;
              if (file != null) {
                loadPreview(file);
                if (isShowing()) repaint();
              }
            }
          });
        }
        // Wipe old img if a file did not end up being selected
        else {
          // Cancels any load still queued.
          pendingFile = null;
          repaint();
        }
      }
    }


    /** Show the preview image in appropriate location */
    @Override
    public void paintComponent(Graphics g) {

      if (icon == null) return;

      FontMetrics fm = g.getFontMetrics();
      int fontHeight = fm.getHeight();
      int iconWidth = icon.getIconWidth();
      int halfIconWidth = iconWidth / 2;
      int iconHeight = icon.getIconHeight();

      // So the center of the icon is aligned with the center of this component
      int x = getWidth() / 2 - halfIconWidth;
      // Raised by two text lines to leave room for the size and date text below. The result is
      // clamped so it never goes above 0 or left of 5.
      int y = getHeight() / 2 - iconHeight / 2 - fontHeight * 2;
      if (y < 0) y = 0;
      if (x < 5) x = 5;

      ((Graphics2D) g).setPaint(PFactory.transparencyPattern());
      // Backdrop behind the icon, visible through transparent areas.
      g.fillRect(x, y, iconWidth, iconHeight);

      // Paint the image
      icon.paintIcon(this, g, x, y);

      if (sizeText != null) {

        // Paint the image's info (centered, under the image)
        g.setColor(Color.black);
        y += iconHeight;
        g.drawString(sizeText, (x + halfIconWidth) - fm.stringWidth(sizeText)
            / 2, y + fontHeight);

        //set to null during propertyChange
        if (dateTexts != null) {
          // The gap is 1.8 lines, truncated to an int, e.g. fontHeight 15 adds 27.
          y += fontHeight * 1.8;
          g.drawString(dateTexts[0], (x + halfIconWidth) - fm.stringWidth(dateTexts[0]) / 2, y + fontHeight);
          g.drawString(dateTexts[1], (x + halfIconWidth) - fm.stringWidth(dateTexts[1]) / 2, y + fontHeight + fontHeight);
        }
      }
    }
  }
}
