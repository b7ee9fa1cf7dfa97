package djbo.hlpt;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Transferable that offers one Image, only as imageFlavor. The static helpers also keep a side
 * file so an in-program paste can get back the full translucent image, and do the cut, copy and
 * paste of the selected area.
 */
final class ImSel implements Transferable {

  private Image image;


  static void copyToClipboard(BufferedImage image, HFrm frame) {

    if (image != null) {

      // Write the image to a file for use on copy/paste within the program
      // ------------------------------------------------------------------
      DataOutputStream out = null;

      // Stored so a later paste can check that transparent pixels were painted with this colour on
      // the system clipboard.
      Color bgCol = (Color) frame.backgroundPaint.paint;

      File file;
      if ((file = HFrm.getTempFile("hp.cb", false)) != null) {
        try {
          out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 2048));

          // File layout is width, height, background ARGB, then the encoded image. readSecretImage
          // reads the fields in this same order.
          out.writeInt(image.getWidth());
          out.writeInt(image.getHeight());
          out.writeInt(bgCol.getRGB());

          HFastEncDec.writeImage(image, out);
          out.flush();

        }
        catch (IOException e) {
          // A failed write is only logged. The system clipboard copy below still goes ahead.
          if (HFrm.loggingEnabled) ErrorLogger.log("Secret clipboard write", e);
        }
        finally {
          if (out != null) try { out.close(); } catch (Exception e) {}
        }
      }


      // Copy to the system clipboard
      // ----------------------------
      image = ImUtils.copyWithPaint(image, 2, frame.backgroundPaint.paint);


      // Add the image to the system clipboard
      // -------------------------------------
      ImSel imgSel = new ImSel(image);

