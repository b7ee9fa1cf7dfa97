/*
 * Spray-can painting tool that scatters paint at random from a background thread while the mouse
 * is held down. Dragging stores the pointer position and starts one daemon thread running run,
 * which about every 130 ms sprays either the brush shape around that position or the whole image
 * and then repaints. A byte mask with one entry per image pixel holds the highest opacity each
 * pixel has reached during the stroke, so later passes can only strengthen the paint. Releasing
 * the mouse stops and joins the thread, records the affected area and commits the mask to history.
 * Options are restored from PFileManager when the panel and popup are built and stored back in
 * onRefresh.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

final class SpCnTl extends SizeableBmTl implements Runnable {

    /**
     * The one running spray thread, or null between strokes; drag creates it, and onRelease and
     * clearState clear it, which also fails the running thread's identity check.
     */
    private Thread sprayThread;
    private HitRteCmbo hitRateCombo;
    private ColChannelValueRangeBar densityBar;
    private JToggleButton globalToggle;
    /**
     * Per-pixel opacity reached in the current stroke, indexed y * width + x and read unsigned
     * through & 255; the spray thread allocates it lazily at the active image's size, and onClick
     * drops it so each stroke starts from zero.
     */
    private byte[] mask;
    /**
     * Bounds of the area touched by the stroke, taken in onRelease just before commitToHistory
     * passes them with the mask to applyBuffer.
     */
    private Rectangle sprayArea;
    /**
     * Raised by onRelease and clearState to end the spray loop; commitToHistory and buildPopup
     * lower it so the next stroke can spray.
     */
    private boolean stopRequested;
    // The spray centre, which the spray thread reads on each pass
    private int curX;
    private int curY;

    SpCnTl(HFrm par, ImCanv canv) {
        super(par, canv);
    }

    @Override
    final Icon getIcon() {
        return UIUtils.loadIcon("spray_can.png");
    }

    @Override
    final String getName() {
        return Lang.strings.sprayCan;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        QG.write(doc,
                             new Object[][]{{"    "}, {getIcon()
            }, {"  "
            }, {"Spray Can Tool:", "bold_und"
            }, {"   Sprays paint wherever you click in a resizable square, circle or diamond shape."
            }, {"\n\n              If the [ "
            }, {UIUtils.loadIcon("lock.png")
            }, {" ] button is on, then the relative width and height of the spray is kept the same."
            }, {"\n              If [ global "
            }, {UIUtils.loadIcon("earth.png")
            }, {" ] is on, then everywhere is sprayed."
            }, {"\n\n              Use a low spray "
            }, {"Hit Rate", "regular_und"
            }, {"  to leave gaps in the spray and a high hit rate to fill everywhere."
            }, {"\n              Use a low spray "
            }, {"Density", "regular_und"
            }, {"  to spray lightly and a high density to spray heavily."
            }, {"\n\n              Hold down the [ Ctrl ] key to paint straight lines up, down, left, right only."
            }, {"\n\n              If an area of the image is selected (the  "
            }, {frame.selectAreaButton.getSelectedIcon()
            }, {"  button is on), then only that area can be sprayed."
                }});
    }

    /**
     * Stores every option under its spray_can key so the next buildOptionsPanel and buildPopup
     * restore it.
     */
    @Override
    final void onRefresh() {
        PFileManager.putInt("spray_can_tool_width", brushWidth);
        PFileManager.putInt("spray_can_tool_height", brushHeight);
        PFileManager.putInt("spray_can_shape", getShape());
        PFileManager.putBoolean("spray_can_lock_aspect", isAspectLocked());
        PFileManager.putInt("spray_can_hit_rate", hitRateCombo.getSelectedIndex());
        PFileManager.putInt("spray_can_density_min", densityBar.getRoundedLowValue());
        PFileManager.putInt("spray_can_density_max", densityBar.getRoundedHighValue());
        PFileManager.putBoolean("spray_can_global", globalToggle.isSelected());
        PFileManager.putBoolean("spray_can_feather", isFeathered());
        PFileManager.putInt("spray_can_feath_width", getFeatherWidth());
        PFileManager.putInt("spray_can_max_width_height", maxBrushSize);
    }

    @Override
    final void buildOptionsPanel() {
        this.hitRateCombo = new HitRteCmbo(frame);
        hitRateCombo.setSelectedIndex(PFileManager.getInt("spray_can_hit_rate", 20, 0, 99));
        globalToggle =
                UIUtils.createToggleButtonFromName("earth_button.png", false,
                                                   7, 6, Lang.strings.globalSprayTip);
        frame.installKeyBindings(globalToggle, null);
        toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolPanel.add(hitRateCombo.getPanel());
        toolPanel.add(UIUtils.createSpacer(5, 1));
        toolPanel.add(globalToggle);
        globalToggle.addItemListener(new ItemListener() {
                                         public void itemStateChanged(ItemEvent e) {
                                             setGlobalMode(globalToggle.isSelected());
                                         }
                                     });
        // Restored after the listener is attached, so restoring true fires it and hides the size
        // and shape controls; restoring false fires nothing, which is why setGlobalMode is also
        // called at the end of this method.
        globalToggle.setSelected(PFileManager.getBoolean("spray_can_global", false));

        // Density range bar over 1.0 to 255.0, green and cyan, started from the stored low and
        // high ends, with its background drawn by the painter below.
        densityBar =
                ColChannelBFactory.valueRangeBar(254,
                                          18, true, Color.green, Color.cyan,
                                          1.0, 255.0,
                                          PFileManager.getInt("spray_can_density_min",
                                                         1, 1, 255),
                                          PFileManager.getInt("spray_can_density_max",
                                                         50, 1, 255), null,
                                          frame, new StripImagePainter() {
                                              @Override
                                              final void paintStrip(BufferedImage img,
                                                                    Object obj) {
                                                  int w = img.getWidth();
                                                  int h = img.getHeight();
                                                  Graphics2D gr =
                                                          img.createGraphics();
                                                  // Background: white, a gray band inset 5 pixels from
                                                  // the top and bottom, and a one-pixel gray border.
                                                  gr.setColor(Color.white);
                                                  gr.fillRect(0, 0, w, h);
                                                  gr.setColor(Color.gray);
                                                  gr.fillRect(0, 5, w, h - 10);
                                                  gr.setColor(Color.gray);
                                                  gr.drawRect(0, 0, w - 1,
                                                              h - 1);
                                                  gr.dispose();

                                                  // Brown overlay whose opacity rises from left to right
                                                  double width = (double)w - 2;
                                                  // Blends brown 0x993300 over each interior pixel,
                                                  // with an alpha that climbs from 0 at x = 1 toward
                                                  // 255 at the last interior column; for a strip 256
                                                  // wide, x = 254 gives (int)(255 * 253 / 254) = 253.
                                                  for (int x = 1; x < w - 1;
                                                       x++) {
                                                      for (int y = 1;
                                                           y < h - 1; y++) {
                                                          img.setRGB(x, y,
                                                                     Cols.blendOver(img.getRGB(x,
                                                                                       y),
                                                                            (int)(255.0 * ((x - 1) / width)) << 24 | 0x993300));
                                                      }
                                                  }
                                              }
                                          });
        extraPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        extraPanel.add(new JLabel(Lang.strings.density + ": "));
        extraPanel.add(densityBar.getPanel());
        setGlobalMode(globalToggle.isSelected());
    }

    @Override
    final void drag(PaintOpInfo info, boolean doAlt) {
        // updateBrush must run before the thread starts, which uses curX and curY set here.
        updateBrush();
        Point point = info.getPoint();
        curX = point.x;
        curY = point.y;
        // Double-checked under the tool's lock so that repeated drag events start only one thread;
        // later drags only move curX and curY, which the running thread picks up on its next pass.
        if (sprayThread == null) {
            synchronized (this) {
                if (sprayThread == null) {
                    sprayThread = new Thread(this);

                    // Spray can thread should exit when the program exits
                    sprayThread.setDaemon(true);
                    sprayThread.start();
                }
            }
        }
    }

    @Override
    final void onRelease(PaintOpInfo info) {
        // Only strokes that started a spray thread are finished and committed.
        if (sprayThread != null) {
            // The flag is raised before the join so the loop ends at its next check, and the join
            // makes sure no pass is still painting when the stroke is ended and committed; an
            // interrupted join is ignored.
            stopRequested = true;
            try {
                sprayThread.join();
            } catch (InterruptedException e) {
            }
            synchronized (this) {
                sprayThread = null;
            }
            // The affected area bounds are read before commit so commitToHistory can apply the
            // mask over that rectangle.
            sprayArea = info.getOperable().getAffectedArea().toRectangle();
            info.getOperable().endOperation(false, false, true);
            commitToHistory();
        }
    }

    /**
     * Lays the stroke's mask over sprayArea through applyBuffer before the base class records
     * history, then lowers the stop flag for the next stroke.
     */
    @Override
    final void commitToHistory() {
        applyBuffer(mask, sprayArea);
        sprayArea = null;
        super.commitToHistory();
        stopRequested = false;
    }

    /**
     * Restores brush size, shape, aspect lock and feathering from saved settings, caps sizes at
     * the saved maximum, names that range in the spinner tooltips and lowers the stop flag; it
     * returns null after the base class builds its popup.
     */
    @Override
    final HPopupWin buildPopup(PaintOpInfo info) {
        setBrush(PFileManager.getInt("spray_can_tool_width", 100),
                                    PFileManager.getInt("spray_can_tool_height", 100),
                                    PFileManager.getInt("spray_can_shape", 0),
                                    PFileManager.getBoolean("spray_can_lock_aspect",
                                                   true),
                                    PFileManager.getBoolean("spray_can_feather", true),
                                    PFileManager.getInt("spray_can_feath_width",
                                                   20));

        maxBrushSize = PFileManager.getInt("spray_can_max_width_height", 1000);
        widthSpinner.setToolTipText(Lang.format(Lang.strings.widthRangeTip, 1, maxBrushSize));
        heightSpinner.setToolTipText(Lang.format(Lang.strings.heightRangeTip, 1, maxBrushSize));
        stopRequested = false;
        super.buildPopup(info);
        return null;
    }

    /**
     * Raises the stop flag before dropping the stroke state, the thread reference and the option
     * widgets.
     */
    @Override
    final void clearState(PaintOpInfo info) {
        stopRequested = true;
        super.clearState(info);
        mask = null;
        sprayArea = null;
        hitRateCombo = null;
        sprayThread = null;
        globalToggle = null;
        densityBar = null;
    }

    /**
     * A new press starts from an empty mask and no area, so the opacity left by an earlier stroke
     * does not limit this one.
     */
    @Override
    final void onClick(PaintOpInfo info) {
        mask = null;
        sprayArea = null;
    }

    /**
     * The flag is inverted to get the controls' visibility: global mode hides width, height and
     * shape because the whole image is sprayed.
     */
    final void setGlobalMode(boolean b) {
        b = !b;
        widthSpinner.setVisible(b);
        heightSpinner.setVisible(b);
        shapeControl.setVisible(b);
    }

    public final void run() {
        // Applies a pending brush change before the first pass.
        if (pending) {
            updateBrush();
        }

        try {
            while (true) {
                if (stopRequested) {
                    return;
                }

                // One byte per pixel of the active image; a 640 by 480 image gives 307200 entries.
                if (mask == null) {
                    PntOperable pnt = canvas.getActiveOperable();
                    mask = new byte[pnt.getImageWidth() * pnt.getImageHeight()];
                }
                // The toggle is read on every pass, so switching it in the middle of a stroke
                // changes what the next pass sprays.
                if (globalToggle.isSelected()) {
                    sprayEverywhere();
                } else {
                    spray(curX, curY);
                }
                canvas.repaint();

                // After onRelease clears sprayThread, or if a newer thread replaced it, this
                // thread leaves instead of spraying again.
                if (Thread.currentThread() != sprayThread) {
                    return;
                }

                // The 130 ms wait sets the spray speed; the identity check after waking stops a
                // thread that was released or replaced while it slept.
                Thread.sleep(130);
                if (Thread.currentThread() != sprayThread) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Thread was interrupted.
        }
    }

    // Sprays paint with a square, oval or diamond spray at (x0,y0) modulo any selection
    private void spray(int x0, int y0) {
        // With Ctrl down, lineLock may move the centre onto a straight line, and the point that
        // results is recorded for later passes.
        Point ptemp = new Point(x0, y0);
        byte flags = lineLock.constrainPoint(canvas.ctrlDown, ptemp);
        int xCentre = ptemp.x;
        int yCentre = ptemp.y;
        lineLock.setPoint(flags, xCentre, yCentre);

        PntOperable target = canvas.getActiveOperable();
        PrecalcedPnt pnt = canvas.paint;

        int width = target.getImageWidth();
        int height = target.getImageHeight();

        // Offsets from the centre to the top-left of the spray
        double xOffset = halfWidth, yOffset = halfHeight;
        PntOpAffArea area = target.getAffectedArea();
        boolean xEven = brushWidth % 2 == 0;
        boolean yEven = brushHeight % 2 == 0;
        int feathWidth = getFeatherWidth();
        // Feathering applies only when it is switched on and the feather width is positive.
        boolean useFeath =
                (isFeathered() && feathWidth > 0);
        // Opacity is (edge distance + 1) / (feather width + 1), so with width 20 a pixel on the
        // edge keeps 1/21 of its density, and pixels 20 or more inside keep all of it.
        double feathRange = (double)feathWidth + 1;

        // The shape is placed at the spray's top-left, rounded up, and is tested against absolute
        // image coordinates.
        var shape =
            getShapeAt((int)Math.ceil(xCentre - xOffset), (int)Math.ceil(yCentre - yOffset));
        // A local reference keeps this pass on one array even if onClick resets the field in the
        // meantime.
        byte[] mask = this.mask;
        // Row offset of the vertical middle, used by the early break below.
        int cutoffPoint = (int)Math.ceil(yOffset);
        int endX = brushWidth - 1;
        int endY = brushHeight - 1;
        double hitRate = 0;
        double densMin = 0, densRange;
        // The widgets are null after clearState, in which case hit rate and density fall back to
        // 0.
        if (hitRateCombo != null) {
            hitRate = hitRateCombo.getRate();
        }
        if (densityBar != null) {
            // The density ends, on the bar's 1 to 255 scale, are divided by 255; each hit then
            // draws a density between the low end and the high end.
            densMin = (densityBar.getLowValue() / 255);
        }
        if (densityBar != null) {
            densRange = (densityBar.getHighValue() / 255) - densMin;
        } else {
            densRange = 0;
        }

        if (!stopRequested && mask != null) {
            for (int startX = 0; startX <= endX; startX++) {
                for (int startY = 0; startY <= endY; startY++) {
                    // Each cell of the brushWidth by brushHeight grid is hit with probability
                    // hitRate.
                    if (Math.random() <= hitRate) {

                        // Paint according to probability
                        double x = xCentre - xOffset + startX;
                        double y = yCentre - yOffset + startY;
                        int x1, y1;
                        // Even sizes floor and odd sizes round so the spray covers exactly
                        // brushWidth by brushHeight pixels around the centre.
                        if (xEven) {
                            x1 = (int)Math.floor(x);
                        } else {
                            x1 = (int)Math.round(x);
                        }
                        if (yEven) {
                            y1 = (int)Math.floor(y);
                        } else {
                            y1 = (int)Math.round(y);
                        }
                        // Hits that land outside the image are dropped without touching the area.
                        if (x1 >= 0 && x1 < width && y1 >= 0 && y1 < height) {
                            if (shape.contains(x1, y1)) {
                                int index = y1 * width + x1;
                                float dens = (float)(densMin +
                                       (densRange * Math.random()));
                                if (useFeath) {
                                    float opacity =
                                            (float)((shape.edgeDistance((float)x1,
                                                                        (float)y1) + 1.0) /
                                                    feathRange);
                                    if (opacity > 1) {
                                        opacity = 1;
                                    }
                                    dens *= opacity;
                                }
                                // The stored opacity and this hit's density are combined by
                                // Cols.screen; the pixel is repainted at the combined opacity only
                                // when the rounded result exceeds what the mask holds, so the mask
                                // only grows during a stroke.
                                int opacVal = mask[index] & 255;
                                float newOpacity = Cols.screen(opacVal / 255f, dens);
                                int newOpacVal = Math.round(newOpacity * 255);
                                if (newOpacVal > opacVal) {
                                    mask[index] = (byte)newOpacVal;
                                    target.paintPixel(x1, y1, pnt, newOpacity);
                                }
                            } else if (startY > cutoffPoint) {
                                // Below the middle row, the first cell outside the shape ends this
                                // column early.
                                break;
                            }
                            // Reached for hit cells inside the image whether or not they lie in
                            // the shape, unless the column broke off above.
                            area.include(x1, y1);
                        }
                    }
                }
            }
        }
        // Marked changed after every pass, even one that painted nothing or was stopped.
        target.markChanged();
    }

    /**
     * Whole-image variant: every pixel, scanned from the bottom-right corner, is hit with
     * probability hitRate and gets a random density from the same range, with no shape or
     * feathering.
     */
    private void sprayEverywhere() {
        PntOperable pnt = canvas.getActiveOperable();
        PrecalcedPnt paint = canvas.paint;

        final int width = pnt.getImageWidth();
        final int height = pnt.getImageHeight();

        byte[] mask = this.mask;
        double densMin, densRange;
        double hitRate;

        if (hitRateCombo != null) {
            hitRate = hitRateCombo.getRate();
        } else {
            hitRate = 0;
        }
        if (densityBar != null) {
            densMin = (densityBar.getLowValue() / 255);
        } else {
            densMin = 0;
        }
        if (densityBar != null) {
            densRange = (densityBar.getHighValue() / 255) - densMin;
        } else {
            densRange = 0;
        }
        // The whole area is marked affected and changed once per pass, on the first hit; a pass
        // without hits marks nothing.
        boolean firstTime = true;
        if (!stopRequested && mask != null) {
            for (int startX = width - 1; startX >= 0; startX--) {
                for (int startY = height - 1; startY >= 0; startY--) {
                    if (Math.random() <= hitRate) {

                        // Paint according to probability
                        int index = startY * width + startX;
                        float density = (float)(densMin +
                                  (densRange * Math.random()));
                        int opacVal = mask[index] & 255;
                        float newOpacity = Cols.screen(opacVal / 255f, density);
                        int newOpacVal = Math.round(newOpacity * 255);
                        if (newOpacVal > opacVal) {
                            mask[index] = (byte)newOpacVal;
                            pnt.paintPixel(startX, startY, paint, newOpacity);
                        }
                        if (firstTime) {
                            pnt.affectWholeArea();
                            pnt.markChanged();
                            firstTime = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    final void onMove(PaintOpInfo info) {
        // In global mode the whole canvas is sprayed, so the brush outline has no position to
        // follow.
        if (!globalToggle.isSelected()) {
            super.onMove(info);
        }
    }

}
