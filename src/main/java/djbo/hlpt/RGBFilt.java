package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Channel filter: each of red, green and blue is either shifted by a fixed amount or multiplied by
 * a factor, depending on the relative scaling checkbox. channelValues is replaced as a whole
 * rather than edited in place, and apply() reads the reference once, so it always sees four values
 * set together.
 */
final class RGBFilt extends Filt {

  /* We store all the channel values in an array that is
   * created or updated whenever a value is changed in one
   * of the ColChannelBar widgets or in the scaling checkbox.
   * Indexes 0 to 2 hold the red, green and blue values,
   * index 3 holds the relative scaling option. */
  private Object[] channelValues;

  /**
   * Constructor
   * @param parent the ColEffTl with which the filter will be associated.
   */
  RGBFilt(ColEffTl parent) {
    super(parent);
  }

  @Override
  final String getTitle() {
    return Lang.strings.rgbFilterTitle;
  }

  @Override
  final String getLabel() {
    return Lang.strings.rgbFilterLabel;
  }

  @Override
  final boolean isPreviewable() {
    return true;
  }

  @Override
  final boolean isSelectionAware() {
    return false;
  }

  @Override
  final void writeHelp(StyledDocument doc) {
    Object[][] line = new Object[][]{
        {"\n              "},
        {getIcon()},
        {"  "},
        {getTitle(), "regular_und"},
        {" - Changes the amount of "},
        {"Red", "regular_und"},
        {", "},
        {"Green", "regular_und"},
        {" and "},
        {"Blue", "regular_und"},
        {" in the image."}
    };
    QG.write(doc, line);
  }

  @Override
  final String getIconFile() {
    return "rgb_filter.gif";
  }


  // Saves the current filter settings.
  @Override
  final void saveSettings() {
    // Only the relative scaling option is saved.
    PFileManager.putString("col_eff_rgb_scaled", channelValues[3].toString());
  }

