package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base of the tools that paint with a brush of a chosen width and height: the brushes (through
 * BrshTl) and the spray can. It holds the brush size, its shape (0 square, 1 circle, 2 diamond),
 * the aspect lock and the feathering, builds their controls, and shows a dashed outline of the
 * brush under the mouse pointer.
 */
abstract class SizeableBmTl extends Tl {

    int brushWidth = 10;
    int brushHeight = 10;
    // Half the brush size: the brush's top-left corner lies this far from its centre.
    float halfWidth = 5f;
    float halfHeight = 5f;
    // Largest width or height the size controls accept; subclasses set it before buildPopup.
    int maxBrushSize = 1000;
    private int shape;
    private boolean aspectLocked;
    private boolean feathered;
    private int featherWidth;

    /**
     * Set when the size or shape changed since updateBrush last built the brush shape.
     */
    boolean pending = true;
    // First and last row inside the shape, for each column of the brush
    private int[] spanTop;
    private int[] spanBottom;
    private int spanWidth;
    private int spanHeight;

    // Holds the points of a stroke on a straight line while Ctrl is held.
    final CtrlKeyDownCoordHelper lineLock = new CtrlKeyDownCoordHelper();

    // Brush controls: built by setBrush, dropped by clearState.
    JSpinner widthSpinner;
    JSpinner heightSpinner;
    JToggleButton lockButton;
    JComboBox shapeControl;
    JCheckBox featherBox;
    JSpinner featherSpinner;
    /**
     * The tool's own options, built by buildOptionsPanel: toolPanel follows the brush controls,
     * extraPanel goes on a row below them.
     */
    JPanel toolPanel;
    JPanel extraPanel;

    // Dashed outline of the brush under the mouse pointer, and its last position
    private GhostDashLnShapeGraphOvrl outline;
    private int outlineX;
    private int outlineY;
    private boolean adjustingSize;

    SizeableBmTl(HFrm frame, ImCanv canvas) {
        super(frame, canvas);
    }

