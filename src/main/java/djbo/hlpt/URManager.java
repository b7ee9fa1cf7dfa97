package djbo.hlpt;

import java.awt.AlphaComposite;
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
	final HFrm host;
	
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
	
	// copy of the canvas image as at the current position
	private BufferedImage lastImage;
	
	// the selected area as at the current position
	private SelectedAreaUndoRedoInfo lastSelection;
	
	// CONSTRUCTORS
	
	URManager(HFrm host, ImCanv canvas)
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
				MainCanvasUndoRedoInfo rinfo;
				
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
						rinfo.isWholeImage = true;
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
							BufferedImage spanned;
							spanned = lastcanvasPlot.getSubimage(nr.x, nr.y, nr.width, nr.height);
							BufferedImage n;
							n = ImUtils.createArgb(nr.width, nr.height);
							// Copying into a new image keeps the stored history apart from the
							// live canvas image.
							n.setData(spanned.getData());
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
			// the current state itself may have been trimmed away
			if (position < 0)
			{
				position = 0;
			}
		}
	}
	
	// steps back one position, restores the canvas and the selected
	// area as they were there and returns the item at the new current
	// state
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
			restore(out);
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
	// forward to it, restoring the canvas and the selected area
	final UndoRedoItem redo()
	{
		UndoRedoItem out;
		out = null;
		
		if (position < items.size())
		{
			out = (UndoRedoItem)items.get(position);
			position++;
			restore(out);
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
		UndoRedoItem urobj;
		if (position < items.size())
		{
			urobj = (UndoRedoItem)items.get(position);
			if (urobj.canvasInfo != null && urobj.canvasInfo.isWholeImage)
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
		lastImage = null;
		lastSelection = null;
		System.gc();
	}
	
	// records the changes of the canvas image and the selected area
	// since the current position as a new history item; the first
	// item holds the whole image.  returns false if nothing changed
	final boolean commit()
	{
		return commit(false);
	}
	
	// wholeImage takes the whole image as changed
	final boolean commit(boolean wholeImage)
	{
		BufferedImage image = canvas.getImage();
		boolean whole = lastImage == null
				|| lastImage.getWidth() != image.getWidth()
				|| lastImage.getHeight() != image.getHeight();
		Rectangle changed;
		if (whole || wholeImage)
		{
			changed = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		}
		else
		{
			changed = changedBounds(lastImage, image);
		}
		if (changed == null && !selectionChanged())
		{
			return false;
		}
		
		MainCanvasUndoRedoInfo cinfo = null;
		if (changed != null)
		{
			BufferedImage pic = whole ? ImUtils.duplicate(image) : ImUtils.crop(image, changed);
			cinfo = new MainCanvasUndoRedoInfo(pic, changed.x, changed.y, whole, this);
		}
		SelectedAreaUndoRedoInfo sinfo = new SelectedAreaUndoRedoInfo(
				new UndoRedoSelectedAreaChangeInfo(canvas.selection), canvas.selection.hasSelection(), this);
		// every step after the first state is a change to the picture
		if (lastImage != null)
		{
			host.setModified(true);
		}
		record(new UndoRedoItem(cinfo, sinfo), lastImage);
		lastImage = ImUtils.duplicate(image);
		lastSelection = sinfo;
		return true;
	}
	
	// whether the canvas image or the selected area differ from the
	// current position
	final boolean hasChanges()
	{
		BufferedImage image = canvas.getImage();
		return lastImage == null || changedBounds(lastImage, image) != null || selectionChanged();
	}
	
	// whether the selected area differs from the one at the current position
	private boolean selectionChanged()
	{
		SelAra sel = canvas.selection;
		boolean active = sel.hasSelection();
		if (lastSelection == null)
		{
			return active;
		}
		if (active != lastSelection.isActive())
		{
			return true;
		}
		if (!active)
		{
			return false;
		}
		BufferedImage lastPic = lastSelection.getImage();
		if (lastPic == null || lastSelection.getOverlayData() == null)
		{
			return true;
		}
		ImGraphOvrl.ImageGraphicOverlayData data = lastSelection.getOverlayData();
		if (data.posX != sel.getOverlayX() || data.posY != sel.getOverlayY())
		{
			return true;
		}
		return changedBounds(lastPic, sel.getImage()) != null;
	}
	
	// the bounds of the pixels that differ between the two images, the
	// whole of b when the sizes differ, or null when they are the same
	private static Rectangle changedBounds(BufferedImage a, BufferedImage b)
	{
		int w = b.getWidth();
		int h = b.getHeight();
		if (a.getWidth() != w || a.getHeight() != h)
		{
			return new Rectangle(0, 0, w, h);
		}
		int minX = w, minY = h, maxX = -1, maxY = -1;
		int[] rowA = new int[w];
		int[] rowB = new int[w];
		for (int y = 0; y < h; y++)
		{
			a.getRGB(0, y, w, 1, rowA, 0, w);
			b.getRGB(0, y, w, 1, rowB, 0, w);
			for (int x = 0; x < w; x++)
			{
				if (rowA[x] != rowB[x])
				{
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
					if (y < minY) minY = y;
					if (y > maxY) maxY = y;
				}
			}
		}
		if (maxX < 0)
		{
			return null;
		}
		return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}
	
	// puts the canvas image and the selected area back as they were at
	// the given item
	private void restore(UndoRedoItem item)
	{
		MainCanvasUndoRedoInfo cinfo = item.canvasInfo;
		if (cinfo != null && cinfo.getImage() != null)
		{
			BufferedImage pic = cinfo.getImage();
			BufferedImage image = canvas.getImage();
			if (cinfo.isWholeImage)
			{
				// a copy, so later painting does not change the history
				canvas.replaceMainImage(ImUtils.duplicate(pic));
			}
			else
			{
				Graphics2D g2d = image.createGraphics();
				g2d.setComposite(AlphaComposite.Src);
				g2d.drawImage(pic, cinfo.getX(), cinfo.getY(), null);
				g2d.dispose();
			}
		}
		canvas.refreshCachedImage();
		canvas.resetArea();
		
		SelAra sel = canvas.selection;
		SelectedAreaUndoRedoInfo sinfo = item.selectionInfo;
		if (sinfo != null && sinfo.isActive() && sinfo.getImage() != null && sinfo.getOverlayData() != null)
		{
			ImGraphOvrl ovrl = new ImGraphOvrl(sinfo.getOverlayData(), ImUtils.duplicate(sinfo.getImage()), 0, 0, canvas);
			ovrl.setActive(true);
			sel.replaceOverlay(ovrl, true);
			sel.resetArea();
			sel.resetPaintFlags();
		}
		else
		{
			sel.clearSelection();
		}
		
		lastImage = ImUtils.duplicate(canvas.getImage());
		lastSelection = sinfo;
		canvas.repaint();
	}
	
	// composes the canvas image as at a number of steps back from the
	// current position, clamped to the oldest step available
	//
	// starts from a copy of the current canvas image, plots the stored
	// canvas parts of the earlier items on it and, for the oldest step,
	// the selected area image at its overlay position
	// returns null if there is no earlier step
	final BufferedImage composeAt(int numStepsBehind)
	{
		BufferedImage out;
		out = null;
		
		int numSteps;
		numSteps = numStepsBehind;
		
		if (position > 1)
		{
			// Example: position 4 and 10 steps asked gives 3 steps, down to item index 0.
			if (numStepsBehind > position - 1)
			{
				numSteps = position - 1;
			}
			
			int newestForBuilding;
			int oldestForBuilding;
			
			newestForBuilding = position;
			// With numSteps 1 this loop runs once, for the newest position only.
			oldestForBuilding = position - (numSteps - 1);
			
			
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
						out = ImUtils.duplicate(canvas.getImage());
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
							// whole image, take a copy of it
							out = ImUtils.duplicate(cinfo.getImage());
						}
						else
						{
						    BufferedImage orig;
						    
						    orig = cinfo.getImage();
							if (orig != null)
							{
								Graphics2D g2d;
								g2d = out.createGraphics();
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
							BufferedImage selectionImage;
							selectionImage = urinfo.getImage();
							if (selectionImage != null && urinfo.getOverlayData() != null)
							{
								ImGraphOvrl.ImageGraphicOverlayData data;
								// Overlay data may have been cleared; it is checked above
								// before this read.
								data = urinfo.getOverlayData();
								
								int x, y;
								x = data.posX;
								y = data.posY;

								Graphics2D g2d;
								g2d = out.createGraphics();
								g2d.drawImage(selectionImage, x, y, null);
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