  // Creates the filter's GUI
  @Override
  final JPanel createPanel() {

    // We create a ColChannelBar for each channel we want to deal with.
    // We create a ColChannelBar for the red channel
    final ColChannelBar rBar = ColChannelBFactory.gradientBar(200, 18, true, Color.black, Color.red, -100, 100, 0, (byte) 1, Color.black, Color.white, 1, null);
    rBar.attachTo(frame);
    JLabel rLabel = new JLabel(Lang.strings.red + ": ");
    // We create a ColChannelBar for the green channel
    final ColChannelBar gBar = ColChannelBFactory.gradientBar(200, 18, true, Color.black, Color.green, -100, 100, 0, (byte) 1, Color.black, Color.white, 1, null);
    gBar.attachTo(frame);
    JLabel gLabel = new JLabel(Lang.strings.green + ": ");
    // We create a ColChannelBar for the blue channel
    final ColChannelBar bBar = ColChannelBFactory.gradientBar(200, 18, true, Color.black, Color.blue, -100, 100, 0, (byte) 1, Color.black, Color.white, 1, null);
    bBar.attachTo(frame);
    JLabel bLabel = new JLabel(Lang.strings.blue + ": ");

    JPanel tmpPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(1, 1, 1, 1);

    c.gridx = 0;
    c.gridy = 0;
    tmpPanel.add(rLabel, c);
    c.gridx = 1;
    tmpPanel.add(rBar.getPanel(), c);

    c.gridx = 0;
    c.gridy = 1;
    tmpPanel.add(gLabel, c);
    c.gridx = 1;
    tmpPanel.add(gBar.getPanel(), c);

    c.gridx = 0;
    c.gridy = 2;
    tmpPanel.add(bLabel, c);
    c.gridx = 1;
    tmpPanel.add(bBar.getPanel(), c);

    // A checkbox to switch between absolute and relative scaling.
    final JCheckBox scaling = new JCheckBox(Lang.strings.relativeScaling);
    // Only the scaling option is restored from saved settings; the three bars always start at 0.
    scaling.setSelected(PFileManager.getBoolean("col_eff_rgb_scaled", false));
    scaling.setToolTipText("Use relative scaling?");
    frame.installKeyBindings(scaling, null);

    final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(tmpPanel);
    panel.add(UIUtils.createSpacer(2, 1));
    panel.add(scaling);
    panel.add(UIUtils.createSpacer(2, 1));
    // We initially store the channel values in the array.
    channelValues = new Object[]{rBar.getRoundedValue(),
                                 gBar.getRoundedValue(),
                                 bBar.getRoundedValue(),
                                 scaling.isSelected()};

    // The listener that reacts to a change in one of the controls' states.
    final ChangeListener changeListener = new ChangeListener() {
      // Events from a bar that is still being dragged are skipped, so the array is rebuilt and a
      // preview requested only for non-dragging events. The event sent on behalf of the checkbox
      // fails the instanceof test and always passes through.
      public void stateChanged(ChangeEvent e) {
        Object obj = e.getSource();
        // NOTE: obj is not necessarily a ColChannelBar; it may be the scaling checkbox.
        if (!(obj instanceof ColChannelBar) ||
            !((ColChannelBar) obj).isDragging()) {
          // Store the new settings.
          channelValues = new Object[]{rBar.getRoundedValue(),
                                       gBar.getRoundedValue(),
                                       bBar.getRoundedValue(),
                                       scaling.isSelected()};
          // Now we put the changes up for preview.
          applyAsync();
        }
      }
    };
    // Add the changeListener to the bars.
    rBar.setChangeListener(changeListener, true);
    gBar.setChangeListener(changeListener, true);
    bBar.setChangeListener(changeListener, true);

    scaling.addItemListener(new ItemListener() {
      // The checkbox is not registered with changeListener, so this listener forwards to it
      // directly, with the checkbox as the event source.
      public void itemStateChanged(ItemEvent e) {
        // We filter zeroes because changing the scaling option doesn't have any effect if the values are zero.
        if (rBar.getRoundedValue() == 0 &&
            gBar.getRoundedValue() == 0 &&
            bBar.getRoundedValue() == 0) {
          // Store the new settings.
          channelValues = new Object[]{rBar.getRoundedValue(),
                                       gBar.getRoundedValue(),
                                       bBar.getRoundedValue(),
                                       scaling.isSelected()};
          // No need to refresh the image.
        }
        else {
          // Invoke the changeListener so it refreshes the image
          changeListener.stateChanged(new ChangeEvent(e.getSource()));
        }
      }
    });

    // Add a listener that resets the bars.
    setResetListener(new Filt.ResetFilterControlsListener() {
      // The scaling checkbox keeps its state on reset; only the bars go back to 0.
      public final void reset() {
        // Set the bars back to their original values, i.e. 0.
        if (rBar.getValue() != 0) {
          rBar.setValue(0);

        }
        if (gBar.getValue() != 0) {
          gBar.setValue(0);

        }
        if (bBar.getValue() != 0) {
          bBar.setValue(0);
        }
      }
    });

    return panel;
  }


