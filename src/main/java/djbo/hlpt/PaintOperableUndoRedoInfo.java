package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

// base of the undo/redo info of a paint operable: the section of
// its image that the history item keeps, and where it lies
abstract class PaintOperableUndoRedoInfo
{
	// VARIABLES
	
	// the history this info belongs to
	final URManager manager;
	
	// the kept image and its location; null until an image is set
	ImageSection section;
	
	
	// CONSTRUCTORS
	
	PaintOperableUndoRedoInfo(URManager manager)
	{
		this.manager = manager;
	}
	
	
	// BUSINESS METHODS
	
	// keeps the image, located at x, y
	final void setImage(BufferedImage image, int x, int y)
	{
		section = new ImageSection(image, x, y);
	}
	
	final Rectangle getBounds()
	{
		// Needs an image set: section is null before setImage and after dispose.
		return section.getBounds();
	}
	
	final int getX()
	{
		return section.x;
	}
	
	final int getY()
	{
		return section.y;
	}
	
	// returns a section spanning both the given section (may be null)
	// and the image at x, y, with the image drawn over the section
	final ImageSection mergeSection(ImageSection oldSection, BufferedImage image, int x, int y)
	{
		if (oldSection == null)
		{
			return new ImageSection(image, x, y);
		}
		// The merged section spans both rectangles: an old section at (0, 0) sized 10 x 10 and an
		// image at (5, 5) sized 10 x 10 give bounds (0, 0) sized 15 x 15.
		Rectangle bounds = oldSection.getBounds().union(new Rectangle(x, y, image.getWidth(), image.getHeight()));
		BufferedImage merged = ImUtils.createArgb(bounds.width, bounds.height);
		java.awt.Graphics2D g = merged.createGraphics();
		// With Src, the image's pixels replace the section's where they overlap, transparent ones
		// too, instead of blending over them.
		g.setComposite(java.awt.AlphaComposite.Src);
		g.drawImage(oldSection.getImage(), oldSection.x - bounds.x, oldSection.y - bounds.y, null);
		g.drawImage(image, x - bounds.x, y - bounds.y, null);
		g.dispose();
		return new ImageSection(merged, bounds.x, bounds.y);
	}
	
	// drops the kept image
	final void dispose()
	{
		// The subclass releases its own data before the section is dropped.
		release();
		section = null;
	}
	
	// releases what the subclass holds beyond the section
	abstract void release();
}
