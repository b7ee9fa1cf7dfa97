package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The canvas: the panel shown in the frame's scroll pane, holding the image being edited at the
 * current zoom scale, and the PntOperable for the whole image. The selected area, when there is
 * one, is painted over the image and is the operable the tools work on instead.
 */
final class ImCanv extends PntOperableImpl implements MouseListener, MouseMotionListener {

    // The image being edited, always TYPE_INT_ARGB
    private BufferedImage image;
    private Graphics2D imageGraphics;
    // Copy of the image as it was before the current operation
    private BufferedImage backup;
    // Copy of the image that the overlays of the active tool are shown drawn onto
    private BufferedImage preview;
    private Graphics2D previewGraphics;

    // Zoom scale: 1 shows one screen pixel per image pixel
    private float scale = 1f;

    // The selected area, painted over the image
    final SelAra selection;
    // Undo and redo history of the image and the selected area
    final URManager history;
    // The current paint of the tools
    PrecalcedPnt paint = PrecalcedPnt.create(Color.BLACK, null);
    // Refreshes the canvas while an overlay animates
    final Animator animator;
    // Overlays that may animate, held weakly
    private final List animatables = new CopyOnWriteArrayList();

    // Set while the Ctrl key is held down
    boolean ctrlDown;
    // The paint operation of the last mouse event, and of the current press and drag
    PaintOpInfo lastOpInfo;
    PaintOpInfo opInfo;

    private boolean mousePressed;

    ImCanv(HFrm frame) {
        this.frame = frame;
        this.canvas = this;
        selection = new SelAra(frame, this);
        history = new URManager(frame, this);
        lastOpInfo = new PaintOpInfo(this, selection);
        lastOpInfo.coord = PixelCoord.empty();
        opInfo = lastOpInfo;
        setImage(ImUtils.createFilled(400, 300, BufferedImage.TYPE_INT_ARGB, Color.white));
        setOpaque(true);
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        animator = new Animator(true, this);
    }

    // ---- image ----

    /**
     * Shows a new image: it is converted to TYPE_INT_ARGB, the selection and the history are
     * cleared, and the history starts with this image.
     */
    final void setImage(BufferedImage newImage) {
        selection.clearSelection();
        replaceMainImage(newImage.getType() == BufferedImage.TYPE_INT_ARGB ? newImage : ImUtils.convertToType(newImage, BufferedImage.TYPE_INT_ARGB));
        history.clear();
        history.commit();
        repaint();
    }

    /**
     * Sets the image without touching the selection or the history; the backup becomes a copy of it.
     */
    final void replaceMainImage(BufferedImage newImage) {
        boolean sizeChanged = image == null || image.getWidth() != newImage.getWidth() || image.getHeight() != newImage.getHeight();
        if (imageGraphics != null) {
            imageGraphics.dispose();
        }
        image = newImage;
        imageGraphics = image.createGraphics();
        setUpGraphics(imageGraphics);
        refreshCachedImage();
        resetArea();
        if (sizeChanged) {
            updateSize();
        }
    }

    /**
     * Turns an image that comes in (opened, pasted or imported) into a TYPE_INT_ARGB image with a
     * graphics on it: copy makes a new image even when it already is one, setUp sets the graphics
     * up like the canvas graphics, and background 'b' paints the background paint behind the
     * transparent parts ('n' leaves them).
     */
    final ImgAndGraph prepareImage(Image source, boolean copy, boolean setUp, char background) {
        BufferedImage prepared;
        if (!copy && source instanceof BufferedImage && ((BufferedImage) source).getType() == BufferedImage.TYPE_INT_ARGB) {
            prepared = (BufferedImage) source;
        } else {
            prepared = ImUtils.convertToType(source, BufferedImage.TYPE_INT_ARGB);
        }
        if (background == 'b') {
            prepared = ImUtils.fillBehind(prepared, frame.backgroundPaint.paint);
        }
        Graphics2D g = prepared.createGraphics();
        if (setUp) {
            setUpGraphics(g);
        }
        return new ImgAndGraph(prepared, g);
    }

    public final BufferedImage getImage() {
        return image;
    }

    public final BufferedImage getMask() {
        return backup;
    }

    final void refreshCachedImage() {
        backup = ImUtils.duplicate(image);
    }

    public final Graphics2D getImageGraphics() {
        return imageGraphics;
    }

    public final int getImageWidth() {
        return image.getWidth();
    }

    public final int getImageHeight() {
        return image.getHeight();
    }

