package djbo.hlpt;

import java.awt.image.BufferedImage;

// stores undo/redo info for an action that is 'on' the main 
// canvas, i.e. where it was operated on the area laid out for the canvas 'surface'
class MainCanvasUndoRedoInfo extends PaintOperableUndoRedoInfo
{
	// VARIABLES
	
	// whether the image is the whole canvas image rather than a part of it
	boolean isWholeImage;
	
	// CONSTRUCTORS
	
	MainCanvasUndoRedoInfo(BufferedImage wholeImage, int x, int y, boolean whole, URManager mgr)
	{
		super(mgr);
		
		if (wholeImage != null) 
		{
			setImage(wholeImage, x, y);
			// The flag is only set when an image is given; with a null image nothing is recorded.
			isWholeImage = whole;
		}
	}

	
	
	// BUSINESS METHODS
	
	final BufferedImage getImage()
	{
		// Assumes an image was set; section is left unset when constructed with a null image.
		return section.getImage();
	}
	
	@Override
	final void release()
	{
		// nothing here for main canvas undo/redo info
	}
}
