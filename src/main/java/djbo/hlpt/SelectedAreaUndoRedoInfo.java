package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JOptionPane;

// stores undo/redo info for changes to the selected area, or to
// whether there is an active selected area, as opposed to changes
// on the main canvas drawing itself
//
// the overlay details of the selected area at this point in history
// are kept in a SelectedAreaChanges object, together with the image
// section underlying the selected area
class SelectedAreaUndoRedoInfo extends PaintOperableUndoRedoInfo
{
	// VARIABLES
	
	// whether a selected area was an 'active' selection or not..
	private boolean active;
	
	// .. and if so what the changes were, in terms of other 
	// relevant data from the actual selected area object
	// this will be null until changes of an active selection
	// have been recorded
	private SelectedAreaChanges changes;
	
	
	
	// CONSTRUCTORS
	
	// constructs using a full set of information on what the
	// changes were to the selected area; if changeInfo is null
	// nothing is recorded
	SelectedAreaUndoRedoInfo(UndoRedoSelectedAreaChangeInfo changeInfo, boolean active, URManager mgr)
	{
		super(mgr);
		
		if (changeInfo != null) 
		{
			apply(changeInfo, active);
		}
	}
	
	
	
	// BUSINESS METHODS
	
	// applies the information provided to this data set.  if the
	// selected area is active and the info has an image, the changes
	// object is created when it does not exist yet, else the image is
	// merged into the recorded section.  if the selected area is not
	// active, the recorded overlay data is cleared
	final void apply(UndoRedoSelectedAreaChangeInfo changeInfo, boolean active)
	{
		this.active = active;
		
		if (active)
		{
			// there is an active selected area, and changes have happened...
			
			if (changeInfo.image != null)
			{
				if (changes == null)
				{
					// there aren't changes yet, record them from the specified area
					ImageSection bl;
					// Merging into a null section starts a fresh section from this image at x, y.
					bl = mergeSection(null, changeInfo.image, changeInfo.x, changeInfo.y);
					try
					{
						// The new changes object stores the merged section in this object's
						// section field, so it must be built before any later merge reads it.
						changes = new SelectedAreaChanges(this, bl, changeInfo.selectedArea, changeInfo.visible, changeInfo.active);
					}
					catch (IOException ex)
					{
						// On failure changes stays null, so the next active apply tries to record
						// again.
						JOptionPane.showMessageDialog(manager.host, 
								"Error recording selected area in undo/redo history: " + ex.getMessage(), 
								"Error recording undo/redo history", 
								JOptionPane.ERROR_MESSAGE);
					}
				}
				else
				{
					// there are already changes, merge this one into the recorded section
					section = mergeSection(section, changeInfo.image, changeInfo.x, changeInfo.y); 
				}
			}
		}
		else
		{
			// no active selected area, so remove the overlay details
			if (changes != null)
			{
				// Only the overlay is dropped; the changes object and visible flag remain, so
				// hasChanges stays true.
				changes.clearOverlay();
			}
		}
	}
	
	// indicates whether this _undo_redo_ item was an active selected area or not
	final boolean isActive()
	{
		return active;
	}
	
	// whether changes to the selected area have been recorded
	final boolean hasChanges()
	{
		if (changes != null)
		{
			return true;
		}
		return false;
	}
	
	// the recorded overlay data of the selected area
	// null if there was none or it has been cleared
	final ImGraphOvrl.ImageGraphicOverlayData getOverlayData()
	{
		// Only call when hasChanges is true; changes is null otherwise.
		return changes.overlayData;
	}
	
	// returns whether the selected area is being shown or not
	// only valid if there are changes to this selected area
	final boolean isVisible()
	{
		return changes.visible;
	}
	
	// returns the _image_ of the original selected area object
	// returns null if not valid
	final BufferedImage getImage()
	{
		if (changes != null && section != null)
		{
			return section.getImage();
		}
		return null;
	}
	
	@Override
	final void release()
	{
		if (changes != null)
		{
			// drop the reference to the overlay data
			changes.clearOverlay();
		}
	}
	
	
	
	// INNER CLASSES
	
	// stores the overlay details and the visibility of the active
	// selected area at one point in history
	static class SelectedAreaChanges
	{
		// VARIABLES
		
		// the overlay data, assuming there is one
		ImGraphOvrl.ImageGraphicOverlayData overlayData;
		
		// if the selected area is being shown/visible
		// NOTE: even if there is no overlayData to go with this, it could still be true
		boolean visible;
		
		
		
		// CONSTRUCTORS
		
		private SelectedAreaChanges(SelectedAreaUndoRedoInfo parent, ImageSection blit, SelAra srcArea,
				boolean visibleFlag, boolean activeFlag)
		    throws IOException
		{
			// Sets the owner's section here, which is why the constructor needs the parent.
			parent.section = blit;
			ImGraphOvrl ovrl;
			ovrl = srcArea.getOverlay();
			if (ovrl != null)
			{
				overlayData = ovrl.snapshotState();
			}
			visible = visibleFlag;
		}
		
		
		
		// BUSINESS METHODS
		
		final void clearOverlay()
		{
			overlayData = null;
		}
	}
}
