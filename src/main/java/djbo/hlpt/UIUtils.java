/*
 * Static helpers for a Swing UI. They validate file names, open a URL in a browser
 * (java.awt.Desktop first, then OS-specific fallbacks), measure the combined screen area, and bind
 * Enter and Escape keys. They also build modal message, confirm and option dialogs, make icon
 * buttons from images loaded next to HFrm, adjust combo boxes and spinners, and create link labels
 * and range-checked numeric text fields. Each dialog is modal, so setVisible(true) blocks until a
 * button listener disposes it. Listeners record the outcome in a captured one-element array, which
 * is read afterwards. Image helpers chain loadImage into createIcon, then into a button factory,
 * then into sizeButton.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final class UIUtils {
    private UIUtils() {}  // purely static class

    /**
     * Returns false only when getCanonicalPath throws IOException for the name placed under the
     * root, so the check is as strict as the host file system's path resolution and creates
     * nothing on disk; a null name becomes the text "null" by concatenation and passes.
     */
    static boolean isValidFileName(String fileName) {
        try {
            new File(File.separator + fileName).getCanonicalPath();
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    /**
     * Tries java.awt.Desktop.browse first, looked up by reflection so this method has no
     * compile-time link to that class; any exception there (bad URI syntax, no desktop support,
     * missing class) is swallowed and leaves done false so the OS-specific branch runs instead.
     */
    static void openInBrowser(String path) {
        boolean done = false;

        if (!"1.5".equals(System.getProperty("java.specification.version"))) {
            // try Java 1.6 way ...
            try {
                URI uri = new URI(path);
                Class desktopClass = Class.forName("java.awt.Desktop");
                Object desktop = desktopClass.getMethod("getDesktop").invoke(null);
                Method m = desktopClass.getMethod("browse", URI.class);
                m.invoke(desktop, uri);
                // Set only after browse returns without throwing, so a failed Desktop attempt
                // still falls through to the fallbacks.
                done = true;
            } catch (Exception ex) {}
        }

        if (!done) {
            // fall back to platform specific ways, mostly via Runtime.exec()
            String osName = System.getProperty("os.name").toUpperCase();
            try {
                if (osName.contains("MAC OS")) {
                    // The Mac helper class is also reached by reflection, and openURL is invoked
                    // with a null receiver because it is static.
                    Class fileMgr = Class.forName("com.apple.eio.FileManager");
                    Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
                    openURL.invoke(null, new Object[] {path});
                } else if (osName.startsWith("WINDOWS")) {
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + path);
                } else {  // assume Unix or Linux
                    String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                    String browser = null;
                    // Probes each candidate with `which`, in array order, waiting for each probe
                    // to finish; the first one exiting with status 0 is chosen and the loop stops
                    // there, so firefox wins over opera when both exist.
                    for (int count = 0; count < browsers.length && browser == null; count++) {
                        if (Runtime.getRuntime().exec(new String[] {"which", browsers[count]}).waitFor() == 0) {
                            browser = browsers[count];
                        }
                    }
                    if (browser == null) {
                        // Thrown so that "no browser found" is reported by the same error dialog
                        // as every other failure in this branch.
                        throw new Exception("Could not find web browser");
                    } else {
                        Runtime.getRuntime().exec(new String[] {browser, path});
                    }
                }
            } catch (Exception ex) {
                // Shown with a null parent, so the message box is not tied to any application
                // window.
                String errMsg = Lang.strings.browserError + "\n" + ex.getLocalizedMessage();
                JOptionPane.showMessageDialog(null, errMsg);
            }
        }
    }

    /**
     * The accumulator starts as a zero-size rectangle at (0,0), and union keeps that origin
     * because its size is not negative; a lone screen at (1920,0,1280,1024) therefore yields
     * (0,0,3200,1024).
     */
    static Rectangle getScreenBounds() {  // union of the bounds of all screens
        Rectangle bounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (int n = 0; n < gs.length; n++) {
            GraphicsConfiguration[] gc = gs[n].getConfigurations();
            for (int m = 0; m < gc.length; m++) {
                bounds = bounds.union(gc[m].getBounds());
            }
        }

        return bounds;
    }

    static void addEnterKeyListener(JButton button) {
        button.addKeyListener(clickOnEnterListener);
    }

    /**
     * One stateless listener is shared by every button passed to addEnterKeyListener. The source
     * is cast to JButton, so it must only be added to JButtons. A typed Enter has the char value
     * of VK_ENTER ('\n'), and doClick fires the button's action listeners just as a mouse click
     * would.
     */
    private static final KeyListener clickOnEnterListener = new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                JButton source = (JButton)e.getSource();
                source.doClick();
            }
        }
    };

    /**
     * Binds Escape on the root pane with WHEN_IN_FOCUSED_WINDOW, so it fires whichever child has
     * focus; the window is hidden, then disposed. Only JFrame and JDialog are handled: any other
     * Window falls into the JDialog cast and throws ClassCastException.
     */
    static void registerEscapeToClose(final Window window) {
        @SuppressWarnings("serial")
        ActionListener escListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                window.setVisible(false);
                window.dispose();
            }
        };
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        if (window instanceof JFrame) {
            JFrame window2 = (JFrame)window;
            window2.getRootPane().registerKeyboardAction(escListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        } else {
            JDialog window2 = (JDialog)window;
            window2.getRootPane().registerKeyboardAction(escListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }

    /**
     * Runs the same dialog as showConfirmDialog with a single OK button; the boolean outcome is
     * discarded.
     */
    static void showMessageDialog(HFrm parent, String suppressKey, String title, String type, String msg, Icon icon) {
        showDialog(parent, suppressKey, title, type, msg, icon, false);
    }
    /**
     * Returns false when Yes is pressed or when the dialog is suppressed by its key, and true when
     * No, Escape or the window's close box ends it.
     */
    static boolean showConfirmDialog(HFrm parent, String suppressKey, String title, String type, String msg, Icon icon) {
        return showDialog(parent, suppressKey, title, type, msg, icon, true);
    }

    private static boolean showDialog(final HFrm parent, final String suppressKey, final String title, String type, String msg, Icon icon, final boolean isConfirmDialog) {
        // Once the suppress key holds true in PFileManager, no dialog appears and the result
        // equals a press of OK/Yes.
        if (PFileManager.getBoolean(suppressKey, false)) {
            return false;
        }

        // A one-element array lets the anonymous listener write the outcome; it starts true, so
        // every exit other than the OK/Yes button leaves true.
        final boolean[] result = new boolean[] {true};

        final JDialog dialog = new JDialog(parent, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Escape disposes without touching result or the check box, just like No.
        registerEscapeToClose(dialog);

        // Three equal rows with 8-pixel gaps: a blank spacer, the type text framed by two warning
        // icons, then the message with the optional icon.
        JPanel panel1 = new JPanel(new GridLayout(3, 1, 0, 8));

        JPanel dummyRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        dummyRow.add(new JLabel(" "));
        panel1.add(dummyRow);

        JPanel typeRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        // loadIcon yields null when the image is missing, and a JLabel with a null icon simply
        // shows nothing.
        ImageIcon emark = loadIcon("emark.gif");
        typeRow.add(new JLabel(emark));
        typeRow.add(new JLabel(type));
        typeRow.add(new JLabel(emark));
        panel1.add(typeRow);

        JPanel msgRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        msgRow.add(new JLabel(msg));
        if (icon != null) {
            msgRow.add(new JLabel(icon));
        }
        panel1.add(msgRow);

        final JCheckBox checkBox = new JCheckBox(Lang.strings.dontShowAgain);
        JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        checkPanel.add(checkBox);

        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));

        final JButton okButton = new JButton(isConfirmDialog ? Lang.strings.yes : Lang.strings.ok, loadIcon("green_tick.gif"));
        addEnterKeyListener(okButton);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // false marks OK/Yes; it is set before dispose so it is in place when setVisible
                // returns in showDialog.
                result[0] = false;
                dialog.setVisible(false);
                dialog.dispose();
                // The "don't show again" box is honoured only on OK/Yes. The flag is written at
                // once, but the preferences are saved only when the parent's save-prefs item is
                // selected. parent must be non-null whenever the box is ticked.
                if (checkBox.isSelected()) {
                    PFileManager.putBoolean(suppressKey, true);
                    if (parent.savePrefsItem.isSelected()) PFileManager.save();
                }
            }
        });
        panel2.add(okButton);

        if (isConfirmDialog) {
            JButton cancelButton = new JButton(Lang.strings.no, loadIcon("red_cross.gif"));
            addEnterKeyListener(cancelButton);
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            panel2.add(cancelButton);
        }

        // A blank row under the buttons keeps the same spacing below them as the grid gives above.
        JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        panel3.add(new JLabel(" "));

        JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 0, 8));
        buttonPanel.add(panel2);
        buttonPanel.add(panel3);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout(0, 10));
        contentPane.add(panel1, BorderLayout.NORTH);
        contentPane.add(checkPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        // Only message dialogs request focus for OK; confirm dialogs leave focus where Swing puts
        // it by default.
        if (!isConfirmDialog) {
            okButton.requestFocus();
        }

        // Blocks here until a button, Escape or the close box disposes the modal dialog; only then
        // is result read.
        dialog.setVisible(true);

        return result[0];
    }

    /**
     * Builds a JOptionPane-like modal dialog. Buttons appear in the order Yes, OK, No, Cancel,
     * limited to those the option type uses. customButtonText is read positionally: each present
     * button takes the next index, and a null entry or a short array falls back to the localized
     * default. Example: YES_NO_CANCEL_OPTION with {"Save", null, "Discard"} gives Save, the
     * default No, and Discard.
     */
    static int showOptionDialog(Frame parent, Icon icon, String message, String title, int optionType, Integer defaultButtonIndex, String[] customButtonText) {
        // CANCEL_OPTION remains the answer for option types that add no buttons at all, such as
        // DEFAULT_OPTION, where only Escape or closing can end the dialog.
        final int[] result = new int[] {JOptionPane.CANCEL_OPTION};

        final JDialog dialog = new JDialog(parent, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        registerEscapeToClose(dialog);

        JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        if (icon != null) {
            mainPanel.add(new JLabel(icon));
        }
        mainPanel.add(new JLabel(message));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        JButton okButton = null, noButton = null, canButton = null, thirdButton = null;

        int offset = 0;
        if (optionType == JOptionPane.YES_NO_CANCEL_OPTION || optionType == JOptionPane.YES_NO_OPTION) {
            String okText = Lang.strings.yes;
            // The Yes button is always first, so it reads index 0 directly; offset is still 0 at
            // this point.
            if (customButtonText != null && customButtonText.length > 0 && customButtonText[0] != null) {
                okText = customButtonText[0];
            }
            offset++;
            okButton = new JButton(okText, loadIcon("green_tick.gif"));

            addEnterKeyListener(okButton);
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    result[0] = JOptionPane.YES_OPTION;
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            buttonPanel.add(okButton);
        }

        if (optionType == JOptionPane.OK_CANCEL_OPTION) {
            String okText = Lang.strings.ok;
            // For OK_CANCEL_OPTION no Yes button precedes this one, so offset is 0 and OK takes
            // the first custom text.
            if (customButtonText != null && customButtonText.length > offset && customButtonText[offset] != null) {
                okText = customButtonText[offset];
            }
            offset++;
            thirdButton = new JButton(okText, loadIcon("green_tick.gif"));
            addEnterKeyListener(thirdButton);
            thirdButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    result[0] = JOptionPane.OK_OPTION;
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            buttonPanel.add(thirdButton);
        }

        if (optionType == JOptionPane.YES_NO_CANCEL_OPTION || optionType == JOptionPane.YES_NO_OPTION) {
            String noText = Lang.strings.no;
            if (customButtonText != null && customButtonText.length > offset && customButtonText[offset] != null) {
                noText = customButtonText[offset];
            }
            offset++;
            noButton = new JButton(noText, loadIcon("red_cross.gif"));
            addEnterKeyListener(noButton);
            noButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    result[0] = JOptionPane.NO_OPTION;
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            buttonPanel.add(noButton);
        }

        if (optionType == JOptionPane.YES_NO_CANCEL_OPTION || optionType == JOptionPane.OK_CANCEL_OPTION) {
            String canText = Lang.strings.cancel;
            if (customButtonText != null && customButtonText.length > offset && customButtonText[offset] != null) {
                canText = customButtonText[offset];
            }
            // Cancel is the last button, so offset is not advanced after it.
            canButton = new JButton(canText, loadIcon("red_cancel.png"));
            addEnterKeyListener(canButton);
            canButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    result[0] = JOptionPane.CANCEL_OPTION;
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            buttonPanel.add(canButton);
        }

        if (canButton != null) {  // result if the dialog is closed without pressing a button
            result[0] = JOptionPane.CANCEL_OPTION;
        } else if (noButton != null) {  // no cancel button
            result[0] = JOptionPane.NO_OPTION;
        }

        JPanel panel2 = new JPanel(new BorderLayout(0, 0));
        panel2.add(createSpacer(1, 10), BorderLayout.NORTH);
        panel2.add(buttonPanel, BorderLayout.CENTER);
        panel2.add(createSpacer(1, 15), BorderLayout.SOUTH);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout(0, 10));
        contentPane.add(createSpacer(1, 10), BorderLayout.NORTH);
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(panel2, BorderLayout.SOUTH);

        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        // Indexes name roles, not positions: 0 focuses OK or Yes, 1 focuses No, and 2 focuses
        // Cancel. For OK_CANCEL_OPTION, Cancel therefore needs 2, and 1 focuses nothing. Any other
        // value, or null, leaves the default focus.
        if (defaultButtonIndex != null) {
            if (defaultButtonIndex.intValue() == 0 && thirdButton != null) {
                thirdButton.requestFocus();
            } else if (defaultButtonIndex.intValue() == 0 && okButton != null) {
                okButton.requestFocus();
            } else if (defaultButtonIndex.intValue() == 1 && noButton != null) {
                noButton.requestFocus();
            } else if (defaultButtonIndex.intValue() == 2 && canButton != null) {
                canButton.requestFocus();
            }
        }

        // Blocks until a listener or Escape disposes the dialog; the value that listener wrote, or
        // the close-box default set above, is returned.
        dialog.setVisible(true);

        return result[0];
    }

    /**
     * Returns null when the name is empty or the image cannot be loaded, since createIcon passes
     * null through.
     */
    static ImageIcon loadIcon(String imageName) {
        return createIcon(loadImage(imageName));
    }

    static ImageIcon createIcon(Image image) {
        return (image != null ? new ImageIcon(image) : null);
    }

    static JToggleButton createToggleButton(String imageName, String selectedImageName, int widthExtra, int heightExtra, String tip) {
        return UIUtils.createToggleButtonWithIcons(loadIcon(imageName), loadIcon(selectedImageName), widthExtra, heightExtra, tip);
    }

    /**
     * A null selected icon keeps JToggleButton's default selected look; sizeButton runs after the
     * icon is set because it reads b.getIcon().
     */
    static JToggleButton createToggleButtonWithIcons(Icon icon, Icon selectedIcon, int widthExtra, int heightExtra, String tip) {
        JToggleButton b = new JToggleButton(icon);

        if (selectedIcon != null) {
            b.setSelectedIcon(selectedIcon);
        }
        sizeButton(b, widthExtra, heightExtra);

        b.setToolTipText(tip);

        return b;
    }

    /**
     * The selected icon is a copy made by ImUtils.withBorder in HFrm.selectionColor; the border
     * flag is passed straight to that method.
     */
    static JToggleButton createToggleButtonFromImage(BufferedImage img, boolean border, int widthExtra, int heightExtra, String tip) {
        BufferedImage selImg = ImUtils.withBorder(img, HFrm.selectionColor, border);

        return UIUtils.createToggleButtonWithIcons(createIcon(img), createIcon(selImg), widthExtra, heightExtra, tip);
    }

    static JToggleButton createToggleButtonFromName(String imageName, boolean border, int widthExtra, int heightExtra, String tip) {
        BufferedImage img = loadImage(imageName);

        return createToggleButtonFromImage(img, border, widthExtra, heightExtra, tip);
    }

    /**
     * A relative resource name such as "images/lock.png" is resolved by Class.getResource against
     * HFrm's package. A missing resource gives a null URL, and ImageIO.read then throws; the catch
     * logs this and null is returned. Null or empty names return null without any message.
     */
    static BufferedImage loadImage(String imageName) {
        final String prefix = "images/";  // resolved relative to the HFrm class
        BufferedImage img = null;

        if (imageName != null && imageName.length() > 0) {
            String fileName = prefix + imageName;
            try {
                URL url = HFrm.class.getResource(fileName);
                img = ImageIO.read(url);
            } catch (Exception ex) {
                String msg = Lang.strings.imageLoadFailed + ": " + fileName;
                // In debug mode the failure also goes to ErrorLogger with its exception; otherwise
                // only the one-line message reaches stderr.
                if (HFrm.debug) {
                    System.err.println(msg);
                    ErrorLogger.log(msg, ex);
                } else {
                    System.err.println(msg);
                }
            }
        }

        return img;
    }

    /**
     * The image returned is the same object passed to fillBehind. When the name yields no image,
     * or the paint is null, the loaded image or null comes back untouched.
     */
    static BufferedImage loadImageWithPaint(String imageName, Paint bgPaint) {
        BufferedImage img = loadImage(imageName);

        if (img != null && bgPaint != null) {
            ImUtils.fillBehind(img, bgPaint);
        }

        return img;
    }

    static HIconSingleClickBtn createIconButton(String imageName, String tip, int widthExtra, int heightExtra) {
        HIconSingleClickBtn b = createIconButtonFromIcon(loadIcon(imageName), tip, widthExtra, heightExtra);

        return b;
    }

    /**
     * A null tip leaves the button without a tooltip; sizing is handled by the HIconSingleClickBtn
     * constructor from the two extras.
     */
    static HIconSingleClickBtn createIconButtonFromIcon(Icon icon, String tip, int widthExtra, int heightExtra) {
        HIconSingleClickBtn b = new HIconSingleClickBtn(icon, widthExtra, heightExtra);

        if (tip != null) {
            b.setToolTip(tip);
        }

        return b;
    }

    static JButton createButton(String imageName, String tip, int widthExtra, int heightExtra) {
        JButton b = createButtonFromIcon(loadIcon(imageName), tip, widthExtra, heightExtra);

        return b;
    }

    static private JButton createButtonFromIcon(Icon icon, String tip, int widthExtra, int heightExtra) {
        JButton b = new JButton(icon);
        sizeButton(b, widthExtra, heightExtra);

        if (tip != null) {
            b.setToolTipText(tip);
        }

        return b;
    }

    static JButton createButtonWithIcons(String imageName, String disImageName, String tip, int widthExtra, int heightExtra) {
        JButton b = createButtonWithDisabledIcon(loadIcon(imageName), loadIcon(disImageName), tip, widthExtra, heightExtra);

        return b;
    }

    /**
     * The disabled icon is used only when it loaded; otherwise Swing derives the disabled look
     * from the normal icon.
     */
    static private JButton createButtonWithDisabledIcon(Icon icon, Icon disIcon, String tip, int widthExtra, int heightExtra) {
        JButton b = new JButton(icon);

        if (disIcon != null) {
            b.setDisabledIcon(disIcon);
        }
        sizeButton(b, widthExtra, heightExtra);

        if (tip != null) {
            b.setToolTipText(tip);
        }

        return b;
    }

    /**
     * The minimum size is the bare icon; the preferred size adds the extras, so a 16x16 icon with
     * extras 11 and 13 prefers 27x29. A button without an icon keeps its sizes unchanged.
     */
    static void sizeButton(AbstractButton b, int widthExtra, int heightExtra) {
        Icon icon = b.getIcon();
        if (icon != null) {
            b.setMinimumSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
            b.setPreferredSize(new Dimension(icon.getIconWidth() + widthExtra, icon.getIconHeight() + heightExtra));
        }
    }

    /**
     * Only the preferred size is set, so the spacer's effect depends on the layout honouring it,
     * as BorderLayout does for the height of a NORTH or SOUTH child.
     */
    static JPanel createSpacer(int width, int height) {
        JPanel pnl = new JPanel();
        pnl.setPreferredSize(new Dimension(width, height));

        return pnl;
    }

    static void disableKeySelection(JComboBox cb) {
        // selecting an item by typing its first letter only works while the popup is open
        JComboBox.KeySelectionManager kCancel = new JComboBox.KeySelectionManager() {
            public int selectionForKey(char aKey, ComboBoxModel aModel) {
                return -1;  // return -1 to indicate that there was no match when selecting by key
            }
        };

        PopupMenuListener pml = new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                JComboBox combo = (JComboBox)e.getSource();
                // Clearing the manager makes JComboBox fall back to its default first-letter
                // matching while the list is showing.
                combo.setKeySelectionManager(null);
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                JComboBox combo = (JComboBox)e.getSource();
                // Restored on close so the closed combo ignores typed keys again.
                combo.setKeySelectionManager(kCancel);
            }

            public void popupMenuCanceled(PopupMenuEvent e) {}
        };

        cb.setKeySelectionManager(kCancel);
        cb.addPopupMenuListener(pml);
    }

    /**
     * Returns null when the editor is not a NumberEditor, such as a list, date or custom editor,
     * so callers must check for null.
     */
    static JTextField getSpinnerTextField(JSpinner spinner) {
        JFormattedTextField tf = null;
        if (spinner.getEditor() instanceof JSpinner.NumberEditor) {
            JSpinner.NumberEditor editor = (JSpinner.NumberEditor)spinner.getEditor();
            tf = editor.getTextField();
        }

        return tf;
    }

    /**
     * Keeps the current font family and switches it to plain 11-point.
     */
    static void setSmallFont(JComboBox cb) {
        cb.setFont(cb.getFont().deriveFont(Font.PLAIN, 11.0F));
    }

    static void setSpinnerColumns(JSpinner spinner, int columns) {
        if (spinner.getEditor() instanceof JSpinner.NumberEditor) {
            JSpinner.NumberEditor editor = (JSpinner.NumberEditor)spinner.getEditor();
            editor.getTextField().setColumns(columns);
        }
    }

   /**
    * Same sizing as createTickButton (icon plus 11 by 13), with the button's own key handling
    * installed before it is returned.
    */
   static HIconSingleClickBtn createRotateButton() {
       HIconSingleClickBtn btn = createIconButton("rotate.png", Lang.strings.rotateTip, 11, 13);
       btn.installKeyListener();

       return btn;
   }

   static HIconSingleClickBtn createTickButton(String tip) {
       HIconSingleClickBtn btn = createIconButton("green_tick.gif", tip, 11, 13);
       btn.installKeyListener();

       return btn;
   }

   /**
    * The unselected state shows lock_open.png and the selected state lock.png, with 11 by 7 extra
    * pixels.
    */
   static JToggleButton createLockButton() {
       JToggleButton btn = createToggleButton("lock_open.png", "lock.png", 11, 7, Lang.strings.lockTip);

       return btn;
   }

   /**
    * Up to eight fraction digits, trailing zeros dropped, no grouping, and the default locale's
    * decimal separator: 3.0 gives "3", 2.5 gives "2.5", and 1.0/3 gives "0.33333333".
    */
   static String formatNumber(double num) {
        DecimalFormat df = new DecimalFormat("0.########");

        return df.format(num);
    }

    /**
     * The label shows Lang.toLinkText of the reference, while the click target gets the scheme
     * prepended. The link opens on mouse press rather than release, and the hand cursor is set on
     * the owner window, not on the label.
     */
    static JLabel createLinkLabel(String sReference, boolean useHttps, final Window owner) {
        JLabel label = new JLabel(Lang.toLinkText(sReference));
        label.setBorder(null);
        label.setForeground(Color.blue);

        String pfx = (useHttps ? "https://" : "http://");
        final String refpath = pfx + sReference;
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                openInBrowser(refpath);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                owner.setCursor(HFrm.handCursor);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                owner.setCursor(HFrm.defaultCursor);
            }
        });

        return label;
    }

    /**
     * The filter is installed before setText, so the initial value also passes through
     * insertString; a value the filter rejects leaves the field empty.
     */
    static JTextField createNumericField(String value, int cols, boolean integersOnly, Double minValue, Double maxValue, char[] excludedChars) {
        JTextField tf = new JTextField(cols);
        applyNumericFilter(tf, integersOnly, minValue, maxValue, excludedChars);
        tf.setText(value);

        return tf;
    }

    /**
     * Replaces the field's document with one whose insertString validates the text that would
     * result. Only insertions are checked, and removals go through unchanged.
     */
    static void applyNumericFilter(JTextField tf, boolean integersOnly, Double minValue, Double maxValue, char[] excludedChars) {
        PlainDocument doc = new PlainDocument() {
            private boolean intsOnly = integersOnly;
            private final Double min = minValue;
            private final Double max = maxValue;
            private final char[] excl = excludedChars;

            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                // only accept the insertion if the resulting text is still a number within the allowed range

                String currentText = getText(0, getLength());
                // Splits the current text at the insertion offset, so newText is exactly what the
                // field would contain after the insertion.
                String before = currentText.substring(0, offs);
                String after = currentText.substring(offs, currentText.length());
                String newText = before + str + after;

                newText = newText.trim();  // ignore surrounding whitespace

                // The 8-character limit in integer mode keeps the text within int range for
                // parseInt. "99999999" is the longest positive value and "-9999999" the longest
                // negative one.
                if (newText.length() > 20) {  // too long
                    return;
                } else if (intsOnly && newText.length() > 8) {
                    return;
                }

                // Excluded characters are removed only from the candidate being checked; str
                // itself is inserted unchanged. Excluding '%' lets "50%" be accepted as 50 while
                // the field still shows the percent sign.
                if (excl != null) {
                    for (int i = 0, lim = excl.length; i < lim; i++) {
                        char c = excl[i];
                        newText = newText.replace(c + "", "");
                    }
                }

                // a lone "-" is allowed unless the minimum is non-negative
                if ((min != null && !(min < 0)) || !"-".equals(newText)) {
                    double resd = 0;
                    boolean numFormatOK = true;
                    try {
                        if (intsOnly) {
                            // In integer mode a decimal point makes parseInt throw, and the
                            // insertion is rejected. A lone "-" also reaches here when min is
                            // non-negative and is rejected the same way.
                            resd = Integer.parseInt(newText);
                        } else {
                            DecimalFormat df = new DecimalFormat("0.########");
                            // Parsing uses the default locale's symbols, so the accepted decimal
                            // separator matches what formatNumber produces. Text without a leading
                            // number throws ParseException.
                            resd = df.parse(newText).doubleValue();
                        }
                    } catch (NumberFormatException ex) {
                        numFormatOK = false;
                    } catch (ParseException ex) {
                        numFormatOK = false;
                    }
                    if (numFormatOK) {
                        // Both bounds are inclusive. With min 0 and max 100, typing "0" after "15"
                        // makes "150", which is rejected, and the field stays "15".
                        if (min != null && resd < min) {
                            return;
                        } else if (max != null && resd > max) {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                // Reached only when every check passes; the original str is inserted, not the
                // trimmed or stripped candidate.
                super.insertString(offs, str, a);
            }
        };

        // Any text already in the field stays with the discarded old document, which is why
        // createNumericField sets its value after this call.
        tf.setDocument(doc);
    }
}
