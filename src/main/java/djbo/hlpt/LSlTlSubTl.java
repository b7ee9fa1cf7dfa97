/*
 * Implements the lasso selection sub-tool. The user draws a shape, and the selection shrinks
 * inward from the shape's outline by removing connected pixels that match the colour at the
 * toolbar anchor, within the slider's tolerance. onOverlayChanged runs floodFill on the image, or
 * on a copy with the overlays painted in. It then sets the resulting mask as the canvas selection,
 * or combines it with that selection according to the toolbar's new, union, minus or intersect
 * buttons. The toolbar's pendingGhostOverlay and imageOverlay hold the last shape and a stored
 * selection, so reapplyLastShape can rebuild the result when the slider or toggle changes, or when
 * the sub-tool deactivates.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class LSlTlSubTl extends SlTlSubTl {
	/**
	 * When selected, floodFill receives checkInner as true, so pixels inside the tightened outline
	 * that match the target colour are deselected as well; its state is read afresh on every
	 * reapplication.
	 */
	private JToggleButton includeInsideButton;
	/**
	 * Supplies the tolerance passed to floodFill, from 0 to 255; its minimum is the strength
	 * retried when a fill selects nothing.
	 */
	private ColChannelBar shrinkSlider;

	LSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl toolbar) {
		super(frame, canvas, toolbar);
	}

	@Override
	final JPanel createPanel() {
		// The starting value comes from the saved "scissors_lasso" preference, defaulting to 0;
		// moving the slider rebuilds the selection from the last drawn shape without a new drag.
		this.shrinkSlider = ColChannelBFactory.greyBar(128, 15, true, 0.0, 255.0, PFileManager.getInt("scissors_lasso", 0), (byte) 2, 1.0, new JLabel(UIUtils.loadIcon("small_lasso.gif")));
		this.shrinkSlider.attachTo(this.frame);
		this.shrinkSlider.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				LSlTlSubTl.this.reapplyLastShape();
			}
		}, false);
		this.includeInsideButton = UIUtils.createToggleButtonWithIcons(UIUtils.loadIcon("wandlass_ins.gif"), UIUtils.loadIcon("wandlass_no_ins.gif"), 7, 6,
				Lang.strings.lassoIncludeInsideTip);
		this.frame.installKeyBindings(this.includeInsideButton, null);
		// The initial state is read from the "scissors_lasso_inc_inside" preference, the same key
		// onActivate writes.
		this.includeInsideButton.setSelected(PFileManager.getBoolean("scissors_lasso_inc_inside", false));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(this.shrinkSlider.getPanel());
		panel.add(UIUtils.createSpacer(3, 1));
		panel.add(this.includeInsideButton);
		// Toggling also calls reapplyLastShape, so switching inner checking reworks the current
		// lasso result at once.
		this.includeInsideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LSlTlSubTl.this.reapplyLastShape();
			}
		});
		return panel;
	}

	@Override
	final void onActivate() {
		// Writes the same preference keys that createPanel reads, so createPanel must have run
		// first, otherwise both fields are still null.
		PFileManager.putInt("scissors_lasso", this.shrinkSlider.getRoundedValue());
		PFileManager.putBoolean("scissors_lasso_inc_inside", this.includeInsideButton.isSelected());
	}

	@Override
	final void updateInfo(PaintOpInfo info) {
		this.toolbar.onPress(info);
	}

	@Override
	final boolean hasOptions() {
		return true;
	}

	@Override
	final void onOverlayChanged(GhostDashLnShapeGraphOvrl shape) {
		BufferedImage image = this.canvas.getImage();
		// Outside "select new" mode the fill runs on a duplicate with the clear overlay and any
		// selection overlay drawn onto it, so the lasso tightens against the pixels as shown while
		// the canvas image itself is not painted on.
		if (!this.toolbar.selectNewButton.isSelected() && this.toolbar.clearOverlay != null) {
			// Work on a copy with the existing overlays painted in
			image = ImUtils.duplicate(image);
			Graphics2D g2d = image.createGraphics();
			this.toolbar.clearOverlay.paint(image, g2d);
			if (this.canvas.selection.hasOverlay()) {
				this.canvas.selection.getOverlay().paint(image, g2d);
			}
			g2d.dispose();
		}
		ImGraphOvrl newOverlay = null;
		// In minus or intersect mode with no current selection there is nothing to combine with,
		// so the fill is skipped and newOverlay stays null.
		if (!this.toolbar.selectMinusButton.isSelected() && !this.toolbar.selectIntersectButton.isSelected() || this.canvas.selection.hasOverlay()) {
			newOverlay = floodFill(image, this.toolbar.anchorX, this.toolbar.anchorY, this.shrinkSlider.getRoundedValue(), this.shrinkSlider.getMinInt(), shape,
					this.includeInsideButton.isSelected());
		}
		// A null result comes from a skipped fill, an anchor outside the image, a shape that gives
		// no start point, or an empty fill at minimum strength. It only records history and
		// repaints, leaving the selection, pendingGhostOverlay and the clear overlay untouched.
		if (newOverlay == null) {
			this.toolbar.commitToHistory();
			this.canvas.repaint();
		}
		else {
			// The selection is cleared and rebuilt on every call. Outside new mode, the stored
			// imageOverlay is unioned back in first, so each reapplication combines the fresh mask
			// with that stored overlay rather than with the previous lasso result.
			this.canvas.selection.clearSelection();
			this.toolbar.pendingGhostOverlay = shape;
			if (this.toolbar.selectNewButton.isSelected()) {
				this.canvas.selection.setOverlay(newOverlay);
			}
			else {
				if (this.toolbar.imageOverlay != null) {
					this.canvas.selection.unionOverlay(this.toolbar.imageOverlay, false);
				}
				if (this.toolbar.selectUnionButton.isSelected()) {
					this.canvas.selection.unionOverlay(newOverlay, true);
				}
				else if (this.toolbar.selectMinusButton.isSelected()) {
					this.canvas.selection.mergeOverlay(newOverlay);
				}
				else if (this.toolbar.selectIntersectButton.isSelected()) {
					this.canvas.selection.intersectOverlay(newOverlay);
				}
			}
			// The ghost overlay is dropped from pendingItems and the clear overlay hidden only
			// once a mask has been applied.
			this.toolbar.pendingItems.remove(this.toolbar.ghostOverlay);
			// Mode 2 is chosen when the combined selection still has an overlay, and mode 0 when
			// it does not.
			this.toolbar.setMode(this.canvas.selection.hasOverlay() ? (byte) 2 : (byte) 0);
			this.toolbar.setClearOverlayVisible(false);
			this.canvas.repaint();
		}
	}

	@Override
	final void onDeactivate() {
		// Rebuilds from the last shape with the current slider and toggle values, so settings
		// changed since the drag take effect before the tool is left.
		reapplyLastShape();
	}

	/**
	 * Does nothing while pendingGhostOverlay is null. imageOverlay is taken from the current
	 * selection only when it is empty, so the overlay captured by the first reapply is reused by
	 * every later one until something else resets it.
	 */
	final void reapplyLastShape() {
		if (this.toolbar.pendingGhostOverlay != null) {
			if (this.toolbar.imageOverlay == null) {
				this.toolbar.imageOverlay = this.canvas.selection.getOverlay();
			}
			onOverlayChanged(this.toolbar.pendingGhostOverlay);
		}
	}

	/**
	 * Builds a mask over the shape's bounds, clipped to the image, in which every pixel starts
	 * selected. A breadth-first walk from the snapped start point deselects connected pixels whose
	 * channel value lies in the tolerance range of the anchor colour, then clips the mask to the
	 * shape and, with checkInner, clears matching pixels in the inner box. Returns null when (x,
	 * y) lies outside the image, when the shape gives no start point, or when an empty result also
	 * stays empty at the minimum tolerance.
	 */
	private ImGraphOvrl floodFill(BufferedImage image, int x, int y, int tolerance, int minTolerance, GhostDashLnShapeGraphOvrl shape, boolean checkInner) {
		ImGraphOvrl newOverlay = null;
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		if (x >= 0 && y >= 0 && x < imageWidth && y < imageHeight) {
			int targetRgb = image.getRGB(x, y);
			int[][] neighbours = new int[4][2];
			// Bounds are clamped to the image at both ends and treated as inclusive. For example,
			// bounds x = -5 and width 20 on a 10-pixel-wide image give boundsX1 0, boundsX2
			// min(15, 9) = 9, and a mask width of 9 - 0 + 1 = 10.
			Rectangle bounds = shape.getBounds();
			int boundsX1 = bounds.x;
			int boundsX2 = bounds.x + bounds.width;
			int boundsY1 = bounds.y;
			int boundsY2 = bounds.y + bounds.height;
			int maxX = imageWidth - 1;
			int maxY = imageHeight - 1;
			if (boundsX1 < 0) {
				boundsX1 = 0;
			}
			if (boundsY1 < 0) {
				boundsY1 = 0;
			}
			if (boundsX2 < 0) {
				boundsX2 = 0;
			}
			if (boundsY2 < 0) {
				boundsY2 = 0;
			}
			if (boundsX1 > maxX) {
				boundsX1 = maxX;
			}
			if (boundsY1 > maxY) {
				boundsY1 = maxY;
			}
			if (boundsX2 > maxX) {
				boundsX2 = maxX;
			}
			if (boundsY2 > maxY) {
				boundsY2 = maxY;
			}
			Rectangle floodBounds = new Rectangle(boundsX1, boundsY1, boundsX2 - boundsX1 + 1, boundsY2 - boundsY1 + 1);
			int width = floodBounds.width;
			int height = floodBounds.height;
			// With no snapped point, no mask is built and newOverlay stays null.
			Point snapped = shape.snapToShape(x, y, floodBounds);
			if (snapped != null) {
				int innerMinX = Integer.MAX_VALUE;
				int innerMaxX = Integer.MIN_VALUE;
				int innerMinY = Integer.MAX_VALUE;
				int innerMaxY = Integer.MIN_VALUE;
				// The queue holds {x, y} pairs and may hold a pixel more than once; the opaque
				// check on dequeue turns repeats into no-ops.
				LinkedList queue = new LinkedList();
				queue.addLast(new int[] { snapped.x, snapped.y });
				// 1 = still selected, 0 = reached by the shrinking lasso
				byte[] opaque = new byte[width * height];
				Arrays.fill(opaque, (byte) 1);
				int channel = this.toolbar.channelHelper.getSelectedChannel();
				// Ranges for all channels are computed up front from the anchor colour, though
				// only the selected channel's are used. Hue gets half the tolerance and three
				// ranges, and a neighbour matches if its hue falls in any one of them.
				int[][] rgbBounds = Cols.getRgbRanges(targetRgb, tolerance);
				int tolR = rgbBounds[0][0];
				int tolRMax = rgbBounds[0][1];
				int tolG = rgbBounds[1][0];
				int tolGMax = rgbBounds[1][1];
				int tolB = rgbBounds[2][0];
				int tolBMax = rgbBounds[2][1];
				float[] brightnessBounds = Cols.getBrightnessRange(targetRgb, tolerance);
				float minBrightness = brightnessBounds[0];
				float maxBrightness = brightnessBounds[1];
				float[] satBounds = Cols.getSaturationRange(targetRgb, tolerance);
				float minSat = satBounds[0];
				float maxSat = satBounds[1];
				float[][] hueBounds = Cols.getHueRanges(targetRgb, tolerance * 0.5F);
				float fixedMinValue = hueBounds[0][0];
				float fixedMaxValue = hueBounds[0][1];
				float minTarget = hueBounds[1][0];
				float maxTarget = hueBounds[1][1];
				float minModified = hueBounds[2][0];
				float maxModified = hueBounds[2][1];
				float[] lightnessBounds = Cols.getLightnessRange(targetRgb, tolerance);
				float minLightness = lightnessBounds[0];
				float maxLightness = lightnessBounds[1];
				int rgb;
				int pix2;
				int col;
				int py;
				int row;
				float hue;
				// Every channel branch runs the same walk. A dequeued pixel still at 1 is set to
				// 0, each in-bounds neighbour within the channel range is queued, and with
				// checkInner each non-matching neighbour widens the inner box. The start pixel is
				// cleared whatever its colour. As an index example, boundsX1 10, boundsY1 20,
				// width 50 and pixel (12, 23) give (23 - 20) * 50 + (12 - 10) = 152.
				if (0 == channel) {
					while (!queue.isEmpty()) {
						int[] point = (int[]) queue.removeFirst();
						pix2 = point[0];
						col = point[1];
						py = (col - boundsY1) * width + (pix2 - boundsX1);
						if (opaque[py] != 0) {
							opaque[py] = 0;
							Geo.fillNeighbours(neighbours, pix2, col, false);
							int i = 3;
							while (i >= 0) {
								row = neighbours[i][0];
								py = neighbours[i][1];
								if (row >= boundsX1 && py >= boundsY1 && row <= boundsX2 && py <= boundsY2) {
									int r1 = (rgb = image.getRGB(row, py)) >> 16 & 255;
									int g1 = rgb >> 8 & 255;
									int b = rgb & 255;
									// Channel 0 needs red, green and blue each inside its own
									// range; one component outside makes the neighbour a boundary.
									if (r1 >= tolR && r1 <= tolRMax && g1 >= tolG && g1 <= tolGMax && b >= tolB && b <= tolBMax) {
										queue.addLast(new int[] { row, py });
									}
									else if (checkInner) {
										if (row < innerMinX) {
											innerMinX = row;
										}
										if (row > innerMaxX) {
											innerMaxX = row;
										}
										if (py < innerMinY) {
											innerMinY = py;
										}
										if (py > innerMaxY) {
											innerMaxY = py;
										}
									}
								}
								--i;
							}
						}
					}
				}
				else if (3 == channel) {
					while (!queue.isEmpty()) {
						int[] point = (int[]) queue.removeFirst();
						pix2 = point[0];
						col = point[1];
						py = (col - boundsY1) * width + (pix2 - boundsX1);
						if (opaque[py] != 0) {
							opaque[py] = 0;
							Geo.fillNeighbours(neighbours, pix2, col, false);
							int i = 3;
							while (i >= 0) {
								row = neighbours[i][0];
								py = neighbours[i][1];
								if (row >= boundsX1 && py >= boundsY1 && row <= boundsX2 && py <= boundsY2) {
									rgb = image.getRGB(row, py);
									float level = ImUtils.brightness(rgb);
									if (level >= minBrightness && level <= maxBrightness) {
										queue.addLast(new int[] { row, py });
									}
									else if (checkInner) {
										if (row < innerMinX) {
											innerMinX = row;
										}
										if (row > innerMaxX) {
											innerMaxX = row;
										}
										if (py < innerMinY) {
											innerMinY = py;
										}
										if (py > innerMaxY) {
											innerMaxY = py;
										}
									}
								}
								--i;
							}
						}
					}
				}
				else if (1 == channel) {
					// Grey pixels have no hue, so fall back to the saturation channel
					if (Cols.isGray(targetRgb)) {
						// Setting channel to 2 hands this fill to the separate saturation block
						// below, and later to the saturation branch of the inner check.
						channel = 2;
					}
					else {
						while (!queue.isEmpty()) {
							int[] point = (int[]) queue.removeFirst();
							pix2 = point[0];
							col = point[1];
							py = (col - boundsY1) * width + (pix2 - boundsX1);
							if (opaque[py] != 0) {
								opaque[py] = 0;
								Geo.fillNeighbours(neighbours, pix2, col, false);
								int i = 3;
								while (i >= 0) {
									row = neighbours[i][0];
									py = neighbours[i][1];
									if (row >= boundsX1 && py >= boundsY1 && row <= boundsX2 && py <= boundsY2) {
										rgb = image.getRGB(row, py);
										hue = ImUtils.hue(rgb);
										// A neighbour stops the walk when it is grey, unless
										// tolerance is 255, or when its hue lies outside all three
										// ranges. At tolerance 255, grey pixels are judged by hue
										// alone.
										if (255 != tolerance && Cols.isGray(rgb) || (!(hue >= minTarget) || !(hue <= maxTarget))
												&& (!(hue >= minModified) || !(hue <= maxModified)) && (!(hue >= fixedMinValue) || !(hue <= fixedMaxValue))) {
											if (checkInner) {
												if (row < innerMinX) {
													innerMinX = row;
												}
												if (row > innerMaxX) {
													innerMaxX = row;
												}
												if (py < innerMinY) {
													innerMinY = py;
												}
												if (py > innerMaxY) {
													innerMaxY = py;
												}
											}
										}
										else {
											queue.addLast(new int[] { row, py });
										}
									}
									--i;
								}
							}
						}
					}
				}
				else if (4 == channel) {
					while (!queue.isEmpty()) {
						int[] point = (int[]) queue.removeFirst();
						pix2 = point[0];
						col = point[1];
						py = (col - boundsY1) * width + (pix2 - boundsX1);
						if (opaque[py] != 0) {
							opaque[py] = 0;
							Geo.fillNeighbours(neighbours, pix2, col, false);
							int i = 3;
							while (i >= 0) {
								row = neighbours[i][0];
								py = neighbours[i][1];
								if (row >= boundsX1 && py >= boundsY1 && row <= boundsX2 && py <= boundsY2) {
									rgb = image.getRGB(row, py);
									hue = ImUtils.lightness(rgb);
									if (hue >= minLightness && hue <= maxLightness) {
										queue.addLast(new int[] { row, py });
									}
									else if (checkInner) {
										if (row < innerMinX) {
											innerMinX = row;
										}
										if (row > innerMaxX) {
											innerMaxX = row;
										}
										if (py < innerMinY) {
											innerMinY = py;
										}
										if (py > innerMaxY) {
											innerMaxY = py;
										}
									}
								}
								--i;
							}
						}
					}
				}
				// This is a plain if rather than an else-if, so a grey target switched to channel
				// 2 in the hue branch is still filled here.
				if (2 == channel) {
					while (!queue.isEmpty()) {
						int[] point = (int[]) queue.removeFirst();
						pix2 = point[0];
						col = point[1];
						py = (col - boundsY1) * width + (pix2 - boundsX1);
						if (opaque[py] != 0) {
							opaque[py] = 0;
							Geo.fillNeighbours(neighbours, pix2, col, false);
							int i = 3;
							while (i >= 0) {
								row = neighbours[i][0];
								py = neighbours[i][1];
								if (row >= boundsX1 && py >= boundsY1 && row <= boundsX2 && py <= boundsY2) {
									rgb = image.getRGB(row, py);
									hue = ImUtils.saturation(rgb);
									if (hue >= minSat && hue <= maxSat) {
										queue.addLast(new int[] { row, py });
									}
									else if (checkInner) {
										if (row < innerMinX) {
											innerMinX = row;
										}
										if (row > innerMaxX) {
											innerMaxX = row;
										}
										if (py < innerMinY) {
											innerMinY = py;
										}
										if (py > innerMaxY) {
											innerMaxY = py;
										}
									}
								}
								--i;
							}
						}
					}
				}
				if (shape != null) {
					// Keep only pixels that lie inside the drawn shape
					for (pix2 = 0; pix2 < width; ++pix2) {
						// In this loop pix2 and py are mask offsets and col and row are the
						// matching image x and y, so hitTest gets image coordinates while i
						// indexes the mask.
						col = boundsX1 + pix2;
						for (py = 0; py < height; ++py) {
							row = boundsY1 + py;
							int i = py * width + pix2;
							if (opaque[i] != 0 && !shape.hitTest(col, row)) {
								opaque[i] = 0;
							}
						}
					}
				}
				// innerMinX still at Integer.MAX_VALUE means the walk never met a non-matching
				// neighbour, so there is no box to scan. A matching pixel inside the box is
				// deselected even if the walk never reached it, such as a region enclosed by
				// differently coloured pixels.
				if (checkInner && innerMinX != Integer.MAX_VALUE) {
					// Deselect inner pixels that match the clicked colour
					if (0 == channel) {
						for (pix2 = innerMinX; pix2 <= innerMaxX; ++pix2) {
							col = pix2 - boundsX1;
							for (py = innerMinY; py <= innerMaxY; ++py) {
								rgb = image.getRGB(pix2, py);
								int r2 = rgb >> 16 & 255;
								int g2 = rgb >> 8 & 255;
								int b2 = rgb & 255;
								if (r2 >= tolR && r2 <= tolRMax && g2 >= tolG && g2 <= tolGMax && b2 >= tolB && b2 <= tolBMax) {
									int i = (py - boundsY1) * width + col;
									if (opaque[i] == 1) {
										opaque[i] = 0;
									}
								}
							}
						}
					}
					else if (3 == channel) {
						for (pix2 = innerMinX; pix2 <= innerMaxX; ++pix2) {
							col = pix2 - boundsX1;
							for (py = innerMinY; py <= innerMaxY; ++py) {
								hue = ImUtils.brightness(image.getRGB(pix2, py));
								if (hue >= minBrightness && hue <= maxBrightness) {
									int i = (py - boundsY1) * width + col;
									if (opaque[i] == 1) {
										opaque[i] = 0;
									}
								}
							}
						}
					}
					else if (2 == channel) {
						for (pix2 = innerMinX; pix2 <= innerMaxX; ++pix2) {
							col = pix2 - boundsX1;
							for (py = innerMinY; py <= innerMaxY; ++py) {
								hue = ImUtils.saturation(image.getRGB(pix2, py));
								if (hue >= minSat && hue <= maxSat) {
									int i = (py - boundsY1) * width + col;
									if (opaque[i] == 1) {
										opaque[i] = 0;
									}
								}
							}
						}
					}
					else if (1 == channel) {
						for (pix2 = innerMinX; pix2 <= innerMaxX; ++pix2) {
							col = pix2 - boundsX1;
							for (py = innerMinY; py <= innerMaxY; ++py) {
								rgb = image.getRGB(pix2, py);
								hue = ImUtils.hue(rgb);
								// This negates the walk's stop test, so an inner pixel is
								// deselected exactly when the walk would have queued it as a
								// neighbour.
								if ((255 == tolerance || !Cols.isGray(rgb)) && (hue >= minTarget && hue <= maxTarget || hue >= minModified && hue <= maxModified || hue
										>= fixedMinValue && hue <= fixedMaxValue)) {
									int i = (py - boundsY1) * width + col;
									if (opaque[i] == 1) {
										opaque[i] = 0;
									}
								}
							}
						}
					}
					else if (4 == channel) {
						for (pix2 = innerMinX; pix2 <= innerMaxX; ++pix2) {
							col = pix2 - boundsX1;
							for (py = innerMinY; py <= innerMaxY; ++py) {
								hue = ImUtils.lightness(image.getRGB(pix2, py));
								if (hue >= minLightness && hue <= maxLightness) {
									int i = (py - boundsY1) * width + col;
									if (opaque[i] == 1) {
										opaque[i] = 0;
									}
								}
							}
						}
					}
				}
				// The mask row width is floodBounds.width, so opaque and floodBounds must be
				// passed together.
				newOverlay = new ImGraphOvrl(image, this.frame.getSelectionSettings(), opaque, null, floodBounds, this.canvas);
				// An empty result is dropped unless the minimum strength would select something
				ImGraphOvrl retryOverlay;
				// For example, slider 40 with minimum 0 and an empty mask retries at 0. If that is
				// null or empty the result is null; otherwise the first, empty mask is returned. A
				// tolerance equal to the minimum skips the retry, which ends the recursion.
				if (newOverlay.isEmpty() && (tolerance == minTolerance || (retryOverlay =
						floodFill(image, x, y, minTolerance, minTolerance, shape, checkInner)) == null || retryOverlay.isEmpty())) {
					newOverlay = null;
				}
			}
		}
		return newOverlay;
	}
}
