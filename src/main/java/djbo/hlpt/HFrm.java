package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main window: menu bar, tool bar, the canvas inside a scroll pane, and a status bar.
 */
public final class HFrm extends JFrame implements KeyListener, DropTargetListener {

    static final String lineSeparator = System.getProperty("line.separator");
    static final boolean debug = false;
    static boolean loggingEnabled = true;
    static boolean logErrors = true;

    static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    static final Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    static final Cursor markerCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    static final Color selectionColor = new Color(0x3366cc);
    static final Color borderColor = new Color(0x808080);
    static final Color orangeColour = new Color(0xff9900);

    static final String DEFAULT_STATUS = " ";
    static final String DRAG_HINT_STATUS = "Drag to change the value range";

    // Height of a row of tool options
    final int rowHeight = 28;

    final ImCanv canvas;
    final HScrollPane scrollPane;
    final JLabel statusBar = new JLabel(DEFAULT_STATUS);
    final JToolBar toolBar = new JToolBar();
    final ProgramBusyController busyController = new ProgramBusyController(this);

    // The canvas always holds a picture: the blank one when no file is given
    boolean hasImage = true;

    // The tool bar's tools; the active one receives the canvas's mouse events
    Tl activeTool;
    final Map<Tl, JToggleButton> toolButtons = new HashMap<Tl, JToggleButton>();
    private final ButtonGroup toolGroup = new ButtonGroup();
    // Shows the active tool's options
    final JPanel optionsBar = new JPanel(new BorderLayout());
    // Shows the active tool's help
    final JTextPane helpPane = new JTextPane();