  @Override
  final void apply() {
    // Read the filter settings.
    Object[] params = channelValues;
    // The area on which to apply the effect.
    PntOperable selection = canvas.getActiveOperable();
    // Filtered pixels are written into the operable image while the input comes from the separate
    // pixel array, so each new setting is computed from the same source values.
    BufferedImage preview = selection.getImage();

    // Get the dimensions of the image
    int width = preview.getWidth();
    int height = preview.getHeight();

    // The source pixels that the values are read from.
    int[] pixels = colorTool.getPixels(false);

    // Stays true while every written pixel equals what the mask already held; in that case no
    // refresh is needed.
    boolean isSame = true;

    // The rgb values,
    int rValue = (Integer) params[0];
    int gValue = (Integer) params[1];
    int bValue = (Integer) params[2];

    // Check for relative scaling.
    boolean isChecked = (Boolean) params[3];
    if (isChecked) {
      float[] absRgbValues = new float[3];
      absRgbValues[0] = (float) rValue;
      absRgbValues[1] = (float) gValue;
      absRgbValues[2] = (float) bValue;
      // Each bar value v in [-100, 100] becomes the factor exp(v / 62.13349). A value of 0 gives
      // 1, which leaves the channel unchanged; 100 gives about 5.0 and -100 about 0.2.
      float toExponentialFactor = 62.13349F;

      // Turn each value into an exponential multiplication factor.
      for (int i = 0; i < 3; i++) {
        absRgbValues[i] /= toExponentialFactor;
        absRgbValues[i] = (float) Math.exp(absRgbValues[i]);
      }
      float rValueF = absRgbValues[0];
      float gValueF = absRgbValues[1];
      float bValueF = absRgbValues[2];
      // We apply the channel-based scaling to the image pixels.
      for (int y = 0; y < height; y++) {
        // The pixel array is row-major with a stride of width, so it must hold at least width *
        // height entries.
        int offset = y * width;
        for (int x = 0; x < width; x++) {
          // We skip unselected pixels already at this stage.
          if (selection.isInside(x, y)) {
            int argb = pixels[x + offset];
            // Alpha stays in its top-byte position without shifting, so OR-ing it back restores it
            // exactly.
            int a = argb & 0xff000000,
                r = (argb >> 16) & 0xff,
                g = (argb >> 8) & 0xff,
                b = argb & 0xff;
            // We multiply the values by their respective factor.
            r = Math.round((float) r * rValueF);
            g = Math.round((float) g * gValueF);
            b = Math.round((float) b * bValueF);
            // Clamp the values to [0, 255].
            if (r < 0) r = 0;
            else if (r > 255) r = 255;
            if (g < 0) g = 0;
            else if (g > 255) g = 255;
            if (b < 0) b = 0;
            else if (b > 255) b = 255;
            int filteredPixel = a | (r << 16) | (g << 8) | b;
            if (isSame &&
                filteredPixel != preview.getRGB(x, y)) isSame = false;
            preview.setRGB(x, y, filteredPixel);
          }
        }
      }
    }
    // We use absolute (linear) shifts of the channel values.
    else {
      // Divide by 100 to get the value relative to 100;
      // then multiply by 255 to get a value that works in [0.255] range
      rValue = Math.round(rValue * 1.0F / 100.0F * 255.0F);
      gValue = Math.round(gValue * 1.0F / 100.0F * 255.0F);
      bValue = Math.round(bValue * 1.0F / 100.0F * 255.0F);
      for (int y = 0; y < height; y++) {
        int offset = y * width;
        for (int x = 0; x < width; x++) {
          // We skip unselected pixels already at this stage.
          if (selection.isInside(x, y)) {
            int argb = pixels[x + offset];
            int a = argb & 0xff000000,
                r = (argb >> 16) & 0xff,
                g = (argb >> 8) & 0xff,
                b = argb & 0xff;
            r += rValue;
            g += gValue;
            b += bValue;
            // Clamp the values to [0, 255].
            if (r < 0) r = 0;
            else if (r > 255) r = 255;
            if (g < 0) g = 0;
            else if (g > 255) g = 255;
            if (b < 0) b = 0;
            else if (b > 255) b = 255;
            int filteredPixel = a | (r << 16) | (g << 8) | b;
            if (isSame &&
                filteredPixel != preview.getRGB(x, y)) isSame = false;
            preview.setRGB(x, y, filteredPixel);
          }
        }
      }
    }
    // The canvas is repainted only if at least one pixel changed; for example, all three values at
    // 0 cause no repaint.
    if (!isSame) colorTool.refreshCanvas(true, true);
  }
}
