package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Surface that tools paint onto; getAffectedArea tracks the changed box, found by comparing
 * getImage with getMask.
 */
interface PntOperable {
	PntOpAffArea getAffectedArea();
	void clearSelection();
	boolean pasteImage(Image image);
	boolean pasteImage(Image image, char c);
	boolean replaceImage(Image image);
	BufferedImage getMask();
	Graphics2D getGraphics();
	BufferedImage getImage();
	int getWidth();
	int getHeight();
	/**
	 * Pixels failing isInside are skipped by the pencil and by PntOpAffArea.include.
	 */
	boolean isInside(int x, int y);
	int blendPixel(int x, int y, int color, boolean overwrite);
	void setPixelAlpha(int x, int y, float alpha);
	void setPixel(int x, int y, int color);
	void paintPixel(int x, int y, PrecalcedPnt paint);
	void paintPixel(int x, int y, PrecalcedPnt paint, float alpha);
	int getX();
	int getY();
	Rectangle getBounds();
	boolean drawTransformed(AffineTransform affTransform, BufferedImage source, BufferedImage mask, boolean fillRGB);
	boolean drawTransformed(AffineTransform affTransform, BufferedImage source, boolean fillRGB);
	boolean drawImage(BufferedImage bufferedImage, boolean drawBackText);
	void setOverlay(GraphOvrl graphOvrl);
	void commit();
	void undo();
	void redo();
	BufferedImage getBackup();
	BufferedImage getPreview();
	boolean discard(boolean discardDrawing, boolean discardBackup, boolean discardPreview);
	BufferedImage newImage(int w, int h);
}
