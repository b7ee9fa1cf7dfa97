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
	boolean pasteImage(Image image);
	boolean pasteImage(Image image, char c);
	boolean replaceImage(Image image);
	/**
	 * The image as it was before the current operation: pixels are blended over it, and the
	 * history compares getImage with it.
	 */
	BufferedImage getMask();
	Graphics2D getImageGraphics();
	BufferedImage getImage();
	int getImageWidth();
	int getImageHeight();
	/**
	 * Pixels failing isInside are skipped by the pencil and by PntOpAffArea.include.
	 */
	boolean isInside(int x, int y);
	int matchPixel(int argb, int x, int y, boolean excludeEqualColors);
	void setPixelAlpha(int x, int y, float alpha);
	void paintPixelRgb(int x, int y, int argb);
	void paintPixel(int x, int y, PrecalcedPnt paint);
	void paintPixel(int x, int y, PrecalcedPnt paint, float alpha);
	/**
	 * Position of the operable's image on the canvas image.
	 */
	int getOverlayX();
	int getOverlayY();
	Rectangle getSelectionRect();
	boolean transformImage(AffineTransform affTransform, BufferedImage source, BufferedImage mask, boolean fillRGB);
	boolean transformSelection(AffineTransform affTransform, BufferedImage source, boolean fillRGB);
	boolean applyImage(BufferedImage image, boolean trim);
	BufferedImage createBlankImage(int width, int height);
	void applyGraphOverlay(GraphOvrl graphOvrl);
	void markChanged();
	void affectWholeArea();
	void resetArea();
	void applyAreaIfAny();
	boolean endOperation(boolean forceWholeImageApply, boolean areaChanged, boolean justChecking);
	void onOperationStart();
}
