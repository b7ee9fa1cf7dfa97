/*
 * Keeps print settings, lets the user edit them in a modal dialog, and prints an image as a single
 * page. The constructor loads alignment, scaling, auto-orient and page format from preferences.
 * The dialog changes the fields only on OK, and saveSettings writes them back under the same keys.
 * printImage copies the fields and may orient the page to the image. It then shows the page and
 * print dialogs and draws the image, scaled and aligned inside the imageable area, with canvas
 * decorations and non-interactive overlays.
 */
package djbo.hlpt;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class PrtHelper {
    private boolean autoOrient;
    /**
     * 0, 1 or 2 for left, center or right. It is also the selected index of the dialog combo, so
     * the value must stay in that range; verticalAlign likewise means top, center or bottom.
     */
    private int horizontalAlign;
    private int verticalAlign;
    private boolean scaleDown;
    private boolean scaleUp;
    /**
     * May be null until printImage fills it with the printer's default page. The page dialog
     * result replaces it and is kept for later prints.
     */
    private PageFormat pageFormat;
    private ImCanv canvas;

    PrtHelper(ImCanv canvas) {
        this.canvas = canvas;
        scaleDown = PFileManager.getBoolean("print_scale_down", true);
        scaleUp = PFileManager.getBoolean("print_scale_up", false);
        autoOrient = PFileManager.getBoolean("print_page_orient_bf", true);
        horizontalAlign = PFileManager.getInt("print_horizontal_align", 1, 0, 2);
        verticalAlign = PFileManager.getInt("print_vertical_align", 1, 0, 2);
        pageFormat = PFileManager.getPageFormat("print_page_format");
    }

    /**
     * Keys must match those read in the constructor, or the saved settings are not found when the
     * next helper is created.
     */
    final void saveSettings() {
        PFileManager.putBoolean("print_scale_down", scaleDown);
        PFileManager.putBoolean("print_scale_up", scaleUp);
        PFileManager.putBoolean("print_page_orient_bf", autoOrient);
        PFileManager.putInt("print_horizontal_align", horizontalAlign);
        PFileManager.putInt("print_vertical_align", verticalAlign);
        PFileManager.putPageFormat("print_page_format", pageFormat);
    }

    final void showSettingsDialog(Frame parentFrame) {
        final JDialog dialog = new JDialog(parentFrame, Lang.strings.printSettingsTitle, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        UIUtils.registerEscapeToClose(dialog);

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constr = new GridBagConstraints();
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.anchor = GridBagConstraints.NORTH;

        Insets leftInsets = new Insets(15, 20, 15, 10);
        Insets rightInsets = new Insets(15, 10, 15, 20);

        constr.gridx = 0;
        constr.gridy = 0;
        constr.insets = leftInsets;
        panel.add(new JLabel(Lang.strings.horizontalAlignment + ":"), constr);
        constr.gridx = 1;
        constr.gridy = 0;
        constr.insets = rightInsets;
        final JComboBox<String> horizontalCombo = new JComboBox<String>(new String[] {
            Lang.strings.alignLeft, Lang.strings.alignCenter, Lang.strings.alignRight
        });
        // The stored value selects the entry directly, so the combo order must match the 0, 1, 2
        // meaning used in printImage.
        horizontalCombo.setSelectedIndex(horizontalAlign);
        panel.add(horizontalCombo, constr);

        constr.gridx = 0;
        constr.gridy = 1;
        constr.insets = leftInsets;
        panel.add(new JLabel(Lang.strings.verticalAlignment + ":"), constr);
        constr.gridx = 1;
        constr.gridy = 1;
        constr.insets = rightInsets;
        final JComboBox<String> verticalCombo = new JComboBox<String>(new String[] {
            Lang.strings.alignTop, Lang.strings.alignCenter, Lang.strings.alignBottom
        });
        verticalCombo.setSelectedIndex(verticalAlign);
        panel.add(verticalCombo, constr);

        constr.gridx = 0;
        constr.gridy = 2;
        constr.insets = new Insets(15, 20, 0, 10);
        panel.add(new JLabel("Fit image to paper:"), constr);

        constr.gridx = 1;
        constr.gridy = 2;
        constr.insets = new Insets(11, 10, 0, 20);
        final JCheckBox autoOrientBox;
        panel.add(autoOrientBox = new JCheckBox(Lang.strings.autoOrientPage), constr);
        autoOrientBox.setToolTipText(Lang.strings.autoOrientPageTip);
        autoOrientBox.setSelected(autoOrient);

        constr.gridx = 1;
        constr.gridy = 3;
        constr.insets = new Insets(11, 10, 0, 20);
        final JCheckBox scaleDownBox;
        panel.add(scaleDownBox = new JCheckBox(Lang.strings.scaleDownToFit), constr);
        scaleDownBox.setToolTipText(Lang.strings.scaleDownToFitTip);
        scaleDownBox.setSelected(scaleDown);

        constr.gridx = 1;
        constr.gridy = 4;
        constr.insets = new Insets(11, 10, 0, 20);
        final JCheckBox scaleUpBox;
        panel.add(scaleUpBox = new JCheckBox(Lang.strings.scaleUpToFit), constr);
        scaleUpBox.setToolTipText(Lang.strings.scaleUpToFitTip);
        scaleUpBox.setSelected(scaleUp);

        JButton okButton;
        UIUtils.addEnterKeyListener(okButton = new JButton(Lang.strings.ok, UIUtils.loadIcon("green_tick.gif")));
        // Only OK copies the widget state into the fields; Cancel, Escape or closing keep the
        // previous settings. Nothing is written to preferences here.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                horizontalAlign = horizontalCombo.getSelectedIndex();
                verticalAlign = verticalCombo.getSelectedIndex();
                autoOrient = autoOrientBox.isSelected();
                scaleDown = scaleDownBox.isSelected();
                scaleUp = scaleUpBox.isSelected();
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        constr.gridx = 0;
        constr.gridy = 5;
        constr.insets = new Insets(15, 70, 15, 5);
        panel.add(okButton, constr);

        JButton cancelButton;
        UIUtils.addEnterKeyListener(cancelButton = new JButton(Lang.strings.cancel, UIUtils.loadIcon("red_cancel.png")));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        constr.gridx = 1;
        constr.gridy = 5;
        constr.insets = new Insets(15, 5, 15, 70);
        panel.add(cancelButton, constr);

        Container cn;
        (cn = dialog.getContentPane()).add(panel);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        // The dialog is modal, so this call returns only after it is closed.
        dialog.setVisible(true);
    }

    final void printImage(final BufferedImage image, final List overlays, String jobName) throws PrinterException {
        // Prints the given image and optional list of overlays.

        PrinterJob printerJob;
        (printerJob = PrinterJob.getPrinterJob()).setJobName(jobName);

        // Copied into finals so the page painter uses the settings as they were when printing
        // started.
        final boolean autoOrient = this.autoOrient;
        final int horizontalAlign = this.horizontalAlign;
        final int verticalAlign = this.verticalAlign;
        final boolean scaleDown = this.scaleDown;
        final boolean scaleUp = this.scaleUp;

        Book book = new Book();

        if (pageFormat == null) {
            this.pageFormat = printerJob.defaultPage();
        }

        // A square image keeps the current orientation. The change is made on the stored format,
        // so it carries over to later prints.
        if (autoOrient) {
            // Orient the page to match the image:

            if (image.getWidth() > image.getHeight()) {
                this.pageFormat.setOrientation(PageFormat.LANDSCAPE);
            } else if (image.getWidth() < image.getHeight()) {
                this.pageFormat.setOrientation(PageFormat.PORTRAIT);
            }
        }

        // Stays false if the page dialog throws, so printing then goes on with the current format.
        boolean[] cancelled = new boolean[] { false };

        try {
            PageFormat oldFormat = this.pageFormat;
            this.pageFormat = printerJob.pageDialog(this.pageFormat);
            cancelled[0] = oldFormat == this.pageFormat;	// The same object is returned when the dialog is cancelled
        } catch (Exception exc) {
            // Go on without the page dialog if it fails.
        }

        if (cancelled[0]) {
            return;
        }

        book.append(new Printable() {
            @Override
            public int print(Graphics g, PageFormat pFormat, int pIndex) {
                // The book holds one page, so every index past 0 is reported as absent.
                if (pIndex > 0) {
                    return Printable.NO_SUCH_PAGE;
                }
                Graphics2D g2 = (Graphics2D) g;
                // Sentinel meaning the image is drawn at its own size. Any real ratio from the min
                // below is larger.
                final double NO_SCALING = Double.MIN_VALUE;
                double wf = pFormat.getImageableWidth();
                double hf = pFormat.getImageableHeight();
                // Ratio that fits the whole image in the imageable area. For example, 468 by 648
                // points and a 936 by 648 image give min(0.5, 1.0) = 0.5.
                double scale = Math.min((wf / image.getWidth()), (hf / image.getHeight()));
                double appliedScale = NO_SCALING;
                // A ratio of exactly 1.0 leaves the image unscaled either way.
                if (scale < 1.0) {
                    // Image bigger than format.
                    if (scaleDown) {
                        appliedScale = scale;
                    }
                } else if (scale > 1.0) {
                    if (scaleUp) {
                        appliedScale = scale;
                    }
                }
                double iw = image.getWidth();
                double ih = image.getHeight();
                if (appliedScale != NO_SCALING) {
                    // Fit into the page format.
                    iw *= scale;
                    ih *= scale;
                }
                double startX = pFormat.getImageableX();
                double startY = pFormat.getImageableY();

                // Continuing the example, the scaled 468 by 324 image, centered vertically, moves
                // down (648 - 324) * 0.5 = 162. An unscaled image larger than the page gives a
                // negative offset, so centering lets it spill over both edges.
                if (horizontalAlign == 1) {
                    startX += ((wf - iw) * 0.5);
                } else if (horizontalAlign == 2) {
                    startX += (wf - iw);
                }
                if (verticalAlign == 1) {
                    startY += ((hf - ih) * 0.5);
                } else if (verticalAlign == 2) {
                    startY += (hf - ih);
                }

                // Offsets are truncated to whole units before translating.
                g2.translate((int) startX, (int) startY);

                // Scaling after the translate keeps the alignment offset in page units. The image,
                // decorations and overlays are then drawn in image pixel coordinates from 0,0.
                if (appliedScale != NO_SCALING) {
                    g2.scale(appliedScale, appliedScale);
                }
                g2.drawImage(image, 0, 0, null);
                // Set after the image is drawn, so it applies only to the decorations and
                // overlays.
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                canvas.paintDecorations(g2);

                // Print non-interactive overlays if given:
                if (overlays != null) {
                    for (int i = 0; i < overlays.size(); i++) {
                        GraphOvrl ovrl;
                        // Elements must be GraphOvrl, or the cast throws. Interactive overlays are
                        // left out of the print.
                        if (! (ovrl = (GraphOvrl) overlays.get(i)).isInteractive()) {
                            ovrl.paintOverlayImage(g2, image);
                        }
                    }
                }
                return Printable.PAGE_EXISTS;
            }
        }, this.pageFormat, 1);	// One page

        printerJob.setPageable(book);
        printerJob.setCopies(1);

        // Nothing is printed if the user cancels the print dialog. A failing print throws
        // PrinterException to the caller.
        if (printerJob.printDialog() && book.getNumberOfPages() > 0) {
            printerJob.print();
        }
    }
}