    /**
     * Sets the brush and builds its controls from it. Called by the subclasses' buildPopup before
     * they set maxBrushSize and the tooltips, and before super.buildPopup.
     */
    final void setBrush(int width, int height, int shape, boolean lockAspect, boolean feather,
            int featherWidth) {
        brushWidth = width;
        brushHeight = height;
        this.shape = shape;
        aspectLocked = lockAspect;
        feathered = feather;
        this.featherWidth = featherWidth;
        // The brush shape is rebuilt at the next updateBrush.
        pending = true;

        // The maximum stays open until buildPopup applies maxBrushSize.
        widthSpinner = new JSpinner(new SpinnerNumberModel(brushWidth, 1, Integer.MAX_VALUE, 1));
        heightSpinner = new JSpinner(new SpinnerNumberModel(brushHeight, 1, Integer.MAX_VALUE, 1));
        UIUtils.setSpinnerColumns(widthSpinner, 4);
        UIUtils.setSpinnerColumns(heightSpinner, 4);
        frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(widthSpinner));
        frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(heightSpinner));
        ChangeListener sizeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The source tells which spinner changed, and so which side the aspect lock must
                // follow.
                sizeChanged(e.getSource() == widthSpinner);
            }
        };
        widthSpinner.addChangeListener(sizeListener);
        heightSpinner.addChangeListener(sizeListener);

        lockButton = UIUtils.createLockButton();
        lockButton.setSelected(aspectLocked);
        frame.installKeyBindings(lockButton, null);
        lockButton.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                aspectLocked = lockButton.isSelected();
            }
        });

        shapeControl = new JComboBox(new Integer[] {0, 1, 2});
        shapeControl.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // An empty text leaves only the shape icon in the cell.
                super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
                setIcon(createShapeIcon((Integer) value));
                return this;
            }
        });
        shapeControl.setSelectedIndex(this.shape);
        shapeControl.setToolTipText(Lang.strings.shapeLabel);
        frame.registerComponent("UneditableJComboBox", shapeControl);
        shapeControl.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                // The items are 0, 1 and 2 in order, so the index is the shape number.
                SizeableBmTl.this.shape = shapeControl.getSelectedIndex();
                pending = true;
            }
        });

        featherBox = new JCheckBox();
        featherBox.setSelected(feathered);
        featherBox.setToolTipText(Lang.strings.featherName);
        frame.installKeyBindings(featherBox, null);
        featherSpinner = new JSpinner(new SpinnerNumberModel(this.featherWidth, 0, Integer.MAX_VALUE, 1));
        UIUtils.setSpinnerColumns(featherSpinner, 3);
        featherSpinner.setToolTipText(Lang.strings.featherName);
        frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(featherSpinner));
        ChangeListener featherListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                feathered = featherBox.isSelected();
                SizeableBmTl.this.featherWidth = ((Number) featherSpinner.getValue()).intValue();
            }
        };
        featherBox.addChangeListener(featherListener);
        featherSpinner.addChangeListener(featherListener);
    }

    /**
     * Takes a new width or height from its spinner; with the aspect lock on, the other side keeps
     * its proportion to it.
     */
    private void sizeChanged(boolean widthChanged) {
        // Setting the other spinner below fires this listener again. Without the guard, it would
        // compute the first side back from the second and could undo or round away the change.
        if (adjustingSize) {
            return;
        }
        int width = ((Number) widthSpinner.getValue()).intValue();
        int height = ((Number) heightSpinner.getValue()).intValue();
        if (aspectLocked) {
            adjustingSize = true;
            if (widthChanged) {
                // The ratio uses the brush size from before the change: for a 10 x 20 brush set to
                // width 15, the height is round(15 x 20 / 10) = 30, kept to 1..maxBrushSize.
                height = Math.max(1, Math.min(maxBrushSize, Math.round(width * (float) brushHeight / brushWidth)));
                heightSpinner.setValue(height);
            } else {
                width = Math.max(1, Math.min(maxBrushSize, Math.round(height * (float) brushWidth / brushHeight)));
                widthSpinner.setValue(width);
            }
            adjustingSize = false;
        }
        // The fields change only after the other side was computed, so the ratio above used the
        // old size.
        brushWidth = width;
        brushHeight = height;
        pending = true;
    }

    /**
     * Builds the options: the brush controls, then the tool's own panels from buildOptionsPanel.
     */
    @Override
    HPopupWin buildPopup(PaintOpInfo info) {
        ((SpinnerNumberModel) widthSpinner.getModel()).setMaximum(maxBrushSize);
        ((SpinnerNumberModel) heightSpinner.getModel()).setMaximum(maxBrushSize);
        ((SpinnerNumberModel) featherSpinner.getModel()).setMaximum(maxBrushSize);
        // Lowering the maximum does not change the value, so a larger size is set down here. This
        // fires sizeChanged, which updates the brush.
        if (brushWidth > maxBrushSize) {
            widthSpinner.setValue(maxBrushSize);
        }
        if (brushHeight > maxBrushSize) {
            heightSpinner.setValue(maxBrushSize);
        }
        // The tool's panels must exist before the row below adds them.
        buildOptionsPanel();
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.add(widthSpinner);
        row.add(lockButton);
        row.add(heightSpinner);
        row.add(shapeControl);
        row.add(UIUtils.createSpacer(4, 1));
        row.add(new JLabel(UIUtils.loadIcon("feather.gif")));
        row.add(featherBox);
        row.add(featherSpinner);
        if (toolPanel != null) {
            row.add(UIUtils.createSpacer(4, 1));
            row.add(toolPanel);
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(row, BorderLayout.NORTH);
        if (extraPanel != null) {
            panel.add(extraPanel, BorderLayout.SOUTH);
        }
        // The options component is set before super.buildPopup runs.
        optionsComponent = panel;
        return super.buildPopup(info);
    }

    /**
     * Builds toolPanel and extraPanel, the tool's own options; none by default.
     */
    void buildOptionsPanel() {}

    /**
     * Saves the settings while the controls still exist (onRefresh), then drops the controls and
     * the outline.
     */
    @Override
    void clearState(PaintOpInfo info) {
        onRefresh();
        clearPreviewState();
        widthSpinner = null;
        heightSpinner = null;
        lockButton = null;
        shapeControl = null;
        featherBox = null;
        featherSpinner = null;
        toolPanel = null;
        extraPanel = null;
        super.clearState(info);
    }

    /**
     * The next stroke starts a new straight line.
     */
    @Override
    void commitToHistory() {
        super.commitToHistory();
        lineLock.reset();
    }

    final int getShape() {
        return shape;
    }

    final boolean isAspectLocked() {
        return aspectLocked;
    }

    final boolean isFeathered() {
        return feathered;
    }

    final int getFeatherWidth() {
        return featherWidth;
    }

    /**
     * Builds the brush shape for the current size and shape, when they changed.
     */
    final synchronized void updateBrush() {
        // The size is read once, so the arrays and the sizes stored below agree.
        int width = brushWidth;
        int height = brushHeight;
        if (pending) {
            pending = false;
            // New arrays are made each time rather than filling the old ones, so a StampPixelMap
            // already handed out keeps its shape.
            int[] top = new int[width];
            int[] bottom = new int[width];
            double a = width / 2.0;
            double b = height / 2.0;
            for (int c = 0; c < width; c++) {
                // u runs from 0 at the middle column to under 1 at the outer columns. It is
                // measured at the column centre, c + 0.5.
                double u = Math.abs(c + 0.5 - a) / a;
                // half the height of the shape at this column's centre
                double half;
                if (shape == 1) {
                    half = b * Math.sqrt(Math.max(0.0, 1.0 - u * u));
                } else if (shape == 2) {
                    half = b * (1.0 - u);
                } else {
                    half = b;
                }
                // These are the rows whose centre, r + 0.5, lies within b +/- half. For a 10 x 10
                // circle, column 0 has u = 0.9 and half about 2.18, so it spans rows 3 to 6. A
                // column where top passes bottom holds no pixel.
                top[c] = Math.max(0, (int) Math.ceil(b - half - 0.5));
                bottom[c] = Math.min(height - 1, (int) Math.floor(b + half - 0.5));
            }
            spanTop = top;
            spanBottom = bottom;
            spanWidth = width;
            spanHeight = height;
            halfWidth = width / 2f;
            halfHeight = height / 2f;
        }
    }

    /**
     * The brush shape with its top-left corner at (x, y).
     */
    final synchronized StampPixelMap getShapeAt(int x, int y) {
        updateBrush();
        // The map shares the span arrays; updateBrush replaces them but never writes into them.
        return new StampPixelMap(shape, x, y, spanWidth, spanHeight, spanTop, spanBottom);
    }

    /**
     * Clears the stroke's coverage buffer (one byte per pixel of the operable) over the area, so it
     * can serve the next stroke.
     */
    final void applyBuffer(byte[] buffer, Rectangle area) {
        // A missing buffer or area leaves nothing to clear.
        if (buffer == null || area == null) {
            return;
        }
        int width = canvas.getActiveOperable().getImageWidth();
        for (int y = area.y; y < area.y + area.height; y++) {
            // The buffer is row-major over the operable's width; a row is cut at the buffer's end,
            // and one starting before it is skipped.
            int from = y * width + area.x;
            int to = Math.min(from + area.width, buffer.length);
            if (from >= 0 && from < to) {
                java.util.Arrays.fill(buffer, from, to, (byte) 0);
            }
        }
    }

    // ---- the brush outline ----

    @Override
    void onMove(PaintOpInfo info) {
        updateCoord(info);
    }

    /**
     * A press hides the outline, which would stay behind while the stroke goes on.
     */
    @Override
    void onStart(PaintOpInfo info) {
        clearPreviewState();
        canvas.repaint();
    }

    @Override
    void onExit(PaintOpInfo info) {
        clearPreviewState();
        canvas.repaint();
    }

    /**
     * Moves the brush outline to the pixel of the paint operation.
     */
    final void updateCoord(PaintOpInfo info) {
        moveTo(info.coord.pixelX, info.coord.pixelY, canvas.ctrlDown);
    }

    /**
     * Shows the brush outline centred on the image pixel (x, y); constrain is set while Ctrl is
     * held.
     */
    void moveTo(int x, int y, boolean constrain) {
        // Index 0 puts the outline first in pendingItems. It uses dashes of 4 and a stroke of 1.
        outline = buildGhost(outline, x, y, constrain, outlineX, outlineY, 4, 1f, Color.black, Color.white, 0);
        outlineX = x;
        outlineY = y;
        canvas.repaint();
    }

    /**
     * Removes the brush outline.
     */
    final void clearPreviewState() {
        if (outline != null) {
            pendingItems.remove(outline);
            outline = null;
        }
    }

    /**
     * Outlines the brush centred on the image pixel (x, y), in a new overlay put at the index in
     * pendingItems, or in the given one. A ghost already at (lastX, lastY) stays as it is. With
     * constrain (Ctrl held), it moves only along the row or column of (lastX, lastY).
     */
    final GhostDashLnShapeGraphOvrl buildGhost(GhostDashLnShapeGraphOvrl ghost, int x, int y,
            boolean constrain, int lastX, int lastY, int dashLength, float strokeWidth, Color dark,
            Color light, int index) {
        // At an unchanged position the overlay is kept as it is.
        if (ghost != null && x == lastX && y == lastY) {
            return ghost;
        }
        if (ghost == null) {
            ghost = new GhostDashLnShapeGraphOvrl(canvas, dashLength, strokeWidth, false);
            ghost.setDarkColor(dark);
            ghost.setLightColor(light);
            // The index is kept to 0..size, the range List.add accepts.
            pendingItems.add(Math.max(0, Math.min(index, pendingItems.size())), ghost);
        } else if (constrain) {
            Point2D p = Geo.snapToAxis(lastX, lastY, x, y);
            x = (int) Math.round(p.getX());
            y = (int) Math.round(p.getY());
        }
        // The same top-left corner as the brush's stamps
        Point corner = new Point((int) Math.floor(x + 0.5 - brushWidth / 2f), (int) Math.floor(y + 0.5 - brushHeight / 2f));
        Shape s;
        if (shape == 1) {
            s = new Ellipse2D.Float(corner.x, corner.y, brushWidth, brushHeight);
        } else if (shape == 2) {
            Polygon p = new Polygon();
            // Integer halving puts the middle corners half a pixel off centre for odd sizes.
            p.addPoint(corner.x + brushWidth / 2, corner.y);
            p.addPoint(corner.x + brushWidth, corner.y + brushHeight / 2);
            p.addPoint(corner.x + brushWidth / 2, corner.y + brushHeight);
            p.addPoint(corner.x, corner.y + brushHeight / 2);
            s = p;
        } else {
            s = new Rectangle(corner.x, corner.y, brushWidth, brushHeight);
        }
        ghost.setShape(s);
        return ghost;
    }

    /**
     * A 16 x 16 picture of the brush shape for the shape control.
     */
    private static ImageIcon createShapeIcon(int shape) {
        BufferedImage image = ImUtils.createArgb(16, 16);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.black);
        if (shape == 1) {
            g.fillOval(1, 1, 14, 14);
        } else if (shape == 2) {
            g.fillPolygon(new int[] {8, 15, 8, 1}, new int[] {1, 8, 15, 8}, 4);
        } else {
            g.fillRect(2, 2, 12, 12);
        }
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * The brush shape placed with its top-left corner at (minX, minY).
     */
    static final class StampPixelMap {
        final int minX;
        final int minY;
        final int maxX;
        final int maxY;
        private final int shape;
        private final int[] spanTop;
        private final int[] spanBottom;

        StampPixelMap(int shape, int x, int y, int width, int height, int[] spanTop, int[] spanBottom) {
            this.shape = shape;
            minX = x;
            minY = y;
            // The maxima are inclusive: the last column and row of the shape.
            maxX = x + width - 1;
            maxY = y + height - 1;
            this.spanTop = spanTop;
            this.spanBottom = spanBottom;
        }

        /**
         * Puts the first and last row inside the shape in column x into span; the first is larger
         * when the column holds none.
         */
        final void getRowSpan(int x, int[] span) {
            if (x < minX || x > maxX) {
                // An empty span, 0 to -1, lies outside the brush's columns.
                span[0] = 0;
                span[1] = -1;
            } else {
                span[0] = minY + spanTop[x - minX];
                span[1] = minY + spanBottom[x - minX];
            }
        }

        final boolean contains(int x, int y) {
            // The column is checked first, so the arrays are indexed only within the brush.
            return x >= minX && x <= maxX && y >= minY + spanTop[x - minX] && y <= minY + spanBottom[x - minX];
        }

        /**
         * How far inside the shape the pixel (x, y) lies, in pixels: 0 on the outermost pixels.
         */
        final double edgeDistance(float x, float y) {
            // a and b are half the width and height; u and v are the pixel centre's distance from
            // the shape's centre.
            double a = (maxX - minX + 1) / 2.0;
            double b = (maxY - minY + 1) / 2.0;
            double u = Math.abs(x + 0.5 - minX - a);
            double v = Math.abs(y + 0.5 - minY - b);
            double d;
            if (shape == 1) {
                // The ellipse's depth is its radial fraction scaled by the smaller half axis.
                d = (1.0 - Math.sqrt((u / a) * (u / a) + (v / b) * (v / b))) * Math.min(a, b);
            } else if (shape == 2) {
                // This is the distance to the diamond's edge line u / a + v / b = 1, that is (ab -
                // bu - av) / sqrt(a^2 + b^2).
                d = (1.0 - (u / a + v / b)) * a * b / Math.sqrt(a * a + b * b);
            } else {
                // The square's depth is the distance to its nearest edge.
                d = Math.min(a - u, b - v);
            }
            // The outermost pixel centres lie half a pixel inside the edge, so subtracting 0.5
            // gives them 0. For a width of 10 at column minX, a - u = 0.5, giving 0.
            return Math.max(0.0, d - 0.5);
        }
    }
}