    /**
     * Sets the rendering hints every drawing on the image is done with.
     */
    final void setUpGraphics(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    // ---- zoom ----

    final float getScale() {
        return scale;
    }

    /**
     * Zooms to the given scale, keeping the centre of the view on the same image point.
     */
    final void setScale(float newScale) {
        if (newScale <= 0f || newScale == scale) {
            return;
        }
        float lastScale = scale;
        scale = newScale;
        updateSize();
        if (frame.scrollPane != null) {
            frame.scrollPane.scrollToPoint(lastScale, scale, image.getWidth(), image.getHeight());
        }
        repaint();
    }

    private void updateSize() {
        setPreferredSize(new Dimension(Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale)));
        revalidate();
        if (frame.scrollPane != null) {
            frame.scrollPane.revalidate();
            frame.scrollPane.repaint();
        }
    }

    // ---- operables ----

    /**
     * The operable the tools work on: the selected area when there is one, else the canvas.
     */
    final PntOperable getActiveOperable() {
        return selection.hasSelection() ? (PntOperable) selection : this;
    }

    final URManager getHistory() {
        return history;
    }

    /**
     * Called by the selection when it appears or goes; the active tool follows it (the area tools
     * switch to moving the selection).
     */
    final void setSelectionActive(boolean active) {
        Tl tool = frame.activeTool;
        if (tool != null) {
            tool.setEnabled(active);
        }
        repaint();
    }

    /**
     * Sets the current paint to the colour.
     */
    final void setColour(Color colour, boolean repaintCanvas) {
        paint = PrecalcedPnt.create(colour, null);
        frame.colourButton.repaint();
        if (frame.colourChooser != null) {
            frame.colourChooser.setSelectedColor(colour, true);
        }
        if (repaintCanvas) {
            repaint();
        }
    }

    public final boolean isInside(int x, int y) {
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
    }

    public final int getOverlayX() {
        return 0;
    }

    public final int getOverlayY() {
        return 0;
    }