    public HFrm(String firstCmd) {
        super("HeliosPaint");
        // The settings are loaded first, because building the menus and tools reads them, for
        // example save_prefs.
        PFileManager.load();
        canvas = new ImCanv(this);
        scrollPane = new HScrollPane(canvas);
        // The window does not close by itself, so exit() can ask to save and let the user cancel.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setJMenuBar(createMenuBar());
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        statusPanel.add(statusBar);
        createColourButton();
        createTools();
        createEditControls();
        // This creates zoomCombo and zoomPosPanel, which setZoom and showImage use, so it has to
        // run before the first file is opened below.
        statusPanel.add(createViewControls());
        helpPane.setEditable(false);
        JScrollPane helpScroll = new JScrollPane(helpPane);
        helpScroll.setPreferredSize(new Dimension(320, 200));
        // floatTransparency already exists here, because field initialisers run before the
        // constructor body.
        helpScroll.setColumnHeaderView(floatTransparency.getPanel());
        JPanel north = new JPanel(new BorderLayout());
        north.add(toolBar, BorderLayout.NORTH);
        north.add(optionsBar, BorderLayout.CENTER);
        getContentPane().add(north, BorderLayout.NORTH);
        getContentPane().add(helpScroll, BorderLayout.EAST);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        addKeyListener(this);
        installKeyBindings(canvas, null);
        // Drops on the scroll pane are accepted as copies only.
        new DropTarget(scrollPane, DnDConstants.ACTION_COPY, this);
        setSize(1200, 800);
        setLocationRelativeTo(null);
        // The first file is opened before the window is shown, so the window appears with the
        // file's image.
        if (firstCmd != null) {
            openImage(new File(firstCmd), true, true);
        }
        setVisible(true);
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        addCommand(fileMenu, Lang.strings.open + "...", KeyEvent.VK_O, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openCommand();
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        addCommand(fileMenu, Lang.strings.save, KeyEvent.VK_S, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveCommand(false);
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        addCommand(fileMenu, Lang.strings.saveAs + "...", KeyEvent.VK_A, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveCommand(true);
            }
        });
        fileMenu.addSeparator();
        addCommand(fileMenu, "Print...", KeyEvent.VK_P, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printCommand();
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));
        addCommand(fileMenu, Lang.strings.printSettingsTitle + "...", KeyEvent.VK_T, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getPrintHelper().showSettingsDialog(HFrm.this);
            }
        });
        fileMenu.addSeparator();
        addCommand(fileMenu, Lang.strings.batchResizeTitle + "...", KeyEvent.VK_B, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new BtRsizer(HFrm.this);
            }
        });
        savePrefsItem = new JCheckBoxMenuItem("Save settings", PFileManager.getBoolean("save_prefs", true));
        savePrefsItem.setMnemonic(KeyEvent.VK_E);
        savePrefsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Settings are saved whatever the new state, so turning saving off is stored as
                // well.
                PFileManager.putBoolean("save_prefs", savePrefsItem.isSelected());
                saveSettings();
            }
        });
        fileMenu.add(savePrefsItem);
        fileMenu.addSeparator();
        addItem(fileMenu, "Exit", KeyEvent.VK_X, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        bar.add(fileMenu);
        bar.add(createEditMenu());
        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);
        addCommand(viewMenu, Lang.strings.zoomIn, KeyEvent.VK_I, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        });
        addCommand(viewMenu, Lang.strings.zoomOut, KeyEvent.VK_O, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zoomOut();
            }
        });
        addCommand(viewMenu, "Full screen", KeyEvent.VK_F, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new FullScreen(HFrm.this);
            }
        });
        bar.add(viewMenu);
        return bar;
    }

    private JMenuItem addItem(JMenu menu, String text, int mnemonic, ActionListener action) {
        JMenuItem item = new JMenuItem(text, mnemonic);
        item.addActionListener(action);
        menu.add(item);
        return item;
    }

    /**
     * Reads an image file of any supported format as an ARGB image. With mainImage it becomes the
     * canvas image, of that file; with showErrors a file that cannot be read is reported. Returns
     * the image, or null when it could not be read.
     */
    final BufferedImage openImage(File file, boolean mainImage, boolean showErrors) {
        BufferedImage image = null;
        Exception error = null;
        try {
            image = readImage(file);
        } catch (Exception e) {
            error = e;
        }
        if (image == null) {
            if (showErrors) {
                // When a reader returns null, error stays null and showError only shows the
                // message, without logging anything.
                showError("Could not open " + file.getPath(), error);
            }
            return null;
        }
        if (mainImage) {
            showImage(image, file);
        }
        return image;
    }

    // ---- tools ----

    private void createTools() {
        addTool(new ScsTl(this, canvas));
        addTool(new LasTl(this, canvas));
        addTool(new WndTl(this, canvas));
        addTool(new CmpTl(this, canvas));
        addTool(new TrnsTl(this, canvas));
        addTool(new PlTl(this, canvas));
        addTool(new PntBrshTl(this, canvas));
        addTool(new ErsTl(this, canvas));
        addTool(new HighBrshTl(this, canvas));
        addTool(new CpyBrshTl(this, canvas));
        addTool(new SpCnTl(this, canvas));
        addTool(new PntCnTl(this, canvas));
        addTool(new GradTl(this, canvas));
        addTool(new PipTl(this, canvas));
        addTool(new TxtTl(this, canvas));
        addTool(new ColEffTl(this, canvas));
    }

    private void addTool(final Tl tool) {
        JToggleButton button = new JToggleButton(tool.getIcon());
        button.setToolTipText(tool.getName());
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectTool(tool);
            }
        });
        installKeyBindings(button, null);
        toolGroup.add(button);
        toolBar.add(button);
        toolButtons.put(tool, button);
    }

    /**
     * Makes the tool the active one: the previous tool's state is cleared, the new tool builds its
     * options, and its help is shown.
     */
    final void selectTool(Tl tool) {
        // Choosing the active tool again keeps its state as it is.
        if (tool == activeTool) {
            return;
        }
        // The previous tool is cleared and its changes committed to history before the new tool
        // builds its options.
        deselectTool();
        activeTool = tool;
        // Keeps the button in step when a tool is selected from code rather than by a click.
        toolButtons.get(tool).setSelected(true);
        HPopupWin popup = tool.buildPopup(canvas.lastOpInfo);
        JComponent options = tool.getOptionsComponent();
        if (options != null) {
            optionsBar.add(options, BorderLayout.WEST);
        }
        optionsBar.revalidate();
        optionsBar.repaint();
        helpPane.setText("");
        tool.writeHelp(helpPane.getStyledDocument());
        helpPane.setCaretPosition(0);
        // The popup is shown last, after the options and the help are in place.
        if (popup != null) {
            popup.showPopup();
        }
    }

    final void deselectTool() {
        if (activeTool == null) {
            return;
        }
        Tl tool = activeTool;
        // activeTool is cleared before clearState, so the key handlers no longer pass anything to
        // the tool while it clears.
        activeTool = null;
        tool.clearState(canvas.lastOpInfo);
        // what the tool changed and left unrecorded becomes a step of its own
        canvas.history.commit();
        toolGroup.clearSelection();
        optionsBar.removeAll();
        optionsBar.revalidate();
        optionsBar.repaint();
        helpPane.setText("");
    }

    final void exit() {
        // A cancelled or failed save keeps the program running.
        if (!askSaveChanges()) {
            return;
        }
        if (colourChooser != null) {
            colourChooser.dispose();
        }
        // Settings are written only while Save settings is ticked.
        if (savePrefsItem.isSelected()) {
            saveSettings();
        }
        dispose();
        System.exit(0);
    }

    // ---- running actions ----

    final boolean runAction(ActionListener action, ActionEvent evt) {
        return busyController.runAction(action, evt);
    }

    final boolean runBusyInWindow(Window window, ActionListener action, ActionEvent evt, int waitTime) {
        return busyController.runBusy(window, action, evt, waitTime);
    }

    /**
     * Runs an action; an error it throws is logged and shown rather than passed on.
     */
    final void invokeAction(ActionListener action, ActionEvent evt) {
        try {
            action.actionPerformed(evt);
        } catch (RuntimeException e) {
            // An exception without a message shows the text "null".
            showError(String.valueOf(e.getLocalizedMessage()), e);
        } catch (OutOfMemoryError e) {
            // Passing no cause means the out-of-memory error is shown but not logged.
            showError("Out of memory", null);
        }
    }

    final void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "HeliosPaint", JOptionPane.ERROR_MESSAGE);
    }

    final void showError(String message, Throwable cause) {
        if (cause != null) {
            ErrorLogger.log(message, cause);
        }
        showError(message);
    }

    // ---- keyboard ----

    /**
     * Passes the keys typed in a button or other control to the frame, so that shortcuts work
     * wherever the focus is.
     */
    final void installKeyBindings(Component component, Object unused) {
        if (component != null) {
            component.addKeyListener(this);
        }
    }

    /**
     * Like installKeyBindings, for components of the given kind ("UneditableJComboBox",
     * "EditableJComboBoxOrTextField", "TabPaneTab"); text fields keep the keys they edit with.
     */
    final void registerComponent(String kind, Component component) {
        if (component == null) {
            return;
        }
        // Text fields forward only keys pressed with Ctrl, so plain typing, the arrow keys and
        // Delete still edit the text.
        if (component instanceof JTextField) {
            component.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {}

                public void keyPressed(KeyEvent e) {
                    if (e.isControlDown()) HFrm.this.keyPressed(e);
                }

                public void keyReleased(KeyEvent e) {
                    if (e.isControlDown()) HFrm.this.keyReleased(e);
                }
            });
        } else {
            installKeyBindings(component, null);
        }
    }

    public void keyTyped(KeyEvent e) {
        if (activeTool != null) {
            activeTool.handleKey(e);
        }
    }

    /**
     * Ctrl is the tools' constraint key; the arrow keys nudge (left, right, up, down: onOpen,
     * onClose, onSelect, onDeselect), Enter activates, Delete cancels and Escape resets in the
     * active tool.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
            canvas.ctrlDown = true;
            if (activeTool != null) {
                // Pressing or releasing Ctrl repeats the last drag at the same point, so the
                // constraint changes without the mouse moving.
                activeTool.onDragAt(canvas.lastOpInfo, true, canvas.lastOpInfo.coord);
            }
        }
        // With Ctrl held, the arrows, Enter, Delete and Escape reach no tool.
        if (activeTool == null || e.isControlDown()) {
            return;
        }
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT:
            activeTool.onOpen();
            break;
        case KeyEvent.VK_RIGHT:
            activeTool.onClose();
            break;
        case KeyEvent.VK_UP:
            activeTool.onSelect();
            break;
        case KeyEvent.VK_DOWN:
            activeTool.onDeselect();
            break;
        case KeyEvent.VK_ENTER:
            activeTool.onActivate(canvas.lastOpInfo);
            break;
        case KeyEvent.VK_DELETE:
            activeTool.onCancel();
            break;
        case KeyEvent.VK_ESCAPE:
            activeTool.onReset();
            break;
        default:
        }
    }

    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
            canvas.ctrlDown = false;
            if (activeTool != null) {
                activeTool.onDragAt(canvas.lastOpInfo, false, canvas.lastOpInfo.coord);
            }
        }
    }

    /**
     * A file of the given name in the system temp directory, or null when there is none; with
     * deleteOnExit the file is removed when the program ends.
     */
    static File getTempFile(String name, boolean deleteOnExit) {
        String dir = System.getProperty("java.io.tmpdir");
        if (dir == null) {
            return null;
        }
        File file = new File(dir, name);
        if (deleteOnExit) {
            // deleteOnExit only registers the file; nothing is created here.
            file.deleteOnExit();
        }
        return file;
    }

    /**
     * Writes the image to a new temp file with HFastEncDec (removed when the program ends) and
     * returns the file, to be read back with loadTempImage.
     */
    final File saveTempImage(BufferedImage image) throws java.io.IOException {
        // createTempFile picks a unique name and creates the file.
        File file = File.createTempFile("hp_img", ".tmp");
        file.deleteOnExit();
        HFastEncDec.write(image, file);
        return file;
    }

    static BufferedImage loadTempImage(File file) throws java.io.IOException {
        return HFastEncDec.read(file);
    }

    // Zoom in and out buttons of the frame; the gradient dialog shows the same icons on its own.
    final HIconSingleClickBtn zoomInButton = UIUtils.createIconButton("plus.gif", Lang.strings.zoomIn, 10, 8);
    final HIconSingleClickBtn zoomOutButton = UIUtils.createIconButton("minus.gif", Lang.strings.zoomOut, 10, 8);

    // ---- file and view commands ----

    // Lower-case extensions of the files that can be opened: what ImageIO reads, plus PCX (PRW)
    // and PGM/PPM (PED)
    static final List<String> supportedExtensions = createSupportedExtensions();

    // The formats that can be saved: a description, then the extensions
    private static final String[][] SAVE_FORMATS = {
        {"PNG", "png"}, {"JPEG", "jpg", "jpeg"}, {"BMP", "bmp"}, {"GIF", "gif"},
        {"TIFF", "tif", "tiff"}, {"PCX", "pcx"}, {"PGM", "pgm"}, {"PPM", "ppm"}
    };

    // JPEG qualities offered when saving; the first, the highest, is the default
    private static final float[] JPEG_QUALITIES = {1f, 0.95f, 0.9f, 0.85f, 0.8f, 0.75f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f};

    // Zoom steps of the zoom buttons and of the zoom box (1 = 100%)
    private static final float[] ZOOM_STEPS = {0.1f, 0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f, 4f, 6f, 8f, 12f, 16f};
    static final float MIN_ZOOM = 0.1f, MAX_ZOOM = 16f;

    // The canvas image's file, whether it changed since it was opened or saved, and its JPEG quality
    final SveFileInfo saveInfo = new SveFileInfo();
    // When ticked, the settings are saved at exit and whenever a setting is stored for good
    JCheckBoxMenuItem savePrefsItem;
    ZoomCombo zoomCombo;
    // Thumbnail of the image with the visible part marked, and the pixels under the cursor
    ZmPosPl zoomPosPanel;
    PxPosPl pixelPosPanel;
    private PrtHelper printHelper;
    // The folder the file dialogs start in
    private File lastFolder;

    // A menu item running the given command through runAction
    private JMenuItem addCommand(JMenu menu, String text, int mnemonic, final ActionListener command) {
        return addItem(menu, text, mnemonic, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runAction(command, e);
            }
        });
    }

    private static List<String> createSupportedExtensions() {
        List<String> extensions = new ArrayList<String>();
        // Suffixes are lower-cased, and empty ones and duplicates are skipped, so JPG and jpg are
        // listed once.
        for (String suffix : ImageIO.getReaderFileSuffixes()) {
            String ext = suffix.toLowerCase();
            if (ext.length() > 0 && !extensions.contains(ext)) {
                extensions.add(ext);
            }
        }
        // PCX, PGM and PPM are added only when ImageIO does not already list them.
        for (String ext : new String[] {"pcx", "pgm", "ppm"}) {
            if (!extensions.contains(ext)) {
                extensions.add(ext);
            }
        }
        return extensions;
    }

    static float getMaxJpegQuality() {
        return JPEG_QUALITIES[0];
    }

    static float[] getJpegQualityValues() {
        return JPEG_QUALITIES;
    }

    /** The file name without its extension: "photo.png" gives "photo". */
    static String baseName(String name) {
        int i = name.lastIndexOf('.');
        // i > 0 makes a name that starts with its only dot, such as .hlpt, keep the whole name.
        // archive.tar.gz gives archive.tar.
        return i > 0 ? name.substring(0, i) : name;
    }

    /** The extension of a file name, without the dot, as written: "photo.PNG" gives "PNG". */
    static String extension(String name) {
        int i = name.lastIndexOf('.');
        // A name with no dot, or whose only dot comes first, has the extension "".
        return i > 0 ? name.substring(i + 1) : "";
    }

    /**
     * Reads an image file, in the format its extension names, as an ARGB image; null when ImageIO
     * has no reader for it.
     */
    static BufferedImage readImage(File file) throws IOException {
        String ext = extension(file.getName()).toLowerCase();
        Image image;
        // The reader is chosen by the file's extension, not by its content.
        if (ext.equals("pcx")) {
            image = new PRW().read(file);
        } else if (ext.equals("pgm")) {
            image = PED.readPgm(file);
        } else if (ext.equals("ppm")) {
            image = PED.readPpm(file);
        } else {
            image = ImageIO.read(file);
        }
        if (image == null) {
            return null;
        }
        // An image that is already INT_ARGB is returned as read; every other image is converted.
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_ARGB) {
            return (BufferedImage) image;
        }
        if (!(image instanceof BufferedImage)) {
            // waits until the toolkit image is made
            image = new ImageIcon(image).getImage();
        }
        return ImUtils.convertToType(image, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Writes the image in the format the file's extension names: PNG, BMP and GIF through ImageIO,
     * JPEG at info's quality (info.zoom), TIFF through TEn, PCX through PRW, PGM (grey)/PPM through PED.
     * For the formats without transparency, the transparent parts are filled with the background
     * colour (white when that is transparent).
     */
    final void writeImage(BufferedImage image, File file, SveFileInfo info) throws IOException, NotGrayscaleEx {
        String ext = extension(file.getName()).toLowerCase();
        // Only PNG and GIF keep their transparency; every other format is written from an RGB
        // image.
        if (!ext.equals("png") && !ext.equals("gif")) {
            info.applyMode(ImUtils.getTransparencyKind(image), backgroundPaint);
            if (info.tileX || info.tileY) {
                image = ImUtils.fillBehind(ImUtils.duplicate(image), info.tiled ? backgroundPaint.paint : Color.white);
            }
            image = ImUtils.convertToType(image, BufferedImage.TYPE_INT_RGB);
        }
        if (ext.equals("pcx")) {
            new PRW().write(image, file);
        } else if (ext.equals("pgm")) {
            PED.writePgm(ImUtils.convertToType(new ImageIcon(ImFs.toGrayscale(image)).getImage(),
                    BufferedImage.TYPE_INT_RGB), file);
        } else if (ext.equals("ppm")) {
            PED.writePpm(image, file);
        } else if (ext.equals("tif") || ext.equals("tiff")) {
            new TEn(image).write(file);
        } else if (ext.equals("jpg") || ext.equals("jpeg")) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // A JPEG quality runs from 0 to 1, as in JPEG_QUALITIES.
            param.setCompressionQuality(info.zoom);
            FileOutputStream fileOut = new FileOutputStream(file);
            ImageOutputStream out = null;
            try {
                out = ImageIO.createImageOutputStream(fileOut);
                writer.setOutput(out);
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } finally {
                    fileOut.close();
                    writer.dispose();
                }
            }
        } else if (!ImageIO.write(image, ext, file)) {
            throw new IOException("Cannot write " + ext + " files");
        }
    }

    /**
     * Saves an image. With no file given, a dialog of the given title asks for one, offering the
     * formats and the JPEG quality. mainImage: the image is the canvas image, whose file, quality
     * and modified flag saveInfo keeps. quiet: a failure is logged, not shown. Returns the file
     * written, or null when the dialog was cancelled or writing failed.
     */
    final File saveImage(String title, BufferedImage image, File file, boolean quiet, boolean mainImage) {
        // Images other than the canvas image get a fresh info, so saveInfo is left untouched.
        SveFileInfo info = mainImage ? saveInfo : new SveFileInfo();
        if (file == null) {
            file = chooseSaveFile(title, info);
            if (file == null) {
                return null;
            }
            // Trimming applies only to saves chosen through the dialog; a given file is written as
            // the image is.
            if (PFileManager.getBoolean("ex_sa_trim", true)) {
                image = ImUtils.trim(image).image;
            }
        }
        try {
            writeImage(image, file, info);
        } catch (Exception e) {
            String message = Lang.format(Lang.strings.saveFailedMessage, file.getPath());
            if (quiet) {
                ErrorLogger.log(message, e);
            } else {
                showError(message, e);
            }
            // On failure saveInfo is not updated, so the image stays marked as changed.
            return null;
        }
        if (mainImage) {
            // The file is recorded and the changed mark cleared only after a successful write.
            info.assignFile(file);
            setModified(false);
        }
        return file;
    }

    // Asks where to save; the JPEG quality chosen goes to info.zoom, the trim box's state to "ex_sa_trim"
    private File chooseSaveFile(String title, SveFileInfo info) {
        final JFileChooser chooser = new JFileChooser(lastFolder);
        chooser.setDialogTitle(title);
        chooser.setAcceptAllFileFilterUsed(false);
        final ImgPrw preview = new ImgPrw(chooser, this, true, true);
        chooser.setAccessory(preview);
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // The quality controls are shown only while the chosen filter accepts .jpg files.
                preview.setZoomPanelVisible(chooser.getFileFilter().accept(new File("x.jpg")));
            }
        });
        // The extension of the image's current file picks the initial filter; PNG is used when
        // there is no file.
        File current = new File("x." + (info.file == null ? "png" : extension(info.file.getName()).toLowerCase()));
        FileFilterImpl selected = null;
        for (String[] format : SAVE_FORMATS) {
            FileFilterImpl filter = new FileFilterImpl();
            filter.setDescription(format[0]);
            // Index 0 is the description; the extensions start at 1.
            for (int i = 1; i < format.length; i++) {
                filter.addExtension(format[i]);
            }
            chooser.addChoosableFileFilter(filter);
            // The first filter (PNG) is the fallback, and a later filter that matches the current
            // extension replaces it.
            if (selected == null || filter.accept(current)) {
                selected = filter;
            }
        }
        chooser.setFileFilter(selected);
        if (info.file != null) {
            chooser.setSelectedFile(info.file);
        }
        // Declining to replace an existing file shows the dialog again; only cancelling it returns
        // null.
        while (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            FileFilterImpl filter = (FileFilterImpl) chooser.getFileFilter();
            if (!isWritable(file)) {
                // A name without a savable extension gets the filter's first one: photo with JPEG
                // becomes photo.jpg, and photo.txt becomes photo.txt.jpg.
                file = new File(file.getPath() + "." + filter.getExtensionAt(0));
            }
            lastFolder = file.getParentFile();
            if (file.exists() && JOptionPane.showConfirmDialog(this, file.getName() + " already exists. Replace it?",
                    title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                continue;
            }
            // The quality and the trim choice are stored only once a file is confirmed.
            info.zoom = preview.getZoom();
            PFileManager.putBoolean("ex_sa_trim", preview.isTrimChecked());
            return file;
        }
        return null;
    }

    // Whether the file's extension is that of a format that can be saved
    private static boolean isWritable(File file) {
        String ext = extension(file.getName()).toLowerCase();
        for (String[] format : SAVE_FORMATS) {
            for (int i = 1; i < format.length; i++) {
                if (format[i].equals(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets the user choose an image file and reads it (not onto the canvas); file[0] receives the
     * file. Returns null when cancelled or when the file cannot be read.
     */
    final BufferedImage chooseImageToOpen(File[] file, String title) {
        JFileChooser chooser = new JFileChooser(lastFolder);
        chooser.setDialogTitle(title);
        FileFilterImpl filter = new FileFilterImpl();
        filter.setDescription("Images");
        for (String ext : supportedExtensions) {
            filter.addExtension(ext);
        }
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        chooser.setAccessory(new ImgPrw(chooser, this, false, false));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        file[0] = chooser.getSelectedFile();
        lastFolder = file[0].getParentFile();
        return openImage(file[0], false, true);
    }

    // Puts an opened image on the canvas, as the image of the given file
    private void showImage(BufferedImage image, File file) {
        // The image goes onto the canvas before the tool refreshes and the zoom resets.
        canvas.setImage(image);
        if (activeTool != null) {
            activeTool.refreshSelection();
        }
        saveInfo.setFile(file);
        setModified(false);
        setZoom(1f);
        zoomPosPanel.setImage(image);
        // Centring is deferred, so it happens after the new image size has been laid out in the
        // viewport.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                scrollPane.centreViewport();
            }
        });
    }

    /**
     * Marks the canvas image as changed since it was opened or saved (or not), as the title shows;
     * every edit calls it with true.
     */
    final void setModified(boolean modified) {
        saveInfo.modified = modified;
        String name = saveInfo.file == null ? "Untitled" : saveInfo.file.getName();
        setTitle((modified ? "*" : "") + name + " - HeliosPaint");
        // zoomPosPanel is null until createViewControls has run.
        if (modified && zoomPosPanel != null) {
            zoomPosPanel.setImage(canvas.getImage());
        }
    }

    // Offers to save the changed image before it is replaced or the program ends; false when cancelled
    private boolean askSaveChanges() {
        if (!saveInfo.modified) {
            return true;
        }
        String name = saveInfo.file == null ? "the image" : saveInfo.file.getName();
        int answer = JOptionPane.showConfirmDialog(this, "Save the changes to " + name + "?", "HeliosPaint",
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            // A failed or cancelled save returns false, so opening or exiting stops.
            return saveCommand(false);
        }
        // Closing the dialog counts as cancel, not as No.
        return answer == JOptionPane.NO_OPTION;
    }

    /** File > Open: asks for an image file and opens it onto the canvas. */
    final void openCommand() {
        if (!askSaveChanges()) {
            return;
        }
        File[] file = new File[1];
        BufferedImage image = chooseImageToOpen(file, Lang.strings.open);
        if (image != null) {
            showImage(image, file[0]);
        }
    }

    /** File > Save and Save As: writes the canvas image to its file, asking for one if needed. */
    final boolean saveCommand(boolean saveAs) {
        // Save As, or an image without a file, passes no file, which makes saveImage ask for one.
        return saveImage(Lang.strings.saveAs, canvas.getImage(), saveAs ? null : saveInfo.file, false, true) != null;
    }

    private PrtHelper getPrintHelper() {
        // The print helper is made on first use; saveSettings saves its settings only when it
        // exists.
        if (printHelper == null) {
            printHelper = new PrtHelper(canvas);
        }
        return printHelper;
    }

    /** File > Print: prints the canvas image with its overlays, after the page dialog. */
    final void printCommand() {
        try {
            String name = saveInfo.file == null ? "HeliosPaint" : saveInfo.file.getName();
            getPrintHelper().printImage(canvas.getImage(), canvas.getOverlays(), name);
        } catch (PrinterException e) {
            showError("Could not print the image", e);
        }
    }

    /** Saves the settings (the print settings and whatever the tools stored) with PFileManager. */
    final void saveSettings() {
        if (printHelper != null) {
            printHelper.saveSettings();
        }
        PFileManager.save();
    }

    // Puts the zoom controls on the tool bar and returns the zoom position and pixel position views
    private JPanel createViewControls() {
        String[] options = new String[ZOOM_STEPS.length];
        for (int i = 0; i < options.length; i++) {
            // 0.1 gives "10%" and 0.25 gives "25%".
            options[i] = Math.round(ZOOM_STEPS[i] * 100) + "%";
        }
        zoomCombo = new ZoomCombo(options, "100%", MIN_ZOOM, MAX_ZOOM, null, "Zoom", true, this);
        zoomCombo.setChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The event's source is the new zoom, as a Float.
                setZoom((Float) e.getSource());
            }
        });
        // Keeps the tool bar from stretching the zoom box.
        zoomCombo.getPanel().setMaximumSize(zoomCombo.getPanel().getPreferredSize());
        zoomInButton.setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        });
        zoomOutButton.setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zoomOut();
            }
        });
        zoomInButton.installKeyListener();
        zoomOutButton.installKeyListener();
        toolBar.addSeparator();
        toolBar.add(zoomOutButton.getButton());
        toolBar.add(zoomCombo.getPanel());
        toolBar.add(zoomInButton.getButton());

        zoomPosPanel = new ZmPosPl(this);
        zoomPosPanel.setImage(canvas.getImage());
        pixelPosPanel = new PxPosPl(9, 9, 7);
        scrollPane.getViewport().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                zoomPosPanel.refresh();
            }
        });
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        panel.add(pixelPosPanel);
        panel.add(zoomPosPanel);
        return panel;
    }

    /**
     * Sets the canvas zoom (1 = 100%, kept within MIN_ZOOM and MAX_ZOOM), keeping the centre of
     * the view on the same image point.
     */
    final void setZoom(float zoom) {
        // Only the lower bound is applied here; the canvas gets the value that zoomCombo.setZoom
        // returns.
        if (zoom < MIN_ZOOM) {
            zoom = MIN_ZOOM;
        }
        canvas.setScale(zoomCombo.setZoom(zoom));
        zoomPosPanel.refresh();
    }

    /** View > Zoom in: the next zoom step up. */
    final void zoomIn() {
        float scale = canvas.getScale();
        for (float step : ZOOM_STEPS) {
            // The tolerance keeps a scale just below a step, from float rounding, from zooming to
            // that same step. At 0.9999 the next step is 1.5, not 1.
            if (step > scale * 1.001f) {
                setZoom(step);
                return;
            }
        }
        // A scale at or above the last step goes to MAX_ZOOM.
        setZoom(MAX_ZOOM);
    }

    /** View > Zoom out: the next zoom step down. */
    final void zoomOut() {
        float scale = canvas.getScale();
        for (int i = ZOOM_STEPS.length - 1; i >= 0; i--) {
            // The same tolerance as in zoomIn, downwards.
            if (ZOOM_STEPS[i] < scale * 0.999f) {
                setZoom(ZOOM_STEPS[i]);
                return;
            }
        }
        setZoom(MIN_ZOOM);
    }

    /** The part of the image the scroll pane shows, in image pixels. */
    final Rectangle2D getViewRect() {
        Rectangle r = scrollPane.getViewport().getViewRect();
        float s = canvas.getScale();
        // Viewport pixels are divided by the scale: at zoom 2, viewport x 400 is image x 200.
        Rectangle2D view = new Rectangle2D.Float(r.x / s, r.y / s, r.width / s, r.height / s);
        // Zoomed out, the view can be larger than the image, so it is clipped to the image.
        return view.createIntersection(new Rectangle(0, 0, canvas.getImageWidth(), canvas.getImageHeight()));
    }

    /** Scrolls the view's top left corner to the given fractions of the image's width and height. */
    final void scrollToFraction(float x, float y) {
        JViewport viewport = scrollPane.getViewport();
        float s = canvas.getScale();
        // When the image is smaller than the view, the maxima are 0 and the view stays at the
        // origin.
        int maxX = Math.max(0, viewport.getViewSize().width - viewport.getExtentSize().width);
        int maxY = Math.max(0, viewport.getViewSize().height - viewport.getExtentSize().height);
        // For example, x 0.5 on an 800 pixel wide image at zoom 2 gives 800, clamped to maxX.
        int px = Math.max(0, Math.min(maxX, Math.round(x * canvas.getImageWidth() * s)));
        int py = Math.max(0, Math.min(maxY, Math.round(y * canvas.getImageHeight() * s)));
        viewport.setViewPosition(new Point(px, py));
    }

    /** Shows the pixel at image point x, y (under the cursor) in the pixel position view. */
    final void showPixelPosition(int x, int y) {
        BufferedImage image = canvas.getImage();
        if (image != null) {
            pixelPosPanel.showPosition(image, x, y);
            pixelPosPanel.setImage(image);
        }
    }

    // The current compositing strategy, the background colour (what cut and erase leave behind),
    // "an area of the image is selected" (on while there is a selection)
    AlpCompStrat compositor = new SrcOverStrat();
    PrecalcedPnt backgroundPaint = PrecalcedPnt.create(Color.white, null);
    final JToggleButton selectAreaButton = createSelectAreaButton();
    // The selected area's transparency slider, on the right side of the window: the opacity in
    // percent of the selected area drawn over the image, in use while an area is selected
    final ColChannelBar floatTransparency = createFloatTransparency();

    /** The slider's opacity for the selected area, 0 to 1. */
    final float getSelectionSettings() {
        // The bar runs from 0 to 100, so 50 gives 0.5.
        return (float) floatTransparency.getValue() / 100f;
    }

    /** Called by the selection when it appears or goes: follows it with the selection controls. */
    final void updateSelectionActions(boolean hasSelection) {
        selectAreaButton.setSelected(hasSelection);
        selectAreaButton.setEnabled(hasSelection);
        floatTransparency.setEnabled(hasSelection);
    }

    // Moving the slider sets the opacity of the selected area
    private ColChannelBar createFloatTransparency() {
        ColChannelBar bar = ColChannelBFactory.alphaBar(140, 18, true, false, 0.0, 100.0, 100.0, (byte) 1, 1.0,
                new JLabel(" " + Lang.strings.transparency + ": "));
        bar.setToolTip(Lang.strings.transparency + " (0 clear -> 100 solid)");
        bar.setEnabled(false);
        bar.setChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The slider changes nothing while no selected area is drawn over the image.
                if (canvas.selection.hasOverlay()) {
                    canvas.selection.setOverlayOpacity(getSelectionSettings());
                    canvas.repaint();
                }
            }
        }, false);
        return bar;
    }

    // colour: the tool bar button showing the current paint, which opens the colour and texture
    // chooser; the chooser while it is open, else null
    JButton colourButton;
    PrScColChser colourChooser;

    private void createColourButton() {
        colourButton = new JButton(new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g;
                // The checker pattern is painted first, so a transparent paint shows over it.
                g2.setPaint(PFactory.transparencyPattern());
                g2.fillRect(x, y, 16, 16);
                g2.setPaint(canvas.paint.paint);
                g2.fillRect(x, y, 16, 16);
                g2.setColor(borderColor);
                // drawRect covers width + 1 pixels, so 15 outlines the 16 pixel square.
                g2.drawRect(x, y, 15, 15);
            }

            public int getIconWidth() {
                return 16;
            }

            public int getIconHeight() {
                return 16;
            }
        });
        colourButton.setToolTipText(Lang.strings.colourAndTransparency);
        colourButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openColourChooser();
            }
        });
        installKeyBindings(colourButton, null);
        toolBar.add(colourButton);
    }

    /**
     * Opens the colour and texture chooser, or brings it to the front. What it chooses becomes the
     * canvas paint and is passed to the active tool.
     */
    final void openColourChooser() {
        // Only one chooser is open at a time.
        if (colourChooser != null) {
            colourChooser.toFront();
            return;
        }
        colourChooser = new PrScColChser(canvas.paint, Lang.strings.colourAndTransparency,
                UIUtils.loadImage("color_wheel.png"), "colour", true, false, new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        // Every change of the chooser replaces the canvas paint.
                        canvas.paint = PrecalcedPnt.create(colourChooser.getPaint(), colourChooser.getSelection());
                        if (activeTool != null) {
                            activeTool.setPaint(canvas.paint.paint);
                        }
                        colourButton.repaint();
                    }
                }, this);
        colourChooser.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        colourChooser.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                // Only the window being tracked clears the field.
                if (e.getWindow() == colourChooser) {
                    colourChooser = null;
                }
            }
        });
        colourChooser.setVisible(true);
    }

    // Drops (DropTargetListener): an image file dropped on the texture chooser becomes the texture,
    // anywhere else it comes in as a selection, as Edit > Import selection does.
    public void dragEnter(DropTargetDragEvent e) {}

    public void dragOver(DropTargetDragEvent e) {}

    public void dropActionChanged(DropTargetDragEvent e) {}

    public void dragExit(DropTargetEvent e) {}

    public void drop(DropTargetDropEvent e) {
        // Only file lists are accepted.
        if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.rejectDrop();
            return;
        }
        e.acceptDrop(DnDConstants.ACTION_COPY);
        List<?> files;
        try {
            files = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        } catch (Exception ex) {
            e.dropComplete(false);
            return;
        }
        e.dropComplete(true);
        if (files.isEmpty()) {
            return;
        }
        // Only the first dropped file is used.
        File file = (File) files.get(0);
        // The texture chooser is found by walking up from the component dropped on; when there is
        // none, the image becomes a selection.
        TPntColChser textureChooser = (TPntColChser) SwingUtilities.getAncestorOfClass(TPntColChser.class,
                e.getDropTargetContext().getComponent());
        BufferedImage image = openImage(file, false, true);
        if (image == null) {
            return;
        }
        if (textureChooser != null) {
            textureChooser.setTexture(image, file.getAbsolutePath());
        } else {
            ImSel.pasteImage(this, image);
        }
    }

    // The selection button, on while an area is selected; turning it off puts the selected area
    // onto the image
    private JToggleButton createSelectAreaButton() {
        final JToggleButton button = new JToggleButton(UIUtils.loadIcon("selected_area.gif"));
        button.setSelectedIcon(button.getIcon());
        button.setToolTipText(Lang.strings.selectAreaTip);
        button.setEnabled(false);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only turning the button off acts; it cannot be turned on while disabled.
                if (!button.isSelected()) {
                    canvas.selection.liftSelection();
                    canvas.repaint();
                }
            }
        });
        return button;
    }

    // Clipboard commands (ImSel) for the tool bar and the Edit menu
    final JButton cutButton = createCommandButton(null, Lang.strings.cut, Lang.strings.cutTip, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ImSel.cut(HFrm.this);
        }
    });
    final JButton copyButton = createCommandButton(null, Lang.strings.copy, Lang.strings.copyTip, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ImSel.copy(HFrm.this);
        }
    });
    final JButton pasteButton = createCommandButton("paste.png", Lang.strings.paste, Lang.strings.pasteTip, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ImSel.paste(HFrm.this);
        }
    });
    final JMenuItem importSelectionMenuItem = createImportSelectionItem();

    private JButton createCommandButton(String iconName, String text, String tip, final ActionListener action) {
        JButton button = iconName != null ? new JButton(UIUtils.loadIcon(iconName)) : new JButton(text);
        button.setToolTipText(tip);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runAction(action, e);
            }
        });
        return button;
    }

    private JMenuItem createImportSelectionItem() {
        JMenuItem item = new JMenuItem(Lang.strings.importSelection);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BufferedImage image = chooseImageToOpen(new File[1], Lang.strings.importSelection);
                if (image != null) {
                    ImSel.pasteImage(HFrm.this, image);
                }
            }
        });
        return item;
    }

    // Whether the tool options are laid out compactly; this frame has one layout, the full one
    static boolean isCompactLayout() {
        return false;
    }

    // ---- Edit commands: history and clipboard ----

    final JButton undoButton = createCommandButton("undo.png", Lang.strings.undo, Lang.strings.undoLastChange, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            stepHistory(true);
        }
    });
    final JButton redoButton = createCommandButton(null, Lang.strings.redo, Lang.strings.redoLastChange, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            stepHistory(false);
        }
    });
    // The transparency mode: paint over, or atop the image's opaque pixels
    private TrnsMdCmbo transparencyMode;

    /**
     * Undoes (back) or redoes one history step; the active tool first finishes what it is doing,
     * and afterwards picks up the restored image and selection.
     */
    final void stepHistory(boolean back) {
        if (activeTool != null) {
            activeTool.onFinish(true);
        }
        UndoRedoItem step = back ? canvas.history.undo() : canvas.history.redo();
        if (activeTool != null) {
            activeTool.refreshSelection();
        }
        // A null step means there was nothing to undo or redo, so the changed mark is left as it
        // was.
        if (step != null) {
            setModified(true);
        }
        canvas.repaint();
    }

    private JMenu createEditMenu() {
        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);
        addMenuButton(editMenu, undoButton, KeyEvent.VK_Z);
        addMenuButton(editMenu, redoButton, KeyEvent.VK_Y);
        editMenu.addSeparator();
        addMenuButton(editMenu, cutButton, KeyEvent.VK_X);
        addMenuButton(editMenu, copyButton, KeyEvent.VK_C);
        addMenuButton(editMenu, pasteButton, KeyEvent.VK_V);
        editMenu.add(importSelectionMenuItem);
        return editMenu;
    }

    // A menu item, named by the button's tool tip, that presses the button; Ctrl and the key too
    private void addMenuButton(JMenu menu, final JButton button, int key) {
        JMenuItem item = new JMenuItem(button.getToolTipText());
        item.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // doClick runs the button's own listener, so the menu goes through the same
                // runAction as the button.
                button.doClick();
            }
        });
        menu.add(item);
    }

    private void createEditControls() {
        toolBar.addSeparator();
        JButton[] buttons = { undoButton, redoButton, cutButton, copyButton, pasteButton };
        for (int i = 0; i < buttons.length; i++) {
            installKeyBindings(buttons[i], null);
            toolBar.add(buttons[i]);
        }
        toolBar.add(selectAreaButton);
        transparencyMode = new TrnsMdCmbo(this);
        // Index 1 is the initial mode; compositor always follows the box from here on.
        transparencyMode.setSelectedIndex(1);
        compositor = transparencyMode.getCompositeStrategy();
        transparencyMode.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Both the deselect and the select event of a change set the strategy; the last
                // one wins.
                compositor = transparencyMode.getCompositeStrategy();
            }
        });
        toolBar.add(transparencyMode.getPanel());
    }

    /**
     * A dialog that disabled the frame (the gradient dialog, batch resize) enables it again when it
     * closes; the active tool then updates (the gradient tool lets go, so it can be chosen again).
     */
    public void setEnabled(boolean enabled) {
        // The frame is enabled before the tool updates.
        super.setEnabled(enabled);
        if (enabled && activeTool != null) {
            activeTool.onUpdate();
        }
    }
}
