/*
 * Replaces the active image with a grid of scaled-down copies of itself. createPanel restores the
 * grid size, smoothing and aspect-lock settings, and its listeners only store changes in fields;
 * saveSettings writes the same four keys back. apply reads those fields and works out one cell
 * size. It then fills the whole image with the frame's background paint and draws the scaled copy
 * in every cell. For a non-canvas operable with semi-transparent pixels, it merges the original
 * alpha back in.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class TileFilt extends Filt {
    /**
     * Grid size, read from the settings with default 2 and range 1 to 999, the same range the
     * spinners allow.
     */
    private int columns;
    private int rows;
    /**
     * When true, apply scales through HArAvSclFlt; when false, through Image.SCALE_REPLICATE.
     */
    private boolean smooth;
    /**
     * When true, cells keep the image's width-to-height ratio and may leave background margins at
     * the right or bottom.
     */
    private boolean lockAspect;

    TileFilt(ColEffTl colorEffectsTool) {
        super(colorEffectsTool);
    }

    @Override
    final String getTitle() {
        return Lang.strings.tileTitle;
    }

    @Override
    final String getLabel() {
        return Lang.strings.tileDescription;
    }

    @Override
    final void saveSettings() {
        PFileManager.putInt("col_eff_tile_cols", columns);
        PFileManager.putInt("col_eff_tile_rows", rows);
        PFileManager.putBoolean("col_eff_tile_smooth", smooth);
        PFileManager.putBoolean("col_eff_tile_lock_aspect", lockAspect);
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
                {" - Tiles the image into columns and rows of smaller image copies."}
            });
    }

    @Override
    final String getIconFile() {
        return "tile.png";
    }

    @Override
    final JPanel createPanel() {
        columns = PFileManager.getInt("col_eff_tile_cols", 2, 1, 999);
        rows = PFileManager.getInt("col_eff_tile_rows", 2, 1, 999);
        smooth = PFileManager.getBoolean("col_eff_tile_smooth", true);
        lockAspect = PFileManager.getBoolean("col_eff_tile_lock_aspect", true);

        final JSpinner columnsSpinner = new JSpinner(new SpinnerNumberModel(columns, 1, 999, 1));
        UIUtils.setSpinnerColumns(columnsSpinner, 4);
        columnsSpinner.setToolTipText(Lang.format(Lang.strings.columns + " (" + Lang.strings.rangeHint, "1", "999") + ")");
        frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(columnsSpinner));
        final JPanel columnsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        columnsPanel.add(new JLabel(UIUtils.loadIcon("columns.png")));
        columnsPanel.add(columnsSpinner);

        final JSpinner rowsSpinner = new JSpinner(new SpinnerNumberModel(rows, 1, 999, 1));
        UIUtils.setSpinnerColumns(rowsSpinner, 4);
        rowsSpinner.setToolTipText(Lang.format(Lang.strings.rows + " (" + Lang.strings.rangeHint, "1", "999") + ")");
        frame.registerComponent("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(rowsSpinner));
        final JPanel rowsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        rowsPanel.add(new JLabel(UIUtils.loadIcon("rows.png")));
        rowsPanel.add(rowsSpinner);

        final JPanel gridPanel = new JPanel(new BorderLayout(0, 5));
        gridPanel.add(columnsPanel, BorderLayout.NORTH);
        gridPanel.add(rowsPanel, BorderLayout.SOUTH);

        // These listeners only store the new value and do not call applyAsync.
        columnsSpinner.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent ce) {
                columns = Integer.parseInt(columnsSpinner.getValue().toString());
            }
        });

        rowsSpinner.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent ce) {
                rows = Integer.parseInt(rowsSpinner.getValue().toString());
            }
        });

        final JCheckBox cb = new JCheckBox(Lang.strings.smooth);
        frame.installKeyBindings(cb, null);
        cb.setSelected(smooth);
        cb.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent ie) {
                smooth = cb.isSelected();
            }
        });

        final JToggleButton lockAspectButton = UIUtils.createLockButton();
        lockAspectButton.setSelected(lockAspect);
        lockAspectButton.setToolTipText(Lang.strings.lockAspectTip);
        frame.installKeyBindings(lockAspectButton, null);
        lockAspectButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {
                lockAspect = lockAspectButton.isSelected();
            }
        });

        JPanel controlsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        controlsPanel.add(UIUtils.createSpacer(10, 1));
        controlsPanel.add(gridPanel);
        controlsPanel.add(UIUtils.createSpacer(30, 1));
        controlsPanel.add(lockAspectButton);
        controlsPanel.add(UIUtils.createSpacer(30, 1));
        controlsPanel.add(cb);
        return controlsPanel;
    }

    @Override
    final void apply() {
        PntOperable pntOperable = canvas.getActiveOperable();
        BufferedImage image = pntOperable.getImage();
        int imageWidth = pntOperable.getImageWidth();
        int imageHeight = pntOperable.getImageHeight();
        int useColumns = columns;
        int useRows = rows;
        // A 1 by 1 grid leaves the image untouched and triggers no refresh.
        if(useRows > 1 || useColumns > 1) {
            Integer cellWidth = null;
            Integer cellHeight = null;
            if(lockAspect) {
                // shrink the cell step by step until a cell with the image's aspect ratio fits the grid
                int baseWidth = imageWidth / useColumns;
                int baseHeight = imageHeight / useRows;
                int maxWidth = Math.max(baseWidth, baseHeight);
                float heightMult = (1.0F * (float)imageHeight) / (float)imageWidth;
                float widthMult = (1.0F * (float)imageWidth) / (float)imageHeight;
                // Each step takes one pixel off both base sizes, never going below 1. It first
                // tries the height that matches the width, then the width that matches the height.
                // Example: 800x600 with 3 columns and 2 rows gives a base of 266x300;
                // round(0.75*266)=200 and 200*2<=600, so cells are 266x200. Example: 600x800 with
                // 1 column and 4 rows gives a base of 600x200; a height of 800 fails, but a width
                // of round(0.75*200)=150 fits, so cells are 150x200.
                for(int index = 0; index < maxWidth; index++) {
                    int adjustedWidth = baseWidth - index;
                    if(adjustedWidth < 1) {
                        adjustedWidth = 1;
                    }
                    int adjustedHeight = baseHeight - index;
                    if(adjustedHeight < 1) {
                        adjustedHeight = 1;
                    }
                    int maxSnappedHeight = Math.round(heightMult * (float)adjustedWidth);
                    int maxSnappedWidth = Math.round(widthMult * (float)adjustedHeight);
                    if(maxSnappedHeight * useRows <= imageHeight) {
                        cellHeight = maxSnappedHeight;
                        cellWidth = adjustedWidth;
                        break;
                    }
                    if(maxSnappedWidth * useColumns <= imageWidth) {
                        cellWidth = maxSnappedWidth;
                        cellHeight = adjustedHeight;
                        break;
                    }
                }
            } else {
                // Without the lock, cells are integer quotients; for example 800/3 = 266, so fewer
                // than columns pixels at the right and fewer than rows at the bottom stay
                // background.
                cellWidth = imageWidth / useColumns;
                cellHeight = imageHeight / useRows;
            }
            // A size stays null when no step of the lock loop fits, and is 0 when the grid has
            // more columns or rows than the image has pixels; in both cases nothing is changed.
            if(cellWidth != null && cellHeight != null && cellWidth.intValue() > 0 && cellHeight.intValue() > 0) {
                int originalPixels[] = colorTool.getPixels(false);

                // Copies the source pixels into a separate image, so the scaled copy is taken from
                // unchanged values while image is overwritten.
                BufferedImage originalImage = ImUtils.createArgb(imageWidth, imageHeight);
                originalImage.setRGB(0, 0, imageWidth, imageHeight, originalPixels, 0, imageWidth);
                boolean useInputTransparency = false;
                // Only non-canvas operables with partial transparency get their original alpha
                // merged back after tiling.
                if(pntOperable != canvas && ImUtils.hasSemiTransparency(originalImage)) {
                    useInputTransparency = true;
                }
                BufferedImage scaledCopy = null;
                Image scaledImage;
                if(smooth) {
                    scaledImage = Toolkit.getDefaultToolkit().createImage(
                        new FilteredImageSource(originalImage.getSource(), new HArAvSclFlt(cellWidth.intValue(), cellHeight
                            .intValue())));
                } else {
                    scaledImage = originalImage.getScaledInstance(cellWidth.intValue(), cellHeight.intValue(), Image.SCALE_REPLICATE);
                }
                scaledCopy = ImUtils.convertToType(scaledImage, originalImage.getType());
                Graphics2D tiledGraphics2D = (Graphics2D)image.getGraphics();
                Composite originalComposite = tiledGraphics2D.getComposite();
                Paint originalPaint = tiledGraphics2D.getPaint();
                // The Src composite makes the fill replace existing pixels, alpha included,
                // instead of blending over them.
                tiledGraphics2D.setComposite(AlphaComposite.Src);
                tiledGraphics2D.setPaint(frame.backgroundPaint.paint);
                tiledGraphics2D.fillRect(0, 0, imageWidth, imageHeight);
                // Cells are laid out from the top-left corner; anything beyond columns*cellWidth
                // or rows*cellHeight keeps the background fill.
                for(int ix = 0; ix < useColumns; ix++) {
                    int dx = ix * cellWidth.intValue();
                    for(int iy = 0; iy < useRows; iy++) {
                        int dy = iy * cellHeight.intValue();
                        tiledGraphics2D.drawImage(scaledCopy, null, dx, dy);
                    }
                }
                // Restores the composite and paint that were changed above.
                tiledGraphics2D.setComposite(originalComposite);
                tiledGraphics2D.setPaint(originalPaint);
                if(useInputTransparency) {
                    ImUtils.mergeAlpha(image, originalImage);
                }
                colorTool.refreshCanvas(true, true);
            }
        }
    }
}
