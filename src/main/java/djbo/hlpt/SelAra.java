/*
 * Keeps the canvas's single selection overlay and lets paint operations edit the overlay's own
 * image before it is painted back into the canvas image or dropped. New overlays can be adopted
 * directly or combined with the current one using operators 'U', 'M' and 'I'. Every edit raises
 * editCount, either directly or through the change-flag setters. discardSelection, liftSelection
 * and finalizeSelection update the canvas buffer only when editCount is positive or a flag is set.
 * setOverlay and the combine methods swap overlays through replaceOverlay, which frees the old
 * overlay's graphics, refreshes the cached ARGB copy and updates the frame's selection actions and
 * canvas state. Several accessors dereference the overlay without checks, so callers test
 * hasSelection or hasOverlay first.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

final class SelAra extends PntOperableImpl {
   // The graphic overlay
   private ImGraphOvrl overlay = null;
   // Copy of the overlay image, rebuilt on demand
   private BufferedImage cachedImage;
   /**
    * Set by setImageData and setBusy and reset by clearSelection; this class only stores and
    * reports it.
    */
   private boolean busy;
   /**
    * Records which kinds of change happened since the last reset; every setter called with true
    * also bumps editCount.
    */
   private EndOfPaintOpChangeFlags changeFlags;
   /**
    * Edits since the selection was set or last committed; zeroed when replaceOverlay clears the
    * overlay and after finalizeSelection paints it down.
    */
   private long editCount;
   // The selection overlay made by pasteOverlay
   private ImGraphOvrl pastedOverlay;

   SelAra(HFrm frame, ImCanv canvas) {
      this.frame = frame;
      this.canvas = canvas;

      this.changeFlags = new EndOfPaintOpChangeFlags();
   }

   // Change flags; setting any flag counts as an edit
   private final class EndOfPaintOpChangeFlags {
      /**
       * Only B, C and E can be read one by one; A and D count only through hasAnyFlag.
       */
      private boolean flagA;
      private boolean flagB;
      private boolean flagC;
      private boolean flagD;
      private boolean flagE;

      final void setFlagA(boolean flagA) {
         if (flagA) {
            ++editCount;
         }

         this.flagA = flagA;
      }

      final void setFlagB(boolean flagB) {
         if (flagB) {
            ++editCount;
         }

         this.flagB = flagB;
      }

      final void setFlagC(boolean flagC) {
         if (flagC) {
            ++editCount;
         }

         this.flagC = flagC;
      }

      final void setFlagD(boolean flagD) {
         if (flagD) {
            ++editCount;
         }

         this.flagD = flagD;
      }

      final void setFlagE(boolean flagE) {
         if (flagE) {
            ++editCount;
         }

         this.flagE = flagE;
      }

      final boolean getFlagB() {
         return this.flagB;
      }

      final boolean getFlagC() {
         return this.flagC;
      }

      final boolean getFlagE() {
         return this.flagE;
      }

      final boolean hasAnyFlag() {
         return this.flagA || this.flagB || this.flagC || this.flagD || this.flagE;
      }

      /**
       * Leaves editCount untouched, so a selection can still count as edited after its flags are
       * cleared.
       */
      final void clearFlags() {
         this.flagA = false;
         this.flagB = false;
         this.flagC = false;
         this.flagE = false;
         this.flagD = false;
      }
   }

   final void setOverlay(ImGraphOvrl overlay) {
      replaceOverlay(overlay, true);
   }

   /**
    * An empty overlay is treated as null, so passing one clears the selection. The three booleans
    * capture the transition before the field is overwritten: added means none to some, cleared
    * means some to none, and removed means none before and none after, the only case that leaves
    * flag A false.
    */
   final void replaceOverlay(ImGraphOvrl newOverlay, boolean affectTools) {
      if ((newOverlay == null) || newOverlay.isEmpty()) {
         newOverlay = null;
      }

      boolean removed = (newOverlay == null) && (this.overlay == null);
      boolean added = (this.overlay == null) && (newOverlay != null);
      boolean cleared = (this.overlay != null) && (newOverlay == null);
      // Frees the outgoing overlay's graphics before the field is overwritten.
      if (this.overlay != null) {
         this.overlay.releaseGraphics();
      }

      this.overlay = newOverlay;
      // Setting flag A also bumps editCount, which the reset just below undoes when the overlay
      // was cleared: clearing with editCount 3 gives 4 here and then 0.
      this.changeFlags.setFlagA(!removed);
      // The copy is of the new overlay's image.
      refreshCachedImage();

      if (cleared) {
         this.editCount = 0L;
      }

      // With affectTools false the overlay is swapped without touching the frame's selection
      // actions or the canvas selection state.
      if (affectTools) {
         this.frame.updateSelectionActions(hasSelection());
         if (added) {
            this.canvas.setSelectionActive(true);
         } else if (cleared) {
            this.canvas.setSelectionActive(false);
         }
      }
   }

   /**
    * Without a current selection the new overlay is adopted as is. Otherwise both are combined
    * with operator 'U'; ignoreOld only swaps the argument order, passing the current overlay first
    * when true and the new one first when false.
    */
   final void unionOverlay(ImGraphOvrl newOverlay, boolean ignoreOld) {
      if (this.overlay == null) {
         setOverlay(newOverlay);
      } else {
         ImGraphOvrl layered1;
         ImGraphOvrl layered2;
         if (ignoreOld) {
            layered1 = newOverlay;
            layered2 = this.overlay;
         } else {
            layered1 = this.overlay;
            layered2 = newOverlay;
         }

         setOverlay(new ImGraphOvrl(layered2, layered1, 'U', this.frame.getSelectionSettings(), this.canvas));
      }

   }

   /**
    * Combines with operator 'M' only when the two bounding boxes overlap; with disjoint bounds the
    * new overlay is dropped and the selection stays as it was.
    */
   final void mergeOverlay(ImGraphOvrl newOverlay) {
      if (this.overlay == null) {
         setOverlay(newOverlay);
      } else {
         if (!this.overlay.getBounds().intersection(newOverlay.getBounds()).isEmpty()) {
            replaceOverlay(new ImGraphOvrl(this.overlay, newOverlay, 'M', this.frame.getSelectionSettings(), this.canvas), true);
         }

      }
   }

   /**
    * Disjoint bounding boxes leave an empty intersection, so the selection is cleared instead of
    * building an 'I' overlay; with no current selection the new overlay is adopted.
    */
   final void intersectOverlay(ImGraphOvrl newOverlay) {
      if (this.overlay == null) {
         setOverlay(newOverlay);
      } else {
         Rectangle intersect = this.overlay.getBounds().intersection(newOverlay.getBounds());
         if (intersect.isEmpty()) {
            setOverlay((ImGraphOvrl) null);
         } else {
            replaceOverlay(new ImGraphOvrl(this.overlay, newOverlay, 'I', this.frame.getSelectionSettings(), this.canvas), true);
         }

      }
   }

   final ImGraphOvrl getOverlay() {
      return this.overlay;
   }

   /**
    * Restores saved overlay state, creating and activating a new overlay when none exists and
    * otherwise loading it into the current one. It assigns the field directly, so unlike
    * replaceOverlay it neither updates the frame's actions nor sets a flag, and counts as one edit
    * instead.
    */
   final void setImageData(ImGraphOvrl.ImageGraphicOverlayData imageData, BufferedImage image, int imageWidth, int imageHeight, boolean busy) {
      if (this.overlay == null) {
         this.overlay = new ImGraphOvrl(imageData, image, imageWidth, imageHeight, this.canvas);
         this.overlay.setActive(true);
      } else {
         this.overlay.restoreState(imageData, image, imageWidth, imageHeight);
      }

      setBusy(busy);
      refreshCachedImage();
      ++this.editCount;
   }

   final boolean hasOverlay() {
      return this.overlay != null;
   }

   /**
    * Requires a selection; a null overlay throws NullPointerException here.
    */
   final Rectangle getOverlayBounds() {
      return this.overlay.getBounds();
   }

   /**
    * skipMask selects the overlay's rotated rendering of sourceImage; otherwise sourceImage is
    * cropped through the overlay region.
    */
   final BufferedImage renderOverlaid(BufferedImage sourceImage, boolean skipMask) {
      return skipMask ? this.overlay.renderRotated(sourceImage) : this.overlay.cropRegion(sourceImage, false, null);
   }

   /**
    * Raises flag D only when the overlay was already moved or marked changed, so on an otherwise
    * untouched selection an opacity change alone is not counted as an edit.
    */
   final void setOverlayOpacity(float value) {
      this.overlay.setOpacity(value);
      if (this.changeFlags.getFlagB() || this.changeFlags.getFlagE()) {
         this.changeFlags.setFlagD(true);
      }

   }

   /**
    * No overlay reads as fully opaque, which lets getBlendedPixel skip opacity scaling.
    */
   private float getOpacity() {
      return this.overlay != null ? this.overlay.getOpacity() : 1.0F;
   }

   /**
    * A zero offset is ignored, so nothing moves and flag B is not set.
    */
   final void moveOverlay(int dx, int dy) {
      if (dx != 0 || dy != 0) {
         this.overlay.translate(dx, dy);
         this.changeFlags.setFlagB(true);
      }

   }

   final boolean isBusy() {
      return this.busy;
   }

   final void setBusy(boolean busy) {
      this.busy = busy;
   }

   final boolean hasSelection() {
      return this.overlay != null;
   }

   /**
    * replaceOverlay sets flag A when a selection existed; the last call clears it again so a
    * cleared selection carries no pending flag. The cached copy is dropped here because
    * refreshCachedImage leaves it alone when there is no overlay.
    */
   final void clearSelection() {
      this.busy = false;
      resetPaintFlags();
      setOverlay((ImGraphOvrl) null);
      this.cachedImage = null;
      this.changeFlags.setFlagA(false);
   }

   final GraphOvrl getGraphOverlay() {
      return hasSelection() ? this.overlay : null;
   }

   final void paintSelection(Graphics2D graphics) {
      if (hasSelection()) {
         this.overlay.paint(null, graphics);
      }

   }

   final void paintSelectionScaled(Graphics2D graphics, float scaleFactor, Rectangle visibleRect, Rectangle canvasBounds, Rectangle viewportBounds) {
      if (hasSelection()) {
         this.overlay.paintScaled(graphics, scaleFactor, visibleRect, canvasBounds, viewportBounds);
      }

   }

   /**
    * Drops the selection without painting it. With edits pending the canvas buffer is also
    * updated; in both branches clearSelection runs exactly once.
    */
   final void discardSelection() {
      boolean handled = false;
      if (hasSelection() && (this.editCount > 0L || hasAnyPaintFlag()) && this.overlay != null) {
         clearSelection();
         handled = true;
         this.canvas.applyBuffer(false, true, false);
      }

      if (!handled) {
         clearSelection();
      }

   }

   /**
    * Paints an edited selection into the canvas image, clears it and returns true; an unedited or
    * absent selection is only cleared and false is returned.
    */
   final boolean liftSelection() {
      boolean result = false;
      boolean handled = false;
      if (hasSelection() && (this.editCount > 0L || hasAnyPaintFlag()) && this.overlay != null) {
         this.overlay.paint(this.canvas.getImage(), this.canvas.getImageGraphics());
         // Bounds are read before clearSelection, which nulls the overlay and would make
         // getOverlayBounds fail.
         this.canvas.getAffectedArea().includeRect(getOverlayBounds());
         clearSelection();
         handled = true;
         this.canvas.applyBuffer(false, false, false);
         result = true;
      }

      if (!handled) {
         clearSelection();
      }

      return result;
   }

   /**
    * Like liftSelection but keeps the selection, then zeroes editCount and the flags so it counts
    * as unedited until changed again.
    */
   final void finalizeSelection() {
      if (hasSelection() && (this.editCount > 0L || hasAnyPaintFlag()) && this.overlay != null) {
         this.overlay.paint(this.canvas.getImage(), this.canvas.getImageGraphics());
         this.canvas.getAffectedArea().includeRect(getOverlayBounds());
         this.canvas.applyBuffer(false, false, true);
         this.editCount = 0L;
         resetPaintFlags();
      }

   }

   /**
    * Sets two flags, so editCount rises by two.
    */
   final void markFlagsChanged() {
      this.changeFlags.setFlagE(true);
      this.changeFlags.setFlagA(true);
   }

   final boolean isMarkedChanged() {
      return this.changeFlags.getFlagE();
   }

   final boolean wasMoved() {
      return this.changeFlags.getFlagB();
   }

   final boolean wasImageReplaced() {
      return this.changeFlags.getFlagC();
   }

   final boolean hasAnyPaintFlag() {
      return this.changeFlags.hasAnyFlag();
   }

   final void resetPaintFlags() {
      this.changeFlags.clearFlags();
   }

   /**
    * A moved selection floats above the canvas, and so does a pasted one, which has no pixels of
    * its own under it.
    */
   final boolean isFloating() {
      return this.overlay != null && (this.overlay.hasShift() || this.overlay == this.pastedOverlay);
   }

   /**
    * Makes the pasted overlay the selection, floating above the canvas.
    */
   final void pasteOverlay(ImGraphOvrl pasted) {
      setOverlay(pasted);
      // Reads the field rather than the argument because setOverlay stores null for an empty
      // overlay. isFloating compares by identity, so any later replacement ends the pasted state.
      this.pastedOverlay = this.overlay;
   }

   public final int getOverlayMode() {
      return ImGraphOvrl.countOpaquePixels(this.overlay);
   }

   /**
    * Copies the overlay image as ARGB, passing the old copy to ImUtils for reuse; with no overlay
    * the previous copy is kept.
    */
   final void refreshCachedImage() {
      if (this.overlay != null) {
         this.cachedImage = ImUtils.copyIntoOrConvert(this.overlay.getImage(), this.cachedImage, BufferedImage.TYPE_INT_ARGB);
      }

   }

   /**
    * getImageWidth, getImageHeight and getSelectionRect go through here, so they also throw when
    * there is no selection.
    */
   public final BufferedImage getImage() {
      if (this.overlay != null) {
         return this.overlay.getImage();
      } else {
         throw new RuntimeException("Selected Area image not available");
      }
   }

   public final Graphics2D getImageGraphics() {
      return this.overlay != null ? this.overlay.getGraphics() : null;
   }

   public final int getImageWidth() {
      return getImage().getWidth();
   }

   public final int getImageHeight() {
      return getImage().getHeight();
   }

   /**
    * isInside asks whether the overlay is opaque at the point, while overlayContains uses its hit
    * test; both give false without a selection.
    */
   public final boolean isInside(int x, int y) {
      return this.overlay != null && this.overlay.isOpaqueAt(x, y);
   }

   public final boolean overlayContains(int x, int y) {
      return this.overlay != null && this.overlay.hitTest(x, y);
   }

   public final int getOverlayX() {
      return this.overlay.getPosX();
   }

   public final int getOverlayY() {
      return this.overlay.getPosY();
   }

   public final Rectangle getSelectionRect() {
      return new Rectangle(getOverlayX(), getOverlayY(), getImageWidth(), getImageHeight());
   }

   public final void markChanged() {
      this.changeFlags.setFlagA(true);
   }

   @Override
   public final void onOperationStart() {
      UIUtils.showMessageDialog(this.frame, "dont_show_sel_area_nochange", Lang.strings.selAreaNoChangeTitle, Lang.strings.selAreaNoChangeMessage, Lang.strings.selAreaNoChangeDetail, this.frame.selectAreaButton.getSelectedIcon());
   }

   @Override
   public final void onOperationEnd() {
      if (this.frame.floatTransparency.isEnabled()) {
         UIUtils.showMessageDialog(this.frame, "dont_show_sel_area_float_trans", Lang.strings.selAreaFloatTransTitle, Lang.strings.selAreaFloatTransMessage, Lang.strings.selAreaFloatTransDetail, null);
      }

   }

   /**
    * Replaces the selection pixels only when the image matches the overlay image's size exactly: a
    * BufferedImage is handed over whole, and any other Image is drawn in. With no selection or any
    * size mismatch it returns false and changes nothing.
    */
   public final boolean pasteImage(Image image) {
      if (this.overlay != null) {
         if (image.getWidth(null) == this.overlay.getImage().getWidth() && image.getHeight(null) == this.overlay.getImage().getHeight()) {
            if (image instanceof BufferedImage) {
               this.overlay.setImageKeepPosition((BufferedImage) image);
            } else {
               this.overlay.drawOverlayImage(image);
            }

            this.changeFlags.setFlagA(true);
            this.canvas.repaint();
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * The mode is not consulted; this behaves exactly like pasteImage(Image).
    */
   public final boolean pasteImage(Image image, char mode) {
      return pasteImage(image);
   }

   public final boolean replaceImage(Image image) {
      if (this.overlay != null) {
         if (image.getWidth(null) == this.overlay.getImage().getWidth() && image.getHeight(null) == this.overlay.getImage().getHeight()) {
            this.overlay.drawOverlayImage(image);
            this.changeFlags.setFlagA(true);
            this.canvas.repaint();
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * With no sourceImage the overlay transforms its own image using scratchImage; otherwise
    * sourceImage is transformed into scratchImage. Both paths set flags A and C and reset the
    * area, and the result is true even without a selection.
    */
   public final boolean transformImage(AffineTransform transform, BufferedImage sourceImage, BufferedImage scratchImage, boolean interpolate) {
      if (this.overlay != null) {
         if (sourceImage == null) {
            this.overlay.applyTransform(transform, scratchImage);
         } else {
            this.overlay.transformInto(transform, sourceImage, scratchImage);
         }

         this.changeFlags.setFlagA(true);
         this.changeFlags.setFlagC(true);
         this.canvas.repaint();
         resetArea();
      }

      return true;
   }

   public final boolean transformSelection(AffineTransform transform, BufferedImage sourceImage, boolean interpolate) {
      return transformImage(transform, null, sourceImage, interpolate);
   }

   public final boolean applyImage(BufferedImage image, boolean integerMode) {
      if (this.overlay != null) {
         this.overlay.setImageCopied(image, integerMode);
         this.changeFlags.setFlagA(true);
         this.changeFlags.setFlagC(true);
         this.canvas.repaint();
         resetArea();
      }

      return true;
   }

   /**
    * The one-element array lets the anonymous listener report back. The message is shown when
    * commitSelection has not set it by the time runAction returns, for example with no selection
    * or when every canvas pixel was cleared.
    */
   final void confirmWithDialog(final boolean keepSelection) {
      final boolean[] confirmed = new boolean[1];
      this.frame.runAction(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            SelAra.this.commitSelection(confirmed, keepSelection);
         }
      }, null);
      if (!confirmed[0]) {
         JOptionPane.showMessageDialog(this.frame, Lang.strings.selectionUnchangedMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
      }

   }

   /**
    * With keepSelection the overlay is first drawn onto the canvas. An ARGB copy of the canvas
    * then has the overlay's pixels cleared at its position, and that copy becomes the overlay
    * image. If every pixel was cleared, 10000 on a 100 by 100 canvas for example, nothing changes
    * and confirmed stays false.
    */
   private void commitSelection(boolean[] confirmed, boolean keepSelection) {
      if (this.overlay != null) {
         int overlayX = getOverlayX();
         int overlayY = getOverlayY();
         Rectangle overlayBounds = this.overlay.getBounds();
         Rectangle canvasBounds = new Rectangle(0, 0, this.canvas.getImageWidth(), this.canvas.getImageHeight());
         if (keepSelection) {
            this.overlay.drawAt(this.canvas.getImageGraphics());
            this.canvas.getAffectedArea().includeRect(overlayBounds);
         }

         BufferedImage canvasImage = this.canvas.getImage();
         BufferedImage workingImage = ImUtils.convertToType(canvasImage, BufferedImage.TYPE_INT_ARGB);
         int clearedPixels = ImUtils.clearOverlap(workingImage, this.overlay.getImage(), overlayX, overlayY);
         if (canvasBounds.width * canvasBounds.height != clearedPixels) {
            int offsetX = 0;
            int offsetY = 0;
            // An overlay smaller than the canvas in both directions keeps the full-size copy at
            // offset 0,0; otherwise the copy is trimmed and placed at the trimmed area's origin.
            if (overlayBounds.width < canvasBounds.width && overlayBounds.height < canvasBounds.height) {
            } else {
               ImUtils.TrimmedImageIncSection result = ImUtils.trim(workingImage);
               workingImage = result.image;
               offsetX = result.bounds.x;
               offsetY = result.bounds.y;
            }

            this.overlay.setImageAtPosition(workingImage, offsetX, offsetY);
            this.overlay.rebuildEdges();
            confirmed[0] = true;
            // The overlay image was replaced, so the cached copy is dropped and getMask rebuilds
            // it on demand.
            this.cachedImage = null;
            this.changeFlags.setFlagA(true);
            this.changeFlags.setFlagC(true);
            this.canvas.repaint();
            getAffectedArea().includeRect(getOverlayBounds());
            this.canvas.applyBuffer(false, true, false);
         }
      }
   }

   /**
    * Interactive overlays are skipped. The overlay is drawn into the selection image with the
    * selection position as offset, so canvas coordinates land on the matching selection pixels.
    */
   public final void applyGraphOverlay(GraphOvrl graphOverlay) {
      if (graphOverlay != null && !graphOverlay.isInteractive()) {
         graphOverlay.paintWithOffset(getImage(), getImageGraphics(), getOverlayX(), getOverlayY());
         this.changeFlags.setFlagA(true);
      }

   }

   /**
    * The copy is rebuilt when missing or when the selected image changed size.
    */
   public final BufferedImage getMask() {
      // With no overlay an existing copy is returned unchanged; with neither overlay nor copy the
      // result is null.
      if (this.cachedImage != null && (this.overlay == null || (this.cachedImage.getWidth() == this.overlay.getImage().getWidth() && this.cachedImage.getHeight() == this.overlay.getImage().getHeight()))) {
         return this.cachedImage;
      } else {
         refreshCachedImage();
         return this.cachedImage;
      }
   }

   /**
    * Converts a canvas point to overlay-local coordinates in place; requires a selection.
    */
   public final void offsetPoint(Point point) {
      point.x -= this.overlay.getPosX();
      point.y -= this.overlay.getPosY();
   }

   public final BufferedImage getSelectionImage() {
      if (!hasOverlay()) {
         return null;
      } else {
         return renderOverlaid(this.canvas.getImage(), false);
      }
   }

   /**
    * Takes the selection's pixels cropped from the canvas, then clears the selection and ends the
    * operation. With no selection it returns null and does nothing else.
    */
   public final BufferedImage extractSelection() {
      BufferedImage selectionImage = getSelectionImage();
      if (selectionImage != null) {
         clearSelection();
         endOperation(false, true, false);
         this.canvas.repaint();
      }

      return selectionImage;
   }

   /**
    * Colour shown at a canvas point: 0 outside the canvas, the canvas pixel outside the overlay,
    * and otherwise the overlay pixel, composited over the canvas when it is not fully opaque.
    */
   final int getBlendedPixel(int x, int y) {
      if (x >= 0 && y >= 0 && x < this.canvas.getImageWidth() && y < this.canvas.getImageHeight()) {
         if (!overlayContains(x, y)) {
            return this.canvas.getImage().getRGB(x, y);
         } else {
            int pixel = getImage().getRGB(x - this.overlay.getPosX(), y - this.overlay.getPosY());
            int sourceAlpha = pixel >> 24 & 255;
            float opacity = getOpacity();
            if (sourceAlpha < 255 || opacity < 1.0F) {
               if (opacity < 1.0F) {
                  // Scales alpha by the opacity and keeps the RGB bits: alpha 200 at opacity 0.5
                  // becomes round(100.0) = 100.
                  int adjustedAlpha = Math.round((float) sourceAlpha * opacity);
                  pixel = pixel & 16777215 | adjustedAlpha << 24;
               }

               int canvasPixel = this.canvas.getImage().getRGB(x, y);
               pixel = Cols.compositeOver(canvasPixel, pixel);
            }

            return pixel;
         }
      } else {
         return 0;
      }
   }
}