      // The clipboard receives the painted copy, not the original image. The null owner means no
      // lostOwnership callback.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }
  }


  /**
   * Returns the side-file image only if its size matches systemImg and every pixel check passes.
   * Otherwise it returns systemImg and deletes the side file.
   */
  static BufferedImage readSecretImage(BufferedImage systemImg, HFrm frame) {

    BufferedImage img = null;

    int w = systemImg.getWidth();
    int h = systemImg.getHeight();
    // Replaced by the stored colour whenever the stored size matches.
    int prevBgRgb = frame.backgroundPaint.argb; // could be different now

    // Secret clipboard
    File file;
    boolean fileExists = false;
    if ((file = HFrm.getTempFile("hp.cb", false)) != null) {
      if (fileExists = file.exists()) {

        DataInputStream in = null;
        try {
          in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 2048));

          int width = in.readInt();
          int height = in.readInt();

          // A size mismatch leaves img null, so the system image is used.
          if (w == width && h == height) {

            prevBgRgb = in.readInt(); // could be now be different

            img = HFastEncDec.readImage(in); // could be null
          }
        }
        catch (IOException e) {
          if (HFrm.loggingEnabled) ErrorLogger.log("Secret clipboard read", e);
        }
        finally {
          if (in != null) try { in.close(); } catch (Exception e) {}
        }
      }
    }

    // Only a translucent image is checked. A null or opaque result falls back to systemImg.
    boolean verified = (img != null && img.getTransparency() == Transparency.TRANSLUCENT);

    if (verified) {

      // Verify:
      // * Pixels that are transparent in the paste are the prev bg colour in the system clip.
      // * Pixels that are non-transparent in the paste are the same as those in the system clip.
      // * Ignore pixels that are semi-transparent in the paste.
      next_pix:
      for (int i = w - 1; i >= 0; i--) {
        for (int j = h - 1; j >= 0; j--) {

          int pixL = img.getRGB(i, j);
          int pixS = systemImg.getRGB(i, j);

          // Only a pixel whose ARGB is exactly 0 counts. A pixel with alpha 0 but non-zero RGB
          // matches neither branch and is skipped.
          if (pixL == 0x00000000) { // transparent
            if (pixS != prevBgRgb) {
              verified = false; // at least one failure to verify
              break next_pix;
            }
          }
          else if ((pixL & 0xFF000000) == 0xFF000000) { // fully non-transparent
            if (pixS != pixL)  {
              verified = false; // at least one failure to verify
              break next_pix;
            }
          }
        }
      }
    }

    BufferedImage resultImage;
    if (verified) {
      resultImage = img;
    }
    else {
      resultImage = systemImg;
      // This also runs after a read failure, so a stale file is not offered again.
      if (fileExists) file.delete();
    }

    return resultImage;
  }


  /**
   * Copies the selected area, or the whole image when nothing is selected, to the clipboard.
   */
  static void copy(HFrm frame) {
    ImCanv canvas = frame.canvas;
    BufferedImage image;
    try {
      image = frame.activeTool == null ? null : frame.activeTool.getSelectedImage();
    } catch (AbortActionException e) {
      return;
    }
    if (image == null) {
      image = canvas.selection.hasSelection() ? canvas.selection.getSelectionImage() : canvas.getImage();
    }
    copyToClipboard(image, frame);
  }


  /**
   * Copies the selected area to the clipboard and takes it out of the image: where it still lies
   * over its own pixels, they are cleared to the background paint as far as the area is opaque.
   * Does nothing without a selection.
   */
  static void cut(HFrm frame) {
    ImCanv canvas = frame.canvas;
    SelAra selection = canvas.selection;
    // The active tool cuts what it holds itself (a moved area, a text) and clears it through its own state.
    BufferedImage toolImage;
    try {
      toolImage = frame.activeTool == null ? null : frame.activeTool.getSourceImage();
    } catch (AbortActionException e) {
      return;
    }
    if (toolImage != null) {
      copyToClipboard(toolImage, frame);
      return;
    }
    if (!selection.hasSelection()) return;
    copyToClipboard(selection.getSelectionImage(), frame);
    if (!selection.isFloating()) {
      ClrImGraphOvrl clear = new ClrImGraphOvrl(selection.getOverlay(), null, selection.getOverlay().getOpacity(), frame.backgroundPaint, canvas);
      clear.paint(canvas.getImage(), canvas.getImageGraphics());
    }
    selection.clearSelection();
    canvas.refreshCachedImage();
    canvas.applyBuffer(false, true, false);
  }


  /**
   * The image on the system clipboard as a TYPE_INT_ARGB image, or null when it holds none.
   */
  static BufferedImage getClipboardImage(HFrm frame) {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    try {
      if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
        Image image = (Image) clipboard.getData(DataFlavor.imageFlavor);
        if (image != null) {
          ImgAndGraph prepared = frame.canvas.prepareImage(image, false, false, 'n');
          prepared.graphics.dispose();
          return prepared.image;
        }
      }
    }
    catch (Exception e) {
      if (HFrm.loggingEnabled) ErrorLogger.log("Clipboard read", e);
    }
    return null;
  }


  /**
   * Pastes the clipboard: an image becomes a floating selection, text goes to the active tool.
   */
  static void paste(HFrm frame) {
    BufferedImage image = getClipboardImage(frame);
    if (image != null) {
      pasteImage(frame, readSecretImage(image, frame));
      return;
    }
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    String text = null;
    try {
      if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
        text = (String) clipboard.getData(DataFlavor.stringFlavor);
      }
    }
    catch (Exception e) {
      if (HFrm.loggingEnabled) ErrorLogger.log("Clipboard read", e);
    }
    if (text != null && frame.activeTool != null) {
      frame.activeTool.onText(text, frame.canvas.paint.paint, frame.getViewRect().getBounds().getLocation());
    }
    else {
      JOptionPane.showMessageDialog(frame, Lang.strings.clipboardEmptyMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
    }
  }


  /**
   * Makes the image a floating selection at the top left of the visible part of the canvas; a
   * selection there before is first put onto the image. The selection can then be moved, and is
   * put onto the image when it is lifted.
   */
  static void pasteImage(HFrm frame, BufferedImage image) {
    ImCanv canvas = frame.canvas;
    SelAra selection = canvas.selection;
    selection.liftSelection();
    Point origin = frame.getViewRect().getBounds().getLocation();
    ImGraphOvrl overlay = new ImGraphOvrl(image, origin.x, origin.y, frame.getSelectionSettings(), canvas);
    selection.pasteOverlay(overlay);
    canvas.applyBuffer(false, true, false);
    if (frame.activeTool != null) frame.activeTool.refreshSelection();
  }

  private ImSel(Image image) {
    this.image = image;
  }


  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!flavor.equals(DataFlavor.imageFlavor)) throw new UnsupportedFlavorException(flavor);
    return image;
  }


  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(DataFlavor.imageFlavor);
  }


  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { DataFlavor.imageFlavor };
  }
}
