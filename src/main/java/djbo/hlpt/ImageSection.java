package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

// an image and the location of its top left corner
final class ImageSection
{
	private final BufferedImage image;
	final int x;
	final int y;
	
	ImageSection(BufferedImage image, int x, int y)
	{
		this.image = image;
		this.x = x;
		this.y = y;
	}
	
	final BufferedImage getImage()
	{
		return image;
	}
	
	final Rectangle getBounds()
	{
		// A new Rectangle on each call, sized from the image at that moment.
		return new Rectangle(x, y, image.getWidth(), image.getHeight());
	}
}
