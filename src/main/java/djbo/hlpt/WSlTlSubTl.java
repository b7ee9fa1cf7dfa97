package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Magic wand sub-tool. It selects pixels that match the clicked seed pixel, either as a connected
 * flood fill (local) or anywhere in the area (global), and hands the result to the selection
 * as an ImGraphOvrl.
 */
final class WSlTlSubTl extends SlTlSubTl
{
	private ColChannelBar channelBar;

	private JToggleButton includeInsideToggle, globalSelectToggle, eightNeighbourToggle;

	WSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl tool)
	{
		super(frame, canvas, tool);
	}

	/**
	 * Builds the channel bar and the local/global and include-inside toggles. Their starting state
	 * comes from the stored preferences, and onActivate writes them back under the same keys.
	 */
	@Override
	final JPanel createPanel()
	{
		// Create the channel selection buttons...
		channelBar = ColChannelBFactory.greyBar(128, 15, true, 0.0, 255.0,
				PFileManager.getInt("scissors_wand", 0), (byte) 2, 1.0,
				new JLabel(UIUtils.loadIcon("small_wand.png")));
		channelBar.attachTo(frame);
		channelBar.setChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Any change to the threshold recomputes the current selection from its stored
				// anchor.
				queueReselect();
			}
		}, false);

		ImageIcon ins = UIUtils.loadIcon("wandlass_ins.gif");
		includeInsideToggle = UIUtils.createToggleButtonWithIcons(UIUtils.loadIcon("wandlass_no_ins.gif"), ins, 7, 6,
				Lang.strings.includeInside);
		frame.installKeyBindings(includeInsideToggle, null);
		includeInsideToggle.setSelected(PFileManager.getBoolean("scissors_wand_inc_inside", true));

		boolean localSelect = PFileManager.getBoolean("scissors_wand_sel_local", true);

		globalSelectToggle = UIUtils.createToggleButtonFromName("earth_button.png", false, 7, 6,
				Lang.strings.selectGlobal);
		// The preference records "local", so it is inverted here. onActivate inverts it again when
		// storing, so both places must change together.
		globalSelectToggle.setSelected(!localSelect);
		frame.installKeyBindings(globalSelectToggle, null);

		JPanel wandPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		wandPanel.add(channelBar.getPanel());
		wandPanel.add(UIUtils.createSpacer(3, 1));
		wandPanel.add(globalSelectToggle);
		wandPanel.add(UIUtils.createSpacer(3, 1));
		wandPanel.add(includeInsideToggle);
		includeInsideToggle.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				queueReselect();
			}
		});

		return wandPanel;
	}

	/**
	 * This must run after createPanel, because it reads globalSelectToggle and
	 * includeInsideToggle, which createPanel creates.
	 */
	@Override
	final JPanel createSubPanel()
	{
		// Include-inside and the neighbour mode only affect the flood fill, so they are hidden
		// while global selection is on.
		includeInsideToggle.setVisible(!globalSelectToggle.isSelected());

		eightNeighbourToggle = UIUtils.createToggleButton("neighbour4.gif", "neighbour8.gif", 5, 4,
				Lang.strings.neighbourMode);
		frame.installKeyBindings(eightNeighbourToggle, null);
		eightNeighbourToggle.setSelected(PFileManager.getBoolean("wand_neigh_8", false));

		final JPanel neighbourPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		neighbourPanel.add(new JLabel(Lang.strings.neighbours + ":"));
		neighbourPanel.add(eightNeighbourToggle);
		neighbourPanel.setVisible(!globalSelectToggle.isSelected());

		ItemListener neighListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// The listener is shared by both toggles. Either one changes the shape of the
				// result, so both trigger a reselect.
				if (e.getSource() == globalSelectToggle || e.getSource() == eightNeighbourToggle)
				{
					includeInsideToggle.setVisible(!globalSelectToggle.isSelected());
					neighbourPanel.setVisible(!globalSelectToggle.isSelected());

					queueReselect();
				}
			}
		};
		globalSelectToggle.addItemListener(neighListener);
		eightNeighbourToggle.addItemListener(neighListener);

		JPanel wandOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 25, 0));
		wandOptionsPanel.add(neighbourPanel);

		return wandOptionsPanel;
	}

	/**
	 * Stores the current settings under the same keys that createPanel and createSubPanel read.
	 */
	@Override
	final void onActivate()
	{
		PFileManager.putInt("scissors_wand", channelBar.getRoundedValue());
		PFileManager.putBoolean("scissors_wand_inc_inside", includeInsideToggle.isSelected());
		PFileManager.putBoolean("scissors_wand_sel_local", !globalSelectToggle.isSelected());
		PFileManager.putBoolean("wand_neigh_8", eightNeighbourToggle.isSelected());
	}

	@Override
	final boolean hasOptions()
	{
		return false;
	}

	@Override
	final void updateInfo(PaintOpInfo info)
	{
		// While the selection can be dragged, a press moves it (or, outside it, puts it down)
		// instead of making a new one.
		if (toolbar.isDragEnabled())
		{
			toolbar.onPress(info);
		}
		else
		{
			// The selection is computed later through the frame rather than inside the event. info
			// is captured by the deferred listener and read when it runs.
			frame.runAction(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					selectAt(info.coord.pixelX, info.coord.pixelY, toolbar.ghostOverlay);
				}
			}, null);
		}
	}

	/**
	 * Recomputes the wand selection at (px, py). Points outside the image do nothing. In selection
	 * mode 2, a hit inside the ghost overlay limits the search to that overlay's bounds and shape;
	 * otherwise the whole image is searched.
	 */
	final void selectAt(int px, int py, GhostDashLnShapeGraphOvrl ghostOverlay)
	{
		BufferedImage im = canvas.getImage();
		byte mode = toolbar.mode;
		int imWidth = im.getWidth(), imHeight = im.getHeight();

		if ((px < 0 || py < 0) || (px >= imWidth || py >= imHeight))
			return;

		Rectangle seedRect = null;
		if (mode == 2 && ghostOverlay != null && ghostOverlay.hitTest(px, py))
			seedRect = ghostOverlay.getBounds();
		else
			seedRect = new Rectangle(0, 0, imWidth, imHeight);

		ImGraphOvrl graphOvrl;
		if (!globalSelectToggle.isSelected())
			graphOvrl = computeFloodFillOverlay(im, px, py, channelBar.getRoundedValue(), seedRect, ghostOverlay,
					includeInsideToggle.isSelected());
		else
			graphOvrl = computeRectangleOverlay(im, px, py, channelBar.getRoundedValue(), seedRect, ghostOverlay);

		// No overlay was created (transparent seed pixel)...
		if (graphOvrl == null)
		{
			// A fully transparent seed gives no overlay. History is still committed, so the click
			// ends the current operation.
			toolbar.commitToHistory();
			return;
		}

		// Replace the ghost overlay with the new selection, keeping the old
		// one so that the selection can be recomputed later...
		toolbar.pendingItems.remove(toolbar.ghostOverlay);
		toolbar.ghostOverlay = null;
		// The previous ghost is kept as pendingGhostOverlay so that queueReselect can repeat the
		// selection inside the same shape after a setting changes.
		toolbar.pendingGhostOverlay = ghostOverlay;

		canvas.selection.setOverlay(graphOvrl);
		toolbar.overlayPending = true;
		toolbar.setMode((byte) 2);
		canvas.setSelectionActive(true);

		// The click point is stored as the anchor; queueReselect reuses it as the seed.
		toolbar.anchorX = px;
		toolbar.anchorY = py;
		toolbar.lastX = px;
		toolbar.lastY = py;
		toolbar.startX = px;
		toolbar.startY = py;

		toolbar.setClearOverlayVisible(false);

		canvas.repaint();
	}

	@Override
	final void onDeactivate()
	{
		queueReselect();
	}

	/**
	 * Repeats the last wand selection with the current settings, but only while a selection
	 * exists. It is deferred like the initial click.
	 */
	final void queueReselect()
	{
		if (canvas.selection.hasSelection())
		{
			frame.runAction(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					selectAt(toolbar.anchorX, toolbar.anchorY, toolbar.pendingGhostOverlay);
				}
			}, null);
		}
	}

	// Flood fills from the seed pixel across neighbouring pixels that lie
	// within the threshold, collecting the edge points on the way...
	private ImGraphOvrl computeFloodFillOverlay(BufferedImage im, int px, int py, int threshold, Rectangle seedRect,
			GhostDashLnShapeGraphOvrl ghostOverlay, boolean includeInsideZone)
	{
		ImGraphOvrl graphOvrl = null;
		int imWidth = im.getWidth(), imHeight = im.getHeight();

		if ((px < 0 || py < 0) || (px >= imWidth || py >= imHeight))
			return graphOvrl;

		int seedPixel = im.getRGB(px, py);

		int alpha = ((seedPixel >> 24) & 0xff);
		if (alpha == 0)
			return graphOvrl;

		// Each neighbour row is {x, y, dir}. Geo.fillNeighbours fills x and y for each point,
		// while dir stays fixed and is OR-ed into the point's edge mask when that neighbour stops
		// the fill.
		boolean use8Neighbours = eightNeighbourToggle.isSelected();
		// Create the array to hold the neighbouring pixel locations...
		// {x, y, dir}, where dir is the bit mask recorded for an edge
		// towards that neighbour
		int numNeigh = (use8Neighbours == true ? 8 : 4);
		int[][] neighbours = new int[numNeigh][3];
		neighbours[0][2] = 0x01;
		neighbours[1][2] = 0x02;
		neighbours[2][2] = 0x04;
		neighbours[3][2] = 0x08;
		if (use8Neighbours)
		{
			// Diagonal neighbours record no side: where one stops the fill, the two side
			// neighbours beside it record that edge, so the mask keeps to the four sides.
			neighbours[4][2] = 0;
			neighbours[5][2] = 0;
			neighbours[6][2] = 0;
			neighbours[7][2] = 0;
		}

		int seedX1, seedX2, seedY1, seedY2;
		seedX1 = seedRect.x;
		// x + width is one past the area. Clamping to imMax pulls it back, e.g. for a full
		// 100-pixel-wide image seedX2 becomes 99 and width = 99 - 0 + 1 = 100. The bounds tests
		// below treat seedX2 and seedY2 as inclusive.
		seedX2 = seedRect.x + seedRect.width;
		seedY1 = seedRect.y;
		seedY2 = seedRect.y + seedRect.height;

		int imMaxX = imWidth - 1, imMaxY = imHeight - 1;
		if (seedX1 < 0)
			seedX1 = 0;
		if (seedY1 < 0)
			seedY1 = 0;
		if (seedX2 < 0)
			seedX2 = 0;
		if (seedY2 < 0)
			seedY2 = 0;

		if (seedX1 > imMaxX)
			seedX1 = imMaxX;
		if (seedY1 > imMaxY)
			seedY1 = imMaxY;
		if (seedX2 > imMaxX)
			seedX2 = imMaxX;
		if (seedY2 > imMaxY)
			seedY2 = imMaxY;

		int width = seedX2 - seedX1 + 1, height = seedY2 - seedY1 + 1;
		// The bit image is indexed relative to the top left corner of the
		// clamped rectangle, i.e. index 0 refers to [seedX1, seedY1].
		Rectangle graphOvrlRect = new Rectangle(seedX1, seedY1, width, height);

		Point thisPoint;
		Point seedPoint = new Point(px, py);
		// The initial capacity is the area's perimeter, a guess at how many edge points a fill
		// produces.
		EdgePoints points = new EdgePoints(new HashSet(width * 2 + height * 2));
		LinkedList<int[]> pointsQueue = new LinkedList<int[]>();

		// Sets the first point in the list to be {px, py}...
		pointsQueue.addLast(new int[]
		{ seedPoint.x, seedPoint.y });
		int neighRGB = 0;
		byte bitMask = 0;
		// One byte per pixel: 0 = not selected, 1 = selected. The include
		// inside pass also uses 2 and 3 while checking enclosed areas...
		int bitX;

		// One byte for each pixel of the clamped area, in row order. For example, with seedX1 =
		// 10, seedY1 = 20 and width = 50, pixel (12, 22) is index (22-20)*50 + (12-10) = 102.
		byte[] bitImage = new byte[width * height];

		// Red, Green and Blue are treated as 3 separate channels. The pixels
		// selected will be within the threshold of the seed pixel on all
		// channels.
		int neighX, neighY, neighR, neighG, neighB;
		int minR, maxR, minG, maxG, minB, maxB;
		int imCmpMode = toolbar.channelHelper.getSelectedChannel();
		if (0 == imCmpMode)
		{
			int[][] minddl = Cols.getRgbRanges(seedPixel, threshold);
			minR = minddl[0][0];
			maxR = minddl[0][1];
			minG = minddl[1][0];
			maxG = minddl[1][1];
			minB = minddl[2][0];
			maxB = minddl[2][1];

			// Breadth-first fill. A pixel can be queued by several neighbours before it is
			// processed, so duplicates are dropped by the "already flooded" test below instead of
			// on insertion.
			while (!pointsQueue.isEmpty())
			{
				// Get the first point in the list. The bit image is offset
				// by seedX1 and seedY1...
				int[] nextPoint = pointsQueue.removeFirst();
				thisPoint = new Point(nextPoint[0], nextPoint[1]);

				bitX = ((thisPoint.y - seedY1) * width) + (thisPoint.x - seedX1);

				// Don't process a point that has already been flooded...
				if (bitImage[bitX] == 1)
					continue;
				// Mark this pixel as selected; the source image is never
				// altered...
				bitImage[bitX] = 1;

				Geo.fillNeighbours(neighbours, thisPoint.x, thisPoint.y, use8Neighbours);

				// If a neighbour lies outside the area or the threshold then
				// this point is on an edge in that direction...
				bitMask = 0x00;
				for (int index = 0; index < neighbours.length; index++)
				{
					neighX = neighbours[index][0];
					neighY = neighbours[index][1];
					if (neighX < seedX1 || neighY < seedY1 || neighX > seedX2 || neighY > seedY2)
					{
						bitMask |= neighbours[index][2];
					}
					else
					{
						// With a ghost overlay present, pixels outside its shape stop the fill and
						// count as an edge, the same as pixels outside the threshold.
						if (ghostOverlay == null || ghostOverlay.hitTest(neighX, neighY))
						{
							neighRGB = im.getRGB(neighX, neighY);

							neighB = ((neighRGB) & 0xff);
							neighG = ((neighRGB >> 8) & 0xff);
							neighR = ((neighRGB >> 16) & 0xff);

							if (neighR < minR || neighR > maxR || neighG < minG || neighG > maxG || neighB < minB
									|| neighB > maxB)
							{
								// The neighbouring pixel lies outside of the
								// threshold...
								bitMask |= neighbours[index][2];
								continue;
							}
							else
							{
								pointsQueue.addLast(new int[]
								{ neighX, neighY });
							}
						}
						else
						{
							// Identify this point as an edge point...
							bitMask |= neighbours[index][2];
						}
					}
				}

				// Add this point to the edge points if it has been identified as
				// lying on an edge...
				if (bitMask != 0)
				{
					points.addPoint(new EdgePoints.EdgePoint(thisPoint.x, thisPoint.y, bitMask));
				}
			}
		}
		else if (3 == imCmpMode)
		{
			float minL, maxL;

			float[] minmL = Cols.getBrightnessRange(seedPixel, threshold);
			minL = minmL[0];
			maxL = minmL[1];

			while (!pointsQueue.isEmpty())
			{
				// Get the first point in the list. The bit image is offset
				// by seedX1 and seedY1...
				int[] nextPoint = pointsQueue.removeFirst();
				thisPoint = new Point(nextPoint[0], nextPoint[1]);

				bitX = ((thisPoint.y - seedY1) * width) + (thisPoint.x - seedX1);

				// Don't process a point that has already been flooded...
				if (bitImage[bitX] == 1)
					continue;

				// Mark this pixel as selected; the source image is never
				// altered...
				bitImage[bitX] = 1;

				Geo.fillNeighbours(neighbours, thisPoint.x, thisPoint.y, use8Neighbours);

				// If a neighbour lies outside the area or the threshold then
				// this point is on an edge in that direction...
				bitMask = 0x00;
				for (int index = 0; index < neighbours.length; index++)
				{
					neighX = neighbours[index][0];
					neighY = neighbours[index][1];
					if (neighX < seedX1 || neighY < seedY1 || neighX > seedX2 || neighY > seedY2)
					{
						bitMask |= neighbours[index][2];
					}
					else
					{
						if (ghostOverlay == null || ghostOverlay.hitTest(neighX, neighY))
						{
							neighRGB = im.getRGB(neighX, neighY);
							float diff = ImUtils.brightness(neighRGB);

							if (!(diff >= minL && diff <= maxL))
							{
								// The neighbouring pixel lies outside of the
								// threshold...
								bitMask |= neighbours[index][2];
								continue;
							}
							else
							{
								pointsQueue.addLast(new int[]
								{ neighX, neighY });
							}
						}
						else
						{
							// Identify this point as an edge point...
							bitMask |= neighbours[index][2];
						}
					}
				}

				// Add this point to the edge points if it has been identified as
				// lying on an edge...
				if (bitMask != 0)
				{
					points.addPoint(new EdgePoints.EdgePoint(thisPoint.x, thisPoint.y, bitMask));
				}
			}
		}
		else if (1 == imCmpMode)
		{
			// A grey seed has no meaningful hue. The mode is switched to saturation, and because
			// the saturation block below is a separate if rather than an else-if, it runs straight
			// after this branch.
			if (Cols.isGray(seedPixel) == true)
			{
				// Compare saturation instead; below the maximum threshold
				// no tolerance is allowed...
				imCmpMode = 2;
				if (threshold < 255)
				{
					threshold = 0;
				}
			}
			else
			{
				float minHue, maxHue, minHue1, maxHue1, minHue2, maxHue2;

				// Half the threshold is passed as the hue tolerance. Three ranges come back, and a
				// pixel matches if its hue lies in any one of them.
				float[][] minmH = Cols.getHueRanges(seedPixel, threshold * 0.5f);
				minHue = minmH[0][0];
				maxHue = minmH[0][1];
				minHue1 = minmH[1][0];
				maxHue1 = minmH[1][1];
				minHue2 = minmH[2][0];
				maxHue2 = minmH[2][1];

				while (!pointsQueue.isEmpty())
				{
					// Get the first point in the list. The bit image is offset
					// by seedX1 and seedY1...
					int[] nextPoint = pointsQueue.removeFirst();
					thisPoint = new Point(nextPoint[0], nextPoint[1]);

					bitX = ((thisPoint.y - seedY1) * width) + (thisPoint.x - seedX1);

					// Don't process a point that has already been flooded...
					if (bitImage[bitX] == 1)
						continue;

					// Mark this pixel as selected; the source image is never
					// altered...
					bitImage[bitX] = 1;

					Geo.fillNeighbours(neighbours, thisPoint.x, thisPoint.y, use8Neighbours);

					// If a neighbour lies outside the area or the threshold
					// then this point is on an edge in that direction...
					bitMask = 0x00;
					for (int index = 0; index < neighbours.length; index++)
					{
						neighX = neighbours[index][0];
						neighY = neighbours[index][1];
						if (neighX < seedX1 || neighY < seedY1 || neighX > seedX2 || neighY > seedY2)
						{
							bitMask |= neighbours[index][2];
						}
						else
						{
							if (ghostOverlay == null || ghostOverlay.hitTest(neighX, neighY))
							{
								neighRGB = im.getRGB(neighX, neighY);

								float diff = ImUtils.hue(neighRGB);

								// Below the maximum threshold, grey neighbours always stop a hue
								// fill, whatever their computed hue.
								if (threshold != 255 && Cols.isGray(neighRGB) == true)
								{
									bitMask |= neighbours[index][2];
									continue;
								}
								else if (!(diff >= minHue1 && diff <= maxHue1) && !(diff >= minHue2 && diff <= maxHue2)
										&& !(diff >= minHue && diff <= maxHue))
								{
									// The neighbouring pixel lies outside of
									// the threshold...
									bitMask |= neighbours[index][2];
									continue;
								}
								else
								{
									pointsQueue.addLast(new int[]
									{ neighX, neighY });
								}
							}
							else
							{
								// Identify this point as an edge point...
								bitMask |= neighbours[index][2];
							}
						}
					}

					// Add this point to the edge points if it has been identified as
					// lying on an edge...
					if (bitMask != 0)
					{
						points.addPoint(new EdgePoints.EdgePoint(thisPoint.x, thisPoint.y, bitMask));
					}
				}
			}
		}
		else if (4 == imCmpMode)
		{
			float minLum, maxLum;

			float[] minmT = Cols.getLightnessRange(seedPixel, threshold);
			minLum = minmT[0];
			maxLum = minmT[1];

			while (!pointsQueue.isEmpty())
			{
				// Get the first point in the list. The bit image is offset
				// by seedX1 and seedY1...
				int[] nextPoint = pointsQueue.removeFirst();
				thisPoint = new Point(nextPoint[0], nextPoint[1]);

				bitX = ((thisPoint.y - seedY1) * width) + (thisPoint.x - seedX1);

				// Don't process a point that has already been flooded...
				if (bitImage[bitX] == 1)
					continue;
				// Mark this pixel as selected; the source image is never
				// altered...
				bitImage[bitX] = 1;

				Geo.fillNeighbours(neighbours, thisPoint.x, thisPoint.y, use8Neighbours);

				// If a neighbour lies outside the area or the threshold then
				// this point is on an edge in that direction...
				bitMask = 0x00;
				for (int index = 0; index < neighbours.length; index++)
				{
					neighX = neighbours[index][0];
					neighY = neighbours[index][1];
					if (neighX < seedX1 || neighY < seedY1 || neighX > seedX2 || neighY > seedY2)
					{
						bitMask |= neighbours[index][2];
					}
					else
					{
						if (ghostOverlay == null || ghostOverlay.hitTest(neighX, neighY))
						{
							neighRGB = im.getRGB(neighX, neighY);
							float diff = ImUtils.lightness(neighRGB);

							if (!(diff >= minLum && diff <= maxLum))
							{
								// The neighbouring pixel lies outside of the
								// threshold...
								bitMask |= neighbours[index][2];
								continue;
							}
							else
							{
								pointsQueue.addLast(new int[]
								{ neighX, neighY });
							}
						}
						else
						{
							// Identify this point as an edge point...
							bitMask |= neighbours[index][2];
						}
					}
				}

				// Add this point to the edge points if it has been identified as
				// lying on an edge...
				if (bitMask != 0)
				{
					points.addPoint(new EdgePoints.EdgePoint(thisPoint.x, thisPoint.y, bitMask));
				}
			}
		}

		// This also runs when hue mode fell back to saturation for an achromatic seed. Keep it as
		// a separate if and keep it after the mode switch.
		if (2 == imCmpMode)
		{
			float minSat, maxSat;

			float[] minmS = Cols.getSaturationRange(seedPixel, threshold);
			minSat = minmS[0];
			maxSat = minmS[1];

			while (!pointsQueue.isEmpty())
			{
				// Get the first point in the list. The bit image is offset
				// by seedX1 and seedY1...
				int[] nextPoint = pointsQueue.removeFirst();
				thisPoint = new Point(nextPoint[0], nextPoint[1]);

				bitX = ((thisPoint.y - seedY1) * width) + (thisPoint.x - seedX1);

				// Don't process a point that has already been flooded...
				if (bitImage[bitX] == 1)
					continue;

				// Mark this pixel as selected; the source image is never
				// altered...
				bitImage[bitX] = 1;

				Geo.fillNeighbours(neighbours, thisPoint.x, thisPoint.y, use8Neighbours);

				// If a neighbour lies outside the area or the threshold then
				// this point is on an edge in that direction...
				bitMask = 0x00;
				for (int index = 0; index < neighbours.length; index++)
				{
					neighX = neighbours[index][0];
					neighY = neighbours[index][1];
					if (neighX < seedX1 || neighY < seedY1 || neighX > seedX2 || neighY > seedY2)
					{
						bitMask |= neighbours[index][2];
					}
					else
					{
						if (ghostOverlay == null || ghostOverlay.hitTest(neighX, neighY))
						{
							neighRGB = im.getRGB(neighX, neighY);
							float diff = ImUtils.saturation(neighRGB);

							if (!(diff >= minSat && diff <= maxSat))
							{
								// The neighbouring pixel lies outside of the
								// threshold...
								bitMask |= neighbours[index][2];
								continue;
							}
							else
							{
								pointsQueue.addLast(new int[]
								{ neighX, neighY });
							}
						}
						else
						{
							// Identify this point as an edge point...
							bitMask |= neighbours[index][2];
						}
					}
				}

				// Add this point to the edge points if it has been identified as
				// lying on an edge...
				if (bitMask != 0)
				{
					points.addPoint(new EdgePoints.EdgePoint(thisPoint.x, thisPoint.y, bitMask));
				}
			}
		}

		// Fills holes in the selection. Every unselected region inside the bounding box of the
		// edge points is flood-filled as a whole: 2 marks it as visited, and it becomes 1
		// (selected) when it never reaches the box border or the ghost boundary. Otherwise it is
		// set to 3, so it is not visited again, and reset to 0 at the end.
		if (includeInsideZone)
		{
			final int minNone = 0;
			final int marked = 1;
			final int checked = 2;
			final int minFound = 3;

			// The box is taken from the edge points, which always include the seed pixel's outline
			// when the fill succeeded, so it spans the whole flooded region.
			int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
			int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
			for (Iterator<Point> pIt = points.iterator(); pIt.hasNext();)
			{
				Point pt = pIt.next();
				if (pt.x < minX)
					minX = pt.x;
				if (pt.x > maxX)
					maxX = pt.x;
				if (pt.y < minY)
					minY = pt.y;
				if (pt.y > maxY)
					maxY = pt.y;
			}

			// step down - y
			for (int y = maxY; y >= minY; y--)
			{
				int bitX1 = (y - seedY1) * width;
				for (int x = maxX; x >= minX; x--)
				{
					bitX = bitX1 + (x - seedX1);
					if (bitImage[bitX] == minNone)
					{
						int minX_ = x, maxX_ = x;
						int minY_ = y, maxY_ = y;
						boolean touchesEdge = false;

						// we have an empty pixel at x, y.
						// Try to map out what kind of area this is by floodfilling
						// it...
						LinkedList<int[]> aPointsQueue = new LinkedList<int[]>();
						aPointsQueue.addLast(new int[]
						{ x, y });
						while (!aPointsQueue.isEmpty())
						{
							int[] aPoint = aPointsQueue.removeFirst();
							bitX = ((aPoint[1] - seedY1) * width) + (aPoint[0] - seedX1);
							if (bitImage[bitX] != minNone)
								continue;
							bitImage[bitX] = checked;

							if (aPoint[0] < minX_)
								minX_ = aPoint[0];
							if (aPoint[0] > maxX_)
								maxX_ = aPoint[0];
							if (aPoint[1] < minY_)
								minY_ = aPoint[1];
							if (aPoint[1] > maxY_)
								maxY_ = aPoint[1];

							Geo.fillNeighbours(neighbours, aPoint[0], aPoint[1], use8Neighbours);

							for (int i = 0; i < neighbours.length; i++)
							{
								neighX = neighbours[i][0];
								neighY = neighbours[i][1];
								if (neighX >= minX && neighY >= minY && neighX <= maxX && neighY <= maxY
										&& (ghostOverlay == null || ghostOverlay.hitTest(neighX, neighY)))
								{
									int bitZ = ((neighY - seedY1) * width) + (neighX - seedX1);
									if (bitImage[bitZ] == minNone)
									{
										aPointsQueue.addLast(new int[]
										{ neighX, neighY });
									}
								}
								else
								{
									// A neighbour outside the box or outside the ghost shape means
									// this region is open to the outside and must not be filled.
									touchesEdge = true;
								}
							}
						}

						if (touchesEdge)
						{
							for (int y2 = maxY_; y2 >= minY_; y2--)
							{
								int yt = (y2 - seedY1) * width;
								for (int x2 = maxX_; x2 >= minX_; x2--)
								{
									bitX = yt + (x2 - seedX1);
									if (bitImage[bitX] == checked)
									{
										bitImage[bitX] = minFound;
									}
								}
							}
						}
						else
						{
							// The area is enclosed by the selection, so add it
							// to the selection...
							for (int y2 = maxY_; y2 >= minY_; y2--)
							{
								int yt = (y2 - seedY1) * width;
								for (int x2 = maxX_; x2 >= minX_; x2--)
								{
									bitX = yt + (x2 - seedX1);
									if (bitImage[bitX] == checked)
									{
										bitImage[bitX] = marked;
										points = null;
									}
								}
							}

						}
					}
				}
			}

			// Regions marked 3 only told the scan to skip them; they go back to unselected before
			// the bit image is handed on.
			for (int y = maxY; y >= minY; y--)
			{
				int bitX1 = (y - seedY1) * width;
				for (int x = maxX; x >= minX; x--)
				{
					bitX = bitX1 + (x - seedX1);
					if (bitImage[bitX] == minFound)
					{
						bitImage[bitX] = minNone;
					}
				}
			}
		}

		graphOvrl = new ImGraphOvrl(im, frame.getSelectionSettings(), bitImage, points, graphOvrlRect, canvas);
		return graphOvrl;
	}

	/**
	 * Global selection: every pixel in the clamped area (and in the ghost shape, if any) that
	 * matches the seed is selected, whether or not it is connected to the seed. No edge points are
	 * collected.
	 */
	private ImGraphOvrl computeRectangleOverlay(BufferedImage im, int px, int py, int threshold, Rectangle seedRect,
			GhostDashLnShapeGraphOvrl ghostOverlay)
	{
		ImGraphOvrl graphOvrl = null;
		int imWidth = im.getWidth(), imHeight = im.getHeight();

		if ((px < 0 || py < 0) || (px >= imWidth || py >= imHeight))
			return graphOvrl;

		int seedPixel = im.getRGB(px, py);

		int alpha = ((seedPixel >> 24) & 0xff);
		if (alpha == 0)
			return graphOvrl;

		int seedX1, seedX2, seedY1, seedY2;
		seedX1 = seedRect.x;
		seedX2 = seedRect.x + seedRect.width;
		seedY1 = seedRect.y;
		seedY2 = seedRect.y + seedRect.height;

		int maxX = imWidth - 1, maxY = imHeight - 1;
		if (seedX1 < 0)
			seedX1 = 0;
		if (seedY1 < 0)
			seedY1 = 0;
		if (seedX2 < 0)
			seedX2 = 0;
		if (seedY2 < 0)
			seedY2 = 0;

		if (seedX1 > maxX)
			seedX1 = maxX;
		if (seedY1 > maxY)
			seedY1 = maxY;
		if (seedX2 > maxX)
			seedX2 = maxX;
		if (seedY2 > maxY)
			seedY2 = maxY;

		int width = seedX2 - seedX1 + 1, height = seedY2 - seedY1 + 1;
		// The bit image is indexed relative to the top left corner of the
		// clamped rectangle, i.e. index 0 refers to [seedX1, seedY1].
		Rectangle graphOvrlRect = new Rectangle(seedX1, seedY1, width, height);

		// One byte per pixel: 0 = not selected, 1 = selected...
		int bitX;
		byte[] bitImage = new byte[width * height];

		// Red, Green and Blue are treated as 3 separate channels. The pixels
		// selected will be within the threshold of the seed pixel on all
		// channels.
		int neighR, neighG, neighB;
		int minR, maxR, minG, maxG, minB, maxB;

		// At the maximum threshold every pixel matches, so colour tests are skipped and only the
		// ghost shape limits the result.
		if (threshold == 255)
		{
			for (int x = seedX1; x <= seedX2; x++)
			{
				bitX = x - seedX1;
				for (int y = seedY1; y <= seedY2; y++)
				{
					if (ghostOverlay == null || ghostOverlay.hitTest(x, y))
						bitImage[((y - seedY1) * width) + bitX] = 1;
				}
			}
		}
		else
		{
			int imCmpMode = toolbar.channelHelper.getSelectedChannel();
			if (0 == imCmpMode)
			{
				int[][] minddl = Cols.getRgbRanges(seedPixel, threshold);
				minR = minddl[0][0];
				maxR = minddl[0][1];
				minG = minddl[1][0];
				maxG = minddl[1][1];
				minB = minddl[2][0];
				maxB = minddl[2][1];

				for (int x = seedX1; x <= seedX2; x++)
				{
					bitX = x - seedX1;
					for (int y = seedY1; y <= seedY2; y++)
					{
						if (ghostOverlay == null || ghostOverlay.hitTest(x, y))
						{
							int data = im.getRGB(x, y);

							neighR = (data >> 16) & 0xff;
							neighG = (data >> 8) & 0xff;
							neighB = (data) & 0xff;

							if (neighR < minR || neighR > maxR || neighG < minG || neighG > maxG || neighB < minB
									|| neighB > maxB)
								continue;
							// Allocate this pixel...
							bitImage[((y - seedY1) * width) + bitX] = 1;
						}
					}
				}
			}
			else if (3 == imCmpMode)
			{
				float minL, maxL;

				float[] minmL = Cols.getBrightnessRange(seedPixel, threshold);
				minL = minmL[0];
				maxL = minmL[1];

				for (int x = seedX1; x <= seedX2; x++)
				{
					bitX = x - seedX1;
					for (int y = seedY1; y <= seedY2; y++)
					{
						if (ghostOverlay == null || ghostOverlay.hitTest(x, y))
						{
							int data = im.getRGB(x, y);
							float diff = ImUtils.brightness(data);

							if (!(diff >= minL && diff <= maxL))
								continue;
							// Allocate this pixel...
							bitImage[((y - seedY1) * width) + bitX] = 1;
						}
					}
				}
			}
			else if (1 == imCmpMode)
			{
				// As in the flood fill, a grey seed switches to saturation, with zero tolerance
				// unless the threshold is 255. The following saturation block picks this up.
				if (Cols.isGray(seedPixel) == true)
				{
					// Compare saturation instead; below the maximum threshold
					// no tolerance is allowed...
					imCmpMode = 2;
					if (threshold < 255)
					{
						threshold = 0;
					}
				}
				else
				{
					float minHue, maxHue, minHue1, maxHue1, minHue2, maxHue2;

					float[][] minmH = Cols.getHueRanges(seedPixel, threshold * 0.5f);
					minHue = minmH[0][0];
					maxHue = minmH[0][1];
					minHue1 = minmH[1][0];
					maxHue1 = minmH[1][1];
					minHue2 = minmH[2][0];
					maxHue2 = minmH[2][1];

					for (int x = seedX1; x <= seedX2; x++)
					{
						bitX = x - seedX1;
						for (int y = seedY1; y <= seedY2; y++)
						{
							if (ghostOverlay == null || ghostOverlay.hitTest(x, y))
							{
								int data = im.getRGB(x, y);
								float diff = ImUtils.hue(data);
								// discount achromatic pixels unless the
								// threshold is at its maximum...
								if (threshold != 255 && Cols.isGray(data) == true)
								{
									continue;
								}
								else if (!(diff >= minHue1 && diff <= maxHue1) && !(diff >= minHue2 && diff <= maxHue2)
										&& !(diff >= minHue && diff <= maxHue))
								{
									continue;
								}
								// Allocate this pixel...
								bitImage[((y - seedY1) * width) + bitX] = 1;
							}
						}
					}
				}
			}
			else if (4 == imCmpMode)
			{
				float minLum, maxLum;

				float[] minmT = Cols.getLightnessRange(seedPixel, threshold);
				minLum = minmT[0];
				maxLum = minmT[1];

				for (int x = seedX1; x <= seedX2; x++)
				{
					bitX = x - seedX1;
					for (int y = seedY1; y <= seedY2; y++)
					{
						if (ghostOverlay == null || ghostOverlay.hitTest(x, y))
						{
							int data = im.getRGB(x, y);
							float diff = ImUtils.lightness(data);

							if (!(diff >= minLum && diff <= maxLum))
								continue;
							// Allocate this pixel...
							bitImage[((y - seedY1) * width) + bitX] = 1;
						}
					}
				}
			}

			// This is a separate if so that it also handles the hue-to-saturation fallback set
			// above.
			if (2 == imCmpMode)
			{
				float minSat, maxSat;

				float[] minmS = Cols.getSaturationRange(seedPixel, threshold);
				minSat = minmS[0];
				maxSat = minmS[1];

				for (int x = seedX1; x <= seedX2; x++)
				{
					bitX = x - seedX1;
					for (int y = seedY1; y <= seedY2; y++)
					{
						if (ghostOverlay == null || ghostOverlay.hitTest(x, y))
						{
							int data = im.getRGB(x, y);
							float diff = ImUtils.saturation(data);

							if (!(diff >= minSat && diff <= maxSat))
								continue;
							// Allocate this pixel...
							bitImage[((y - seedY1) * width) + bitX] = 1;
						}
					}
				}
			}

		}

		// A null edge-point set is passed because the global pass does not trace an outline.
		graphOvrl = new ImGraphOvrl(im, frame.getSelectionSettings(), bitImage, null, graphOvrlRect, canvas);

		return graphOvrl;
	}
}
