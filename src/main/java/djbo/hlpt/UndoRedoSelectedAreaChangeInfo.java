package djbo.hlpt;

import java.awt.image.BufferedImage;

// the state of the selected area to be kept in the undo/redo history:
// a copy of its image, located at x, y within it, and its flags
final class UndoRedoSelectedAreaChangeInfo
{
	// the selected area
	final SelAra selectedArea;
	
	// copy of the selected image, null when there is no selection
	final BufferedImage image;
	final int x;
	final int y;
	
	// whether the selection is shown
	final boolean visible;
	
	// whether there is a selection
	final boolean active;
	
	/**
	 * The copy is the whole selected image, so its position within it is always 0, 0.
	 */
	UndoRedoSelectedAreaChangeInfo(SelAra selectedArea)
	{
		this.selectedArea = selectedArea;
		active = selectedArea.hasSelection();
		image = active ? ImUtils.duplicate(selectedArea.getImage()) : null;
		x = 0;
		y = 0;
		// Without a selection this is false whatever the overlay says, and the overlay is not
		// read.
		visible = active && selectedArea.getOverlay().isVisible();
	}
}
