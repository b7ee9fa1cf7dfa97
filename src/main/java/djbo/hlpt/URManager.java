package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class URManager
{
	// VARIABLES
	
	// the main window frame
	final HP host;
	
	// main images being edited canvas / area
	final ImCanv canvas;
	
	
	// set of undo/redo items for this image
	private List items;
	
	// position in items which equates to what is shown in the present state
	// ie if this has a value says '4', it means that item 4
	// has been done / shown, but item 5 is next to redo (if
	// any items after it) and item 3 would be the next 
	// to undo
	private int position;
	
	// CONSTRUCTORS
	
	URManager(HP host, ImCanv canvas)
	{
		items = new LinkedList();
		this.canvas = canvas;
		this.host = host;
	}
	
	
	// BUSINESS METHODS
	
	// records the latest set of changes, to current position, deleting
	// any history that may exist above it as a branch path was taken
	// at this point
	//
	// lastcanvasPlot is the current main canvas image, which is stored
	// in the previously last history item (as a whole or the part the
	// new item covers) so that item can be restored; it may be null,
	// in which case the previously last item is left as it is
	final void record(UndoRedoItem item, BufferedImage lastcanvasPlot)
	{
		// Requests collection first so the memory check in trimHistory sees freed space.
		System.gc();
		
		// first free a chunk of history
		trimHistory();
		
		// now update current last point, ie the one that will show
		// after the 'undo' of this latest item
		if (position > 0)
		{
			if (item.canvasInfo != null && lastcanvasPlot != null)
			{
				PaintOperableUndoRedoInfo rinfo;
				
				// the previous last item in history
				UndoRedoItem lastItem;
				lastItem = (UndoRedoItem)items.get(position - 1);
				rinfo = lastItem.canvasInfo;
				
				
				if (rinfo == null)
				{
					// no canvas info at the last item yet, so create it
			        if (item.canvasInfo.isWholeImage)
					{
						// A whole image change needs the whole current canvas stored in the prior
						// item.
						lastItem.canvasInfo = 
							new MainCanvasUndoRedoInfo(lastcanvasPlot, 0, 0, false, this);
					}
					else
					{
						// the image needs spanning for it
						Rectangle nr;
						nr = item.canvasInfo.getBounds();
						BufferedImage pic;
						// Only the region the new item covers is kept, positioned at its bounds.
						pic = ImUtils.crop(lastcanvasPlot, nr);
						lastItem.canvasInfo = 
							new MainCanvasUndoRedoInfo(pic, nr.x, nr.y, false, this);
					}
				}
				else
				{
					// there is already canvas info at the last item 
					// state, so see how it compares to this new one
					if (item.canvasInfo.isWholeImage)
					{
						// if the item is going to be whole image, just overwrite the pic
						rinfo.setImage(lastcanvasPlot, 0, 0);
					}
					else
					{
						// the new image needs to be aligned on the existing image
						Rectangle oldrec = rinfo.getBounds();
						Rectangle newrec = item.canvasInfo.getBounds();
						if (!oldrec.contains(newrec))
						{
							// need to remake map to span both
							Rectangle nr;
							// union is not efficient - the generated rec will not
							// always have minimum height and width
							nr = oldrec.union(newrec);
							
							// copy the spanned part of the current canvas image
							BufferedImage x;
							x = lastcanvasPlot.getSubimage(nr.x, nr.y, nr.width, nr.height);
							BufferedImage n;
							n = ImUtils.createImage(nr.width, nr.height);
							// Copying into a new image keeps the stored history apart from the
							// live canvas image.
							n.setData(x.getData());
							rinfo.setImage(n, nr.x, nr.y);
						}
						// else, just leave it
					}
				}
			}
		}
		
		// remove subsequent redo history from this point (if any)
		if (position < items.size())
		{
			// need to cull some history
			UndoRedoItem uri;
			for (int i = items.size() - 1; i >= 0; i--)
			{
				if (i >= position)
				{
					uri = (UndoRedoItem)items.remove(i);
					uri.release();
				}
				else
					break;
			}
		}
		
		// Trimmed again since the redo branch release may have freed memory.
		trimHistory();
		
		// and now actually add the new item
		items.add(item);
		position++;
	}
	
	// trims history at the start if going over mem cap
	private void trimHistory()
	{
		// free history while memory use is above the threshold
		if (!items.isEmpty() && HP.getMemoryUsage() > 0.35d)
		{
			// The first removed item is not released, unlike the ones removed in the loop below.
			items.remove(0);
			System.gc();
			// Position shifts down with each removal from the front so it still points at the same
			// state.
			position--;

			while (!items.isEmpty() && HP.getMemoryUsage() > 0.35d)
			{
				UndoRedoItem uri;
				uri = (UndoRedoItem)items.remove(0);
				uri.release();

				System.gc();
				position--;
			}
		}
	}
	
	// steps back one position and returns the item at the new
	// current state
	final UndoRedoItem undo()
	{
		UndoRedoItem out;
		out = null;
		
		// Position 1 is the first recorded state, which has nothing before it to return to.
		if (position > 1)
		{
			position--;
			// The current state after stepping back is at index position - 1.
			out = (UndoRedoItem)items.get(position - 1);
		}
		
		// note: will be null when end of history / first state
		return out;
	}
	
	final boolean canUndo()
	{
		if (position > 1)
		{
			// there is something there to undo
			return true;
		}
		
		return false;
	}
	
	// returns the item following the current state and steps
	// forward to it
	final UndoRedoItem redo()
	{
		UndoRedoItem out;
		out = null;
		
		if (position < items.size())
		{
			out = (UndoRedoItem)items.get(position);
			position++;
		}
		
		// note: will be null when end of history
		return out;
	}
	
	final boolean canRedo()
	{
		if (position < items.size())
		{
			return true;
		}
		
		return false;
	}
	
	final boolean isEmpty()
	{
		return items.isEmpty();
	}
	
	// checks for whole canvas image changes at the items either
	// side of the current position
	final boolean canUndoCanvas()
	{
		UndoRedoItem urobj;
		if (position > 0)
		{
			urobj = (UndoRedoItem)items.get(position - 1);
			if (urobj.canvasInfo != null && urobj.canvasInfo.isWholeImage)
			{
				return true;
			}
		}
		return false;
	}
	
	final boolean canRedoCanvas()
	{
		UndoRedoItem x;
		if (position < items.size())
		{
			x = (UndoRedoItem)items.get(position);
			if (x.canvasInfo != null && x.canvasInfo.isWholeImage)
			{
				return true;
			}
		}
		return false;
	}
	
	// destroys all undoredo info
	final void clear()
	{
		UndoRedoItem urobj;
		for (Iterator iter = items.iterator(); iter.hasNext(); )
		{
			urobj = (UndoRedoItem)iter.next();
			urobj.release();
		}
		items.clear();
		position = 0;
		System.gc();
	}
	
	// composes the canvas image as at a number of steps back from the
	// current position, clamped to the oldest step available
	//
	// starts from a copy of the current canvas image, plots the stored
	// canvas parts of the earlier items on it and, for the oldest step,
	// the selected area image at its overlay position
	// returns null if there is no earlier step
	final BufferedImage composeAt(int numDaysBehind)
	{
		BufferedImage out;
		out = null;
		
		int numDays;
		numDays = numDaysBehind;
		
		if (position > 1)
		{
			// Example: position 4 and 10 steps asked gives 3 steps, down to item index 0.
			if (numDaysBehind > position - 1)
			{
				numDays = position - 1;
			}
			
			int newestForBuilding;
			int oldestForBuilding;
			
			newestForBuilding = position;
			// With numDays 1 this loop runs once, for the newest position only.
			oldestForBuilding = position - (numDays - 1);
			
			
			UndoRedoItem uninfo;
			for (int layered = newestForBuilding; 
			         layered >= oldestForBuilding; 
			         layered--)
			{
				// Layer n reads items n - 2 and n - 1, the states either side of that step.
				uninfo = (UndoRedoItem)items.get(layered - 2);
				if (uninfo != null)
				{
					if (layered == newestForBuilding)
					{
						// Starts from a copy so drawing earlier parts never changes the live
						// canvas.
						out = ImUtils.copy(canvas.getImage());
					}
					
					UndoRedoItem uri;
					boolean uriisCanv;
					uri = (UndoRedoItem)items.get(layered - 1);
					uriisCanv = (uri.canvasInfo != null && uri.canvasInfo.isWholeImage);
					
					// now plot the intervening change
					if (uninfo.canvasInfo != null)
					{
						MainCanvasUndoRedoInfo cinfo;
						cinfo = uninfo.canvasInfo;
						if (uriisCanv)
						{
							// whole image, just take it
							out = cinfo.getImage();
						}
						else
						{
						    BufferedImage orig;
						    
						    orig = cinfo.getImage();
							if (orig != null)
							{
								Graphics2D g2d;
								g2d = (Graphics2D)out.createGraphics();
								g2d.drawImage(orig, cinfo.getX(), cinfo.getY(), null);
								g2d.dispose();
							}
					    }
					}
					
					if (layered == oldestForBuilding && uninfo.selectionInfo != null)
					{
						// now plot the selected area canvas
						SelectedAreaUndoRedoInfo urinfo;
						urinfo = uninfo.selectionInfo;

						if (urinfo.isActive())
						{
							BufferedImage pacno;
							pacno = urinfo.getImage();
							if (pacno != null)
							{
								ImGraphOvrl.ImageGraphicOverlayData data;
								// Overlay data may have been cleared; this read assumes it is
								// still present for an active area.
								data = urinfo.getOverlayData();
								
								int x, y;
								x = data.x + data.offsetX;
								y = data.y + data.offsetY;

								Graphics2D g2d;
								g2d = (Graphics2D)out.createGraphics();
								g2d.drawImage(pacno, x, y, null);
								g2d.dispose();
							}
						}
					}
				}
			}
		}

		return out;
	}
}