    public final Rectangle getSelectionRect() {
        return new Rectangle(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * The whole image is the canvas's area, so only an image of the same size is taken.
     */
    public final boolean pasteImage(Image newImage) {
        if (newImage.getWidth(null) != image.getWidth() || newImage.getHeight(null) != image.getHeight()) {
            return false;
        }
        Graphics2D g = image.createGraphics();
        g.setComposite(java.awt.AlphaComposite.Src);
        g.drawImage(newImage, 0, 0, null);
        g.dispose();
        repaint();
        return true;
    }

    public final boolean pasteImage(Image newImage, char mode) {
        return pasteImage(newImage);
    }

    public final boolean replaceImage(Image newImage) {
        return pasteImage(newImage);
    }

    /**
     * Draws source, transformed, as the new image; the image takes the size of target when given.
     */
    public final boolean transformImage(AffineTransform transform, BufferedImage source, BufferedImage target, boolean interpolate) {
        BufferedImage src = source != null ? source : ImUtils.duplicate(image);
        BufferedImage dst = target;
        if (dst == null) {
            // Without a target the result takes the transformed image's size, as AffineTransformOp's does
            Rectangle r = transform.createTransformedShape(new Rectangle(0, 0, src.getWidth(), src.getHeight())).getBounds();
            dst = ImUtils.createArgb(Math.max(1, r.x + r.width), Math.max(1, r.y + r.height));
        }
        Graphics2D g = dst.createGraphics();
        setUpGraphics(g);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolate ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setComposite(java.awt.AlphaComposite.Src);
        g.drawImage(src, transform, null);
        g.dispose();
        replaceMainImage(dst);
        repaint();
        return true;
    }

    public final boolean transformSelection(AffineTransform transform, BufferedImage target, boolean interpolate) {
        return transformImage(transform, null, target, interpolate);
    }

    /**
     * Takes the image as the new canvas image. Unlike a selected area, the canvas image is kept
     * whole, so trim does not apply to it.
     */
    public final boolean applyImage(BufferedImage newImage, boolean trim) {
        replaceMainImage(ImUtils.convertToType(newImage, BufferedImage.TYPE_INT_ARGB));
        repaint();
        return true;
    }

    public final void applyGraphOverlay(GraphOvrl graphOverlay) {
        if (graphOverlay != null && !graphOverlay.isInteractive()) {
            graphOverlay.paint(image, imageGraphics);
            repaint();
        }
    }

    /**
     * The canvas needs no mark: the history finds its changes by comparing it with its last state.
     */
    public final void markChanged() {
        repaint();
    }

    public final void onOperationStart() {
    }

    public final void onOperationEnd() {
        repaint();
    }

    // ---- history ----

    /**
     * Brings the history up to date: when the image or the selected area changed since the last
     * recorded step, a step is recorded. wholeImage takes the whole image as changed, without
     * searching the changed part; repaint repaints the canvas; justChecking records nothing and
     * only tells whether something changed, which is then recorded with the next step.
     *
     * @return true if something changed.
     */
    final boolean applyBuffer(boolean wholeImage, boolean repaint, boolean justChecking) {
        boolean changed = justChecking ? history.hasChanges() : history.commit(wholeImage);
        // a change left for the next step marks the picture now; a recorded step marks it itself
        if (changed && justChecking) frame.setModified(true);
        if (repaint) {
            repaint();
        }
        return changed;
    }

    /**
     * Asks what to do with an image of the given size that is larger than the canvas image, when it
     * is the selected area that is to be enlarged: crop it to the canvas size, scale it down to fit,
     * or keep it as it is.
     */
    final CropOrScaleDownInfo getCropOrScaleDownInfo(int width, int height, boolean ask) {
        int maxWidth = image.getWidth();
        int maxHeight = image.getHeight();
        if (!ask || !selection.hasSelection() || (width <= maxWidth && height <= maxHeight)) {
            return new CropOrScaleDownInfo(false, false, false, false, new Dimension(width, height));
        }
        Object[] options = { Lang.strings.cropOption, Lang.strings.scaleDownOption, Lang.strings.keepSizeOption, Lang.strings.cancel };
        int answer = JOptionPane.showOptionDialog(frame, Lang.format(Lang.strings.cropOrScaleDownQuestion, width, height, maxWidth, maxHeight), "HeliosPaint",
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (answer == 0) {
            return new CropOrScaleDownInfo(false, true, false, false, new Dimension(Math.min(width, maxWidth), Math.min(height, maxHeight)));
        }
        if (answer == 1) {
            float ratio = Math.min(maxWidth / (float) width, maxHeight / (float) height);
            return new CropOrScaleDownInfo(false, false, true, true,
                    new Dimension(Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio))));
        }
        if (answer == 2) {
            return new CropOrScaleDownInfo(false, false, false, false, new Dimension(width, height));
        }
        return new CropOrScaleDownInfo(true, false, false, false, new Dimension(width, height));
    }

    // ---- animation ----

    /**
     * Weak references to the overlays that may animate.
     */
    final List getAnimatables() {
        return animatables;
    }

    final void addAnimatable(Animatable animatable) {
        for (Iterator itr = animatables.iterator(); itr.hasNext();) {
            if (((WeakReference) itr.next()).get() == animatable) {
                return;
            }
        }
        animatables.add(new WeakReference(animatable));
        animator.wakeUp();
    }

    final void removeAnimatable(Animatable animatable) {
        for (Iterator itr = animatables.iterator(); itr.hasNext();) {
            WeakReference ref = (WeakReference) itr.next();
            Object a = ref.get();
            if (a == null || a == animatable) {
                animatables.remove(ref);
            }
        }
    }

    /**
     * Called by the Animator: advances the animating overlays and repaints.
     */
    final void refreshAnimation() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Iterator itr = animatables.iterator(); itr.hasNext();) {
                    WeakReference ref = (WeakReference) itr.next();
                    Animatable a = (Animatable) ref.get();
                    if (a == null) {
                        animatables.remove(ref);
                    } else if (a.isAnimating()) {
                        a.advanceAnimation();
                    }
                }
                repaint();
            }
        });
    }

    // ---- painting ----

    /**
     * The overlays of the active tool, or null.
     */
    final List getOverlays() {
        Tl tool = frame.activeTool;
        return tool != null ? tool.pendingItems : null;
    }

    /**
     * Paints what lies over the image in unscaled image coordinates: the selected area.
     */
    final void paintDecorations(Graphics2D g) {
        selection.paintSelection(g);
    }

    @Override
    protected void paintComponent(Graphics gr) {
        Graphics2D g = (Graphics2D) gr.create();
        g.setColor(getBackground());
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        g.fill(clip);
        int w = Math.round(image.getWidth() * scale);
        int h = Math.round(image.getHeight() * scale);
        Object[] overlays = getOverlays() != null ? getOverlays().toArray() : new Object[0];
        Rectangle imageArea = clip.intersection(new Rectangle(0, 0, w, h));
        if (!imageArea.isEmpty()) {
            // checkerboard under the transparent pixels
            g.setPaint(PFactory.transparencyPattern());
            g.fill(imageArea);
            // The overlays that draw onto the image are shown drawn onto a copy of it.
            BufferedImage shown = image;
            for (int i = 0; i < overlays.length; i++) {
                GraphOvrl ovrl = (GraphOvrl) overlays[i];
                if (ovrl != null && !ovrl.isInteractive() && ovrl.isVisible()) {
                    if (shown == image) {
                        shown = preview = ImUtils.copyInto(image, preview);
                        previewGraphics = preview.createGraphics();
                        setUpGraphics(previewGraphics);
                    }
                    ovrl.paint(preview, previewGraphics);
                }
            }
            if (previewGraphics != null) {
                previewGraphics.dispose();
                previewGraphics = null;
            }
            Graphics2D ig = (Graphics2D) g.create();
            ig.clip(new Rectangle(0, 0, w, h));
            ig.scale(scale, scale);
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            ig.drawImage(shown, 0, 0, null);
            paintDecorations(ig);
            ig.dispose();
        }
        // drawn at screen scale: the selection edges, the overlays the user works with, markers
        Rectangle visible = getVisibleRect();
        Rectangle imageRect = new Rectangle(0, 0, (int) Math.ceil(image.getWidth() * scale) + 1, (int) Math.ceil(image.getHeight() * scale) + 1);
        Rectangle visibleImageRect = new Rectangle((int) Math.floor(visible.x / scale), (int) Math.floor(visible.y / scale),
                (int) Math.ceil(visible.width / scale) + 1, (int) Math.ceil(visible.height / scale) + 1);
        selection.paintSelectionScaled(g, scale, visible, imageRect, visibleImageRect);
        for (int i = 0; i < overlays.length; i++) {
            GraphOvrl ovrl = (GraphOvrl) overlays[i];
            if (ovrl != null && ovrl.isInteractive() && ovrl.isVisible()) {
                ovrl.paint(null, g);
            }
        }
        for (int i = 0; i < overlays.length; i++) {
            GraphOvrl ovrl = (GraphOvrl) overlays[i];
            if (ovrl != null) {
                ovrl.paintScaled(g, scale, visible, imageRect, visibleImageRect);
            }
        }
        g.dispose();
    }

    // ---- mouse ----

    /**
     * Turns the mouse position into image pixel coordinates and makes it the current paint
     * operation.
     */
    private PaintOpInfo toOpInfo(MouseEvent e) {
        PaintOpInfo info = new PaintOpInfo(this, selection);
        info.coord = new PixelCoord(e.getX(), e.getY(), scale);
        frame.showPixelPosition(info.coord.pixelX, info.coord.pixelY);
        lastOpInfo = info;
        return info;
    }

    public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        ctrlDown = e.isControlDown();
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        mousePressed = true;
        opInfo = toOpInfo(e);
        Tl tool = frame.activeTool;
        if (tool != null) {
            tool.onStart(opInfo);
            tool.onDrag(opInfo, ctrlDown);
        }
    }

    public void mouseDragged(MouseEvent e) {
        ctrlDown = e.isControlDown();
        PaintOpInfo info = toOpInfo(e);
        Tl tool = frame.activeTool;
        if (tool == null) {
            return;
        }
        if (mousePressed) {
            opInfo = info;
            tool.onDrag(info, ctrlDown);
        } else {
            tool.onMove(info);
        }
        setCursor(tool.getCursor(info.coord));
    }

    public void mouseReleased(MouseEvent e) {
        ctrlDown = e.isControlDown();
        if (!mousePressed) {
            return;
        }
        mousePressed = false;
        PaintOpInfo info = toOpInfo(e);
        opInfo = info;
        Tl tool = frame.activeTool;
        if (tool != null) {
            tool.onRelease(info);
        }
    }

    public void mouseMoved(MouseEvent e) {
        ctrlDown = e.isControlDown();
        PaintOpInfo info = toOpInfo(e);
        Tl tool = frame.activeTool;
        if (tool != null) {
            tool.onMove(info);
            setCursor(tool.getCursor(info.coord));
        }
    }

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {
        PaintOpInfo info = toOpInfo(e);
        Tl tool = frame.activeTool;
        if (tool != null) {
            tool.onEnter(info);
            setCursor(tool.getCursor(info.coord));
        }
    }

    public void mouseExited(MouseEvent e) {
        PaintOpInfo info = toOpInfo(e);
        Tl tool = frame.activeTool;
        if (tool != null) {
            tool.onExit(info);
        }
        setCursor(HFrm.defaultCursor);
    }
}
