/*
 * Paints the image with the current canvas paint wherever pixels are brighter, or darker, than a
 * chosen level. createPanel builds a brightness bar and a darker/brighter radio pair and keeps
 * their state in threshold and darkerMode. apply passes these, along with the pixel array, the
 * operable's overlay offset, canvas.paint and frame.compositor, to ImFs.applyCompositeStrategy. A
 * local previewRan flag links the bar, the Enter key, the radio buttons and reset, so the radios
 * re-run the filter only once a preview has run.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class ThresFilt extends Filt {
    /**
     * Bar value from -383 to 383; apply adds 383, so the level passed on runs from 0 to 766.
     */
    private int threshold;
    /**
     * True when the darker button is selected; saveSettings stores it and createPanel restores it.
     */
    private boolean darkerMode;

    ThresFilt(ColEffTl colorEffectsTool) {
        super(colorEffectsTool);
    }

    @Override
    final String getTitle() {
        return Lang.strings.thresholdTitle;
    }

    @Override
    final String getLabel() {
        return Lang.strings.thresholdDescription;
    }

    @Override
    final boolean isPreviewable() {
        return true;
    }

    @Override
    final boolean isSelectionAware() {
        return true;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        QG.write(doc,
                new Object[][] {
                    {"\n              "}, {getIcon()}, {"  "}, {getTitle(), "regular_und"},
                    {" - Paints the image with the selected paint, where it is brighter or darker"},
                    {"\n              than a selected brightness."}
                });
    }

    @Override
    final String getIconFile() {
        return "threshold_filter.gif";
    }

    @Override
    final void saveSettings() {
        // The stored key holds whether the "darker" button is selected.
        PFileManager.putBoolean("col_eff_threshold_min", darkerMode);
    }

    @Override
    final JPanel createPanel() {
        JRadioButton darkerButton = new JRadioButton(Lang.strings.thresholdDarker, false);
        darkerButton.setToolTipText(Lang.strings.thresholdDarkerTip);
        frame.installKeyBindings(darkerButton, null);
        JRadioButton brighterButton = new JRadioButton(Lang.strings.thresholdBrighter, true);
        brighterButton.setToolTipText(Lang.strings.thresholdBrighterTip);
        frame.installKeyBindings(brighterButton, null);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(darkerButton);
        buttonGroup.add(brighterButton);
        JPanel radioPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        radioPanel.add(darkerButton);
        radioPanel.add(brighterButton);
        // Restores the saved choice; the brighter button is the default.
        if(PFileManager.getBoolean("col_eff_threshold_min", false)) {
            darkerButton.setSelected(true);
        }
        ColChannelBar brightnessThresholdBar =
            ColChannelBFactory.greyBar(270, 18, true, -383D, 383D, 0.0D, (byte)1, 1.0D, null);
        brightnessThresholdBar.setToolTip(Lang.strings.thresholdBarTip);
        brightnessThresholdBar.attachTo(frame);
        JLabel thresholdLabel = new JLabel(Lang.strings.brightness + ": ");
        JPanel thresholdPanel = new JPanel();
        thresholdPanel.add(thresholdLabel);
        thresholdPanel.add(brightnessThresholdBar.getPanel());
        JPanel controlsPanel = new JPanel(new GridLayout(2, 1));
        controlsPanel.add(radioPanel);
        controlsPanel.add(thresholdPanel);
        JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainPanel.add(controlsPanel);
        threshold = brightnessThresholdBar.getRoundedValue();
        darkerMode = darkerButton.isSelected();

        // A one-element array lets the anonymous listeners below both read and change the flag. It
        // is true once a preview has started and has not been reset since.
        final boolean previewRan[] = { false };
        final ChangeListener barChangeListener = new ChangeListener() {
            public final void stateChanged(ChangeEvent de) {
                Object source = de.getSource();
                // Events during a drag are ignored, so only a settled bar value triggers
                // applyAsync.
                if(source instanceof ColChannelBar && ((ColChannelBar)source).isDragging()) {
                    return;
                } else {
                    threshold = brightnessThresholdBar.getRoundedValue();
                    applyAsync();
                    previewRan[0] = true;
                    return;
                }
            }
        };

        brightnessThresholdBar.setChangeListener(barChangeListener, true);
        // Before the first preview, pressing Enter in the bar's text field with the text exactly
        // "0" runs the filter at the bar's starting level using the current mode.
        brightnessThresholdBar.getTextField2().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                if(!previewRan[0]) {
                    KeyStroke key = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
                    if(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(key) && brightnessThresholdBar.getTextField2() != null && "0".equals(brightnessThresholdBar.getTextField2().getText())) {
                        threshold = 0;
                        darkerMode = darkerButton.isSelected();
                        applyAsync();
                        previewRan[0] = true;
                    }
                }
            }
        });

        final ActionListener radioButtonActionListener;
        radioButtonActionListener = new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {
                // The mode is always stored, but the filter is re-run through the bar listener
                // only after a preview has run, so switching buttons before then has no visible
                // effect.
                darkerMode = darkerButton.isSelected();
                if(previewRan[0]) {
                    barChangeListener.stateChanged(new ChangeEvent(ae.getSource()));
                }
            }
        };
        darkerButton.addActionListener(radioButtonActionListener);
        brighterButton.addActionListener(radioButtonActionListener);
        setResetListener(new Filt.ResetFilterControlsListener() {
            public final void reset() {
                // Resets when the bar is away from 0 or a preview has run. It clears previewRan,
                // so radio changes stop re-running the filter until the next bar change.
                if(brightnessThresholdBar.getValue() != 0.0D || previewRan[0]) {
                    brightnessThresholdBar.setValue(0.0D);
                    previewRan[0] = false;
                    threshold = brightnessThresholdBar.getRoundedValue();
                    darkerMode = darkerButton.isSelected();
                }
            }
        });
        return mainPanel;
    }

    @Override
    final void apply() {
        // Shifts the bar value into 0..766: -383 becomes 0, 0 becomes 383, and 383 becomes 766.
        int useThreshold = threshold + 383;
        PntOperable pntOperable = canvas.getActiveOperable();
        BufferedImage image = pntOperable.getImage();

        int pixels[] = colorTool.getPixels(false);
        boolean changed =
            ImFs.applyCompositeStrategy(image, pixels, useThreshold, darkerMode, pntOperable.getOverlayX(), pntOperable.getOverlayY(), canvas.paint, frame.compositor);
        // The canvas is refreshed only when the strategy reports that pixels changed.
        if(changed) {
            colorTool.refreshCanvas(true, true);
        }
    }

    @Override
    final void paintChanged() {
        // A new paint re-runs the filter with the stored level and mode, so the painted areas pick
        // up the new paint.
        applyAsync();
    }

    @Override
    final void refreshPreview() {
        applyAsync();
    }
}
