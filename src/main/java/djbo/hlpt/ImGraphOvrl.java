package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

final class ImGraphOvrl extends AbstractGraphOvrl implements Animatable
{
	private static final Color darkDash = new Color(45,45,45,230);
	private static final Color lightDash = new Color(240,240,240, 230);

	private BufferedImage image;//an ARGB BufferedImage that is the same size as this image rectangle
	private Graphics2D graphics;
	private int posX, posY;//the image rectangle's movable location
	private int shiftX, shiftY;//accumulated translation, added to the edge points when they are drawn
	private int width, height;//image width, height, never smaller than 1
	private float opacity;
	private boolean locked;

	/**
	 * The edge pixels of the image, each with flags for its sides that border
	 * a transparent pixel or the image border.
	 */
	private EdgePoints edgePoints;

	/**
	 * The edge points scaled to the zoom they were last drawn at; null after the edges are rebuilt.
	 */
	private GhostLinePointsCacheAtCurrentZoom zoomCache;

	/**
	 * Set when this overlay is active for animation.
	 */
	private boolean active;

	/**
	 * Used for animation of the marching ants when edges are being drawn.
	 */
	private int dashPhase;

	/**
	 * Used for animation of the marching ants when edges are being drawn.
	 */
	private long lastFrameTime;

	/**
	 * Set to true when this image is found to have no pixels
	 * that are not fully transparent.
	 */
	private boolean empty;

	/**
	 * Creates an overlay from the pixels of the paint image inside the ghost shape,
	 * or returns null if the shape is empty, lies outside the paint image
	 * or covers only fully transparent pixels.
	 */
	static ImGraphOvrl createFromImage(GhostDashLnShapeGraphOvrl ovrl, BufferedImage paintImage, float opacity, ImCanv ppnl)
	{
		HShape shape = ovrl.getHitShape(false, true);
		if (shape == null)
		{
			return null;
		}
		//check that the shape is not empty
		Rectangle bds = shape.getBounds();
		Rectangle overlap = bds.intersection( new Rectangle(paintImage.getWidth(), paintImage.getHeight()) );
		if (overlap.width <= 0 || overlap.height <= 0)
		{
			return null;
		}
		ImGraphOvrl iovrl = new ImGraphOvrl(paintImage, shape, opacity, ppnl);
		if (!hasOpaquePixel(iovrl))//determine if any part is not fully transparent
		{
			iovrl = null;
		}
		else
		{
			iovrl.rebuildEdges();
			iovrl.setActive(true);
		}
		return iovrl;
	}

	//same as createFromImage() above except creates it from paint rather than paintImage
	static ImGraphOvrl createFromPaint(GhostDashLnShapeGraphOvrl ovrl, Paint paint, float opacity, ImCanv ppnl)
	{
		HShape shape = ovrl.getHitShape(false, true);
		if (shape == null)
		{
			return null;
		}
		//check that the shape is not empty
		Rectangle bds = shape.getBounds();
		if (bds.width <= 0 || bds.height <= 0)
		{
			return null;
		}

		ImGraphOvrl iovrl = new ImGraphOvrl(paint, shape, opacity, ppnl);
		if (!hasOpaquePixel(iovrl))//determine if any part is not fully transparent
		{
			iovrl = null;
		}
		else
		{
			iovrl.rebuildEdges();
			iovrl.setActive(true);
		}
		return iovrl;
	}

	/**
	 * Restores an overlay from its saved state and pixels.
	 */
	ImGraphOvrl(ImageGraphicOverlayData dat, BufferedImage img, int scaledW, int scaledH, ImCanv ppnl)
	{
		this(0, 0, dat.width, dat.height, ppnl.frame.getSelectionSettings(), ppnl);
		restoreState(dat, img, scaledW, scaledH);
	}

	/**
	 * Creates an overlay from the pixels of the image under a 1-bit mask of the given bounds,
	 * trimmed to the set pixels of the mask. The edge points are rebuilt unless given.
	 */
	ImGraphOvrl(BufferedImage image, float opacity, byte[] maskBytes, EdgePoints pnts, Rectangle pasteBounds, ImCanv ppnl)
	{
		super(ppnl);
		BufferedImage img = maskToImage(maskBytes, pasteBounds);
		ImUtils.TrimmedImageIncSection trimResult = ImUtils.trim(img);
		img = trimResult.image;
		// The trimmed mask is kept in img and the result's reference dropped.
		trimResult.image = null;
		Rectangle loc;
		if (trimResult.blank)
		{
			// An empty mask still gives a 1 by 1 image through allocateImage, and the overlay is
			// flagged empty.
			loc = new Rectangle(0, 0, 0, 0);
			empty = true;//the mask has no set pixels
		}
		else
		{
			loc = new Rectangle(pasteBounds.x + trimResult.bounds.x, pasteBounds.y + trimResult.bounds.y, trimResult.bounds.width, trimResult.bounds.height);
		}
		posX = loc.x;
		posY = loc.y;
		allocateImage(loc.width, loc.height);
		this.opacity = opacity;
		copyMaskedPixels(image, loc, img, loc);
		if (pnts == null)
		{
			rebuildEdges();
		}
		else
		{
			// Given points are sorted like rebuilt ones so the dashes are drawn in the same order.
			pnts.points = Geo.sort(pnts.points);
			edgePoints = pnts;
		}
		setActive(true);
	}

	ImGraphOvrl(BufferedImage image, int x, int y, float opacity, ImCanv ppnl)
	{
		super(ppnl);
		this.opacity = opacity;
		setImageAt(image, x, y);
		rebuildEdges();
		setActive(true);
	}

	/**
	 * Combines two overlays: 'U' their union, 'M' the first without the second,
	 * 'I' their intersection.
	 */
	ImGraphOvrl(ImGraphOvrl o1, ImGraphOvrl o2, char op, float opacity, ImCanv ppnl)
	{
		super(ppnl);
		this.opacity = opacity;
		if (op == 'U')
		{
			setImageAt(unionImages(o1,o2,ppnl), Math.min(o1.getPosX(),o2.getPosX()), Math.min(o1.getPosY(),o2.getPosY()));
		}
		else
		if (op == 'M')
		{
			setImageAt(subtractImages(o1,o2,ppnl), o1.getPosX(), o1.getPosY());
		}
		else
		if (op == 'I')
		{
			setImageAt(intersectImages(o1,o2,ppnl), o1.getPosX(), o1.getPosY());
		}
		rebuildEdges();
		setActive(true);
		// Combining can leave no covered pixel, for example an intersection of disjoint overlays,
		// which is recorded instead of returning null.
		empty = !hasOpaquePixel(this);
	}

	/**
	 * Returns an image covering both overlays, where the first overlay's pixels win.
	 */
	private BufferedImage unionImages(ImGraphOvrl o1, ImGraphOvrl o2, ImageObserver ob)
	{
		BufferedImage b1 = o1.getImage();
		int dx1 = o1.getPosX();
		int dy1 = o1.getPosY();

		BufferedImage b2 = o2.getImage();
		int dx2 = o2.getPosX();
		int dy2 = o2.getPosY();

		int w2 = dx2 + b2.getWidth() - 1;
		int h2 = dy2 + b2.getHeight() - 1;
		int w1 = dx1 + b1.getWidth() - 1;
		int h1 = dy1 + b1.getHeight() - 1;
		//the left and top offsets are minimums
		int lt = Math.min(dx2,dx1);
		int tp = Math.min(dy2,dy1);
		//the right and bottom offsets are maximums
		w1 = Math.max(w2,w1) - lt + 1;
		h1 = Math.max(h2,h1) - tp + 1;
		BufferedImage img = ImUtils.createArgb(w1, h1);
		Graphics2D gr = img.createGraphics();
		gr.setComposite(AlphaComposite.Src);
		gr.drawImage(b1, dx1 - lt, dy1 - tp, ob);
		gr.setComposite( new Composite()
		{
			public CompositeContext createContext(ColorModel src, ColorModel dst, RenderingHints hints)
			{
				return new CompositeContext()
				{
					public void dispose()
					{}
					public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
					{
						// The raster sizes may differ at the clip edges, so only their common area
						// is visited.
						int w = Math.min(src.getWidth(), dstIn.getWidth()) - 1;
						int h = Math.min(src.getHeight(), dstIn.getHeight()) - 1;
						int[] srcPixel = new int[4];
						int[] dstPixel = new int[4];

						for (int x = w;x >= 0;x--)
						{
							for (int y = h;y >= 0;y--)
							{
								dstIn.getPixel(x,y,dstPixel);
								// A destination pixel counts as empty only when all four samples
								// are 0, so the first image keeps every pixel it covers, even
								// translucent ones.
								if (dstPixel[0] == 0 && dstPixel[1] == 0 && dstPixel[2] == 0 && dstPixel[3] == 0)//only fill where the first image is empty
								{
									src.getPixel(x,y,srcPixel);
									dstOut.setPixel(x,y,srcPixel);
								}
							}
						}
					}
				};
			}
		});
		gr.drawImage(b2, dx2 - lt, dy2 - tp, ob);
		gr.dispose();
		return img;
	}

	/**
	 * Returns the first overlay's image with the second overlay's coverage removed.
	 */
	private BufferedImage subtractImages(ImGraphOvrl o1, ImGraphOvrl o2, ImageObserver ob)
	{
		BufferedImage b1 = o1.getImage();
		int dx1 = o1.getPosX();
		int dy1 = o1.getPosY();
		int w1 = o1.getWidth2();
		int h1 = o1.getHeight();

		BufferedImage b2 = o2.getImage();
		int dx2 = o2.getPosX();
		int dy2 = o2.getPosY();

		BufferedImage img = ImUtils.createArgb(w1, h1);
		Graphics2D gr = img.createGraphics();
		gr.setComposite(AlphaComposite.Src);
		gr.drawImage(b1, 0, 0, ob);
		gr.setComposite( new Composite()
		{
			public CompositeContext createContext(ColorModel src, ColorModel dst, RenderingHints hints)
			{
				return new CompositeContext()
				{
					public void dispose()
					{}
					public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
					{
						int w = dstIn.getWidth() - 1;
						int h = dstIn.getHeight() - 1;
						int[] srcPixel = new int[4];
						int[] dstPixel = new int[4];
						int[] clearPixel = new int[]{0,0,0,0};

						for (int x = w;x >= 0;x--)
						{
							for (int y = h;y >= 0;y--)
							{
								src.getPixel(x,y,srcPixel);
								int sa = srcPixel[3];
								// Full coverage by the second image clears the pixel; partial
								// coverage scales the alpha by 1 minus it, for example da 200 and
								// sa 51 give round(200*0.8)=160.
								if (sa == 255)//fully covered by the second image
								{
									dstOut.setPixel(x,y,clearPixel);
								}
								else
								{
									dstIn.getPixel(x,y,dstPixel);
									int da = dstPixel[3];
									if (dstPixel[0] == 0 && dstPixel[1] == 0 && dstPixel[2] == 0 && da == 0)
									{
										dstOut.setPixel(x,y,clearPixel);
									}
									else
									{
										if (sa == 0)//not covered, keep the first image's pixel
										{
											dstOut.setPixel(x,y,dstPixel);
										}
										else//reduce the alpha by the second image's coverage
										{
											dstPixel[3] = Math.round((da/255f) * ((255-sa)/255f) * 255f);
											dstOut.setPixel(x,y,dstPixel);
										}
									}
								}
							}
						}
					}
				};
			}
		});
		gr.drawImage(b2, dx2 - dx1, dy2 - dy1, ob);
		gr.dispose();
		return img;
	}

	/**
	 * Returns the first overlay's image limited to where the second overlay has pixels.
	 */
	private BufferedImage intersectImages(ImGraphOvrl o1, ImGraphOvrl o2, ImageObserver ob)
	{
		BufferedImage b1 = o1.getImage();
		int dx1 = o1.getPosX();
		int dy1 = o1.getPosY();
		int w1 = o1.getWidth2();
		int h1 = o1.getHeight();

		BufferedImage b2 = o2.getImage();
		int dx2 = o2.getPosX();
		int dy2 = o2.getPosY();

		BufferedImage img = ImUtils.createArgb(w1, h1);
		Graphics2D gr = img.createGraphics();
		gr.setComposite(AlphaComposite.Src);
		// The clip keeps the first image only where the second image's rectangle lies, since the
		// composite below runs only under the second image's drawing.
		gr.setClip( new Rectangle(dx2 - dx1, dy2 - dy1, b2.getWidth(), b2.getHeight()) );
		gr.drawImage(b1, 0, 0, ob);
		gr.setComposite( new Composite()
		{
			public CompositeContext createContext(ColorModel src, ColorModel dst, RenderingHints hints)
			{
				return new CompositeContext()
				{
					public void dispose()
					{}
					public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
					{
						int w = dstIn.getWidth() - 1;
						int h = dstIn.getHeight() - 1;
						int[] srcPixel = new int[4];
						int[] dstPixel = new int[4];
						int[] clearPixel = new int[]{0,0,0,0};

						for (int x = w;x >= 0;x--)
						{
							for (int y = h;y >= 0;y--)
							{
								dstIn.getPixel(x,y,dstPixel);
								src.getPixel(x,y,srcPixel);
								int sa = srcPixel[3];
								// Full coverage keeps the pixel; partial coverage scales its
								// alpha, for example da 200 and sa 128 give
								// round(200*128/255)=100.
								if (sa == 255)//fully covered by the second image, keep the first image's pixel
								{
									dstOut.setPixel(x,y,dstPixel);
								}
								else
								{
									int da = dstPixel[3];
									if (dstPixel[0] == 0 && dstPixel[1] == 0 && dstPixel[2] == 0 && da == 0)
									{
										dstOut.setPixel(x,y,clearPixel);
									}
									else
									{
										if (srcPixel[0] == 0 && srcPixel[1] == 0 && srcPixel[2] == 0 && srcPixel[3] == 0)
										{
											dstOut.setPixel(x,y,clearPixel);
										}
										else//scale the alpha by the second image's coverage
										{
											dstPixel[3] = Math.round((da/255f) * (sa/255f) * 255f);
											dstOut.setPixel(x,y,dstPixel);
										}
									}
								}
							}
						}
					}
				};
			}
		});
		gr.drawImage(b2, dx2 - dx1, dy2 - dy1, ob);
		gr.dispose();
		return img;
	}

	private ImGraphOvrl(int x, int y, int width, int height, float decimalOpacity, ImCanv ppnl)
	{
		super(ppnl);
		posX = x;
		posY = y;
		allocateImage(width, height);
		opacity = decimalOpacity;
	}

	private ImGraphOvrl(Rectangle bounds, float decimalOpacity, ImCanv ppnl)
	{
		this(bounds.x, bounds.y, bounds.width, bounds.height, decimalOpacity, ppnl);
	}

	/**
	 * Copies the pixels of the paint image inside the shape, limited to the paint image bounds.
	 */
	private ImGraphOvrl(BufferedImage paintImage, HShape shape, float decimalOpacity, ImCanv ppnl)
	{
		// This image only covers the part of the shape inside the paint image.
		this(shape.getBounds().intersection( new Rectangle(paintImage.getWidth(), paintImage.getHeight()) ), decimalOpacity, ppnl);
		Rectangle bds = shape.getBounds();
		// A shape reaching past the top or left of the paint image has its bounds clipped to 0, so
		// its negative offset is passed in to line the shape up with the clipped image.
		fillShape(paintImage, null, shape, bds.x < 0 ? bds.x : 0, bds.y < 0 ? bds.y : 0);
	}
	
	private ImGraphOvrl(Paint paint, HShape shape, float decimalOpacity, ImCanv ppnl)
	{
		this(shape.getBounds(), decimalOpacity, ppnl);
		fillShape(null, paint, shape, 0, 0);
	}


	/**
	 * Creates the image with dims width, height, both at least 1.
	 */
	private void allocateImage(int pwidth, int pheight)
	{
		width = pwidth;
		height = pheight;
		// A zero size is raised to 1 because a BufferedImage cannot be zero wide or high.
		if (width == 0) width = 1;
		if (height == 0) height = 1;
		replaceImage( ImUtils.createArgb(width, height) );
	}

	/**
	 * Builds a 1-bit image from a row-major mask in which 1 marks a set pixel.
	 */
	private static BufferedImage maskToImage(byte[] maskBytes, Rectangle bounds)
	{
		int w = bounds.width;
		int h = bounds.height;
		int[] setBit = {1};
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		WritableRaster r = img.getRaster();
		for (int y = h-1;y >= 0;y--)
		{
			int w_y = y * w;
			for (int x = w-1;x >= 0;x--)
			{
				if (maskBytes[w_y+x] == 1)
				{
					r.setPixel(x, y, setBit);
				}
			}
		}
		return img;
	}

	/**
	 * Sets the image, converted to ARGB if it is not translucent, at the given location
	 * and creates a new graphics for it. The edge points are not rebuilt.
	 */
	private void setImageAt(BufferedImage img, int x, int y)
	{
		// Opaque or bitmask images are converted to ARGB so that partial alpha can be written into
		// them.
		if (img.getTransparency() != Transparency.TRANSLUCENT)
		{
			img = ImUtils.convertToType(img, BufferedImage.TYPE_INT_ARGB);
		}

		if (graphics != null)
		{
			graphics.dispose();
		}
		int w = img.getWidth();
		int h = img.getHeight();
		//set bounds of this ovrl object
		posX = x;
		posY = y;
		width = w;
		height = h;
		if (width == 0)
		{
			width = 1;
		}
		if (height == 0)
		{
			height = 1;
		}
		image = img;
		graphics = image.createGraphics();
		// A new graphics loses all settings, so the render settings are applied again each time.
		canvas.setUpGraphics(graphics);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	}

	private void replaceImage(BufferedImage img)
	{
		setImageAt(img, posX, posY);
	}

	final void setOpacity(float decimalOpacity)
	{
		opacity = decimalOpacity;
	}

	final float getOpacity()
	{
		return opacity;
	}

	/**
	 * Fills the shape into this image, either with the paint or with the pixels of the given image.
	 * totalX, totalY are subtracted from the shape location to get the image offset.
	 */
	private void fillShape(BufferedImage img, Paint paint, HShape shape, int totalX, int totalY)
	{
		if ((img == null && paint == null) || shape == null)
		{
			return;
		}

		Graphics2D gr = graphics;
		int w = width;
		int h = height;
		
		Rectangle bds = shape.getBounds();
		int sx = bds.x - totalX;
		int sy = bds.y - totalY;

		int x = Math.max(Math.max(0, bds.x), sx);
		int y = Math.max(Math.max(0, bds.y), sy);
		int xend = Math.min(bds.x + bds.width, sx + w);
		int yend = Math.min(bds.y + bds.height, sy + h);
		if (img != null)
		{
			xend = Math.min(img.getWidth() - 1, xend);
			yend = Math.min(img.getHeight() - 1, yend);
		}

		if (xend < x || yend < y)
		{
			return;//nothing to draw, shape is totally out of range
		}

		Shape sp = Geo.translate(shape.getShape(), -sx, -sy);

		Composite comp = gr.getComposite();
		if (img == null)
		{
			gr.setPaint(paint);
			gr.fill(sp);
		}
		else
		{
			//fill the shape as white first, its alpha then limits the copied image pixels
			gr.setPaint(Color.white);
			gr.fill(sp);
			
			gr.setComposite( new Composite()
			{
				public CompositeContext createContext(ColorModel src, ColorModel dst, RenderingHints hints)
				{
					return new CompositeContext()
					{
						public void dispose()
						{}
						public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
						{
							int w = Math.min(src.getWidth(), dstIn.getWidth()) - 1;
							int h = Math.min(src.getHeight(), dstIn.getHeight()) - 1;
							int[] srcPixel = new int[4];
							for (int x = w;x >= 0;x--)
							{
								for (int y = h;y >= 0;y--)
								{
									int da = dstIn.getSample(x, y, 3);
									// Outside the shape the destination alpha is 0 and the pixel
									// is left unchanged.
									if (da > 0)
									{
										//copy the source pixel with its alpha scaled by the shape's alpha
										src.getPixel(x,y,srcPixel);
										// For example a source alpha of 255 under a shape edge
										// alpha of 128 gives 128.
										int sa = Math.round(srcPixel[3] / 255f * (da/255f) * 255f);
										dstOut.setSample(x, y, 0, srcPixel[0]);
										dstOut.setSample(x, y, 1, srcPixel[1]);
										dstOut.setSample(x, y, 2, srcPixel[2]);
										dstOut.setSample(x, y, 3, sa);
									}
								}
							}
						}
					};
				}
			});
			
			// The source rectangle starts at sx, sy, so the paint image pixel under the shape
			// lands where the shape was filled.
			gr.drawImage(img, 0, 0, w, h, sx, sy, sx + w, sy + h, null);
		}
		// The previous composite is restored so later drawing through this graphics is not masked.
		gr.setComposite(comp);
	}

	/**
	 * Copies the pixels of the source image where the mask is set into this image.
	 */
	private void copyMaskedPixels(BufferedImage source, Rectangle bounds, BufferedImage mask, Rectangle maskBounds)
	{
		WritableRaster r = mask.getRaster();
		BufferedImage target = image;
		if (mask == null || mask.getWidth() <= 0 || mask.getHeight() <= 0)
		{
			return;
		}

		// The mask is read at an offset so its pixels line up with this image's pixels.
		int xoff = bounds.x - maskBounds.x;
		int yoff = bounds.y - maskBounds.y;
		for (int y = 0;y < bounds.height;y++)
		{
			int y_one = y + yoff;
			int y_two = y + bounds.y;
			for (int x = 0;x < bounds.width;x++)
			{
				int x_one = x + xoff;
				if (x_one < 0 || y_one < 0)
				{
					continue;
				}
				// A value of 1 in a TYPE_BYTE_BINARY raster marks a set mask pixel.
				if (r.getSample(x_one, y_one, 0) == 1)
				{
					target.setRGB(x,y, source.getRGB(x + bounds.x, y_two));
				}
			}
		}
	}

	/**
	 * Collects every non transparent pixel that borders a transparent pixel or the image border,
	 * located at its position less the current shift, and clears the zoom cache.
	 */
	final void rebuildEdges()
	{
		int maxW = width;
		int maxH = height;
		// Edge points are stored less the shift, because drawing adds the shift back; this lets
		// translate() move the outline without rebuilding.
		int totalX = posX - shiftX;
		int totalY = posY - shiftY;
		BufferedImage img = image;
		edgePoints = null;
		// The perimeter only sizes the set; an image with holes can have many more edge points.
		int edgePointsEstimate = ((maxW*2) + (maxH*2));
		EdgePoints pnts = new EdgePoints( new HashSet<Point>(edgePointsEstimate) );

		for (int x = 0;x < maxW;x++)
		{
			checkNextPixel:
			for (int y = 0;y < maxH;y++)
			{
				// getRGB returns 0 only for a pixel with zero alpha and zero colour, so any non
				// zero value counts as covered.
				if (img.getRGB(x,y) == 0)
				{
					continue checkNextPixel;//this pixel has full transparency, the point does not need added
				}
				int xe=x-1, xp=x+1, yn=y-1, ys=y+1;
				//1 north, 2 east, 4 south, 8 west: the sides that border a transparent pixel or the image border
				byte edges = 0;
				if (yn < 0 || (img.getRGB(x,yn) == 0))
				{
					edges = 1;
				}
				if (xp >= maxW || (img.getRGB(xp,y) == 0))
				{
					edges |= 2;
				}
				if (ys >= maxH || (img.getRGB(x,ys) == 0))
				{
					edges |= 4;
				}
				if (xe < 0 || (img.getRGB(xe,y) == 0))
				{
					edges |= 8;
				}
				if (edges != 0)
				{
					pnts.addPoint( new EdgePoints.EdgePoint(x + totalX, y + totalY, edges) );
				}
			}
		}
		// The points are sorted so the dashes follow them in a stable order; the hash set alone
		// gives none.
		pnts.points = Geo.sort(pnts.points);
		edgePoints = pnts;
		// The cache holds points from the old edges and must be rebuilt on the next draw.
		zoomCache = null;
	}

	/**
	 * Tests a pixel given in image coordinates.
	 */
	final boolean isOpaqueAt(int x, int y)
	{
		if (x < 0 || y < 0 || x >= width || y >= height)
		{
			return false;
		}
		return image.getRGB(x, y) != 0;
	}

	public final boolean hitTest(int x, int y)
	{
		x -= posX;
		y -= posY;
		if (x < 0 || y < 0 || x >= width || y >= height)
		{
			return false;
		}
		return image.getRGB(x, y) != 0;
	}

	public final void translate(int offsetX, int offsetY)
	{
		if (offsetX == 0 && offsetY == 0)
		{
			return;
		}
		posX += offsetX;
		shiftX += offsetX;
		posY += offsetY;
		shiftY += offsetY;
	}

	public final int getShiftX()
	{
		return shiftX;
	}

	public final int getShiftY()
	{
		return shiftY;
	}

	public final boolean hasShift()
	{
		return shiftX != 0 || shiftY != 0;
	}

	public final int getPosX()
	{
		return posX;
	}

	public final int getPosY()
	{
		return posY;
	}

	/**
	 * Transforms this overlay's image, see transformInto().
	 */
	final void applyTransform(AffineTransform tx, BufferedImage alphaImg)
	{
		transformInto(tx, image, alphaImg);
	}

	/**
	 * Transforms the source image into dst with bicubic interpolation, masks it with the
	 * equally transformed binary mask of the source and sets the trimmed result as this image.
	 */
	final void transformInto(AffineTransform tx, BufferedImage src, BufferedImage dst)
	{
		// The binary mask is transformed alongside so the bicubic result can be cut to the
		// transformed shape, dropping the soft fringe interpolation spreads outside it.
		BufferedImage mask = ImUtils.toBinaryMask(src);
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
		BufferedImage neo_img = op.filter(src, dst);
		int neo_w = neo_img.getWidth();
		int neo_h = neo_img.getHeight();
		BufferedImage tempImg = op.filter(mask, new BufferedImage(neo_w, neo_h, BufferedImage.TYPE_BYTE_BINARY));
		ImUtils.maskWithRaster(neo_img, tempImg, 0, 0);
		replaceImage( ImUtils.trim(neo_img).image );
		// Edges are only rebuilt if they existed before; an overlay built without them stays
		// without.
		if (edgePoints != null)
		{
			rebuildEdges();
		}
	}

	/**
	 * Sets the image at the current position, trimmed if requested.
	 */
	final void setImageCopied(BufferedImage image, boolean trim)
	{
		if (trim)
		{
			replaceImage( ImUtils.trim(image).image );
		}
		else
		{
			replaceImage(image);
		}
		if (edgePoints != null)
		{
			rebuildEdges();
		}
	}


	/**
	 * Sets the image at the current position.
	 */
	final void setImageKeepPosition(BufferedImage image)
	{
		setImageAtPosition(image, posX, posY);
	}

	/**
	 * Sets the image at the given position.
	 */
	final void setImageAtPosition(BufferedImage image, int x, int y)
	{
		setImageAt(image, x, y);
		if (edgePoints != null)
		{
			rebuildEdges();
		}
	}

	@Override
	public final void paint(BufferedImage img, Graphics2D g)
	{
		drawAt(g, posX, posY);
	}

	@Override
	public final void paintWithOffset(BufferedImage img, Graphics2D g, int offX, int offY)
	{
		drawAt(g, posX - offX, posY - offY);
	}

	/**
	 * Draws the image directly.
	 */
	final void drawAt(Graphics2D gr)
	{
		drawAt(gr, posX, posY);
	}

	/**
	 * Draws the image directly at its opacity, taking the given coordinates as its top left corner.
	 */
	private void drawAt(Graphics2D gr, int toX, int toY)
	{
		if (!isVisible())
			return;
		BufferedImage img = image;
		float transparency = opacity;

		gr.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		if (transparency >= 1)
		{
			gr.drawImage(img, toX, toY, null);
		}
		else
		if (transparency > 0)
		{
			Composite comp = gr.getComposite();
			gr.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency) );
			gr.drawImage(img, toX, toY, null);
			gr.setComposite(comp);
		}
	}

	/**
	 * Draws the image cropped to the paint image bounds.
	 */
	@Override
	public final void paintOverlayImage(Graphics2D targetGraphics, BufferedImage paintImage)
	{
		if (!isVisible())
			return;
		int[] xy = new int[2];
		BufferedImage img = cropRegion(paintImage, true, xy);
		if (img != null)
		{
			targetGraphics.drawImage(img, xy[0], xy[1], null);
		}
	}

	/**
	 * Returns a copy of the image from which the covered paint image pixels are cut out
	 * by (1 - opacity), or the image itself when not cropping at full opacity.
	 * When cropping, the copy is limited to the paint image bounds and its location is put in xy;
	 * null is returned if nothing overlaps.
	 */
	final BufferedImage cropRegion(BufferedImage paintImage, boolean isCrop, int[] xy)
	{
		BufferedImage img = null;
		// At full opacity and without cropping the image needs no change and is returned without
		// copying.
		if (!isCrop && opacity == 1)
		{
			img = image;
		}
		else
		{
			int x1 = posX;
			int x2 = posX + width;
			int y1 = posY;
			int y2 = posY + height;
			if (x1 < 0)
			{
				x1 = 0;
			}
			if (y1 < 0)
			{
				y1 = 0;
			}
			if (x2 > paintImage.getWidth())
			{
				x2 = paintImage.getWidth();
			}
			if (y2 > paintImage.getHeight())
			{
				y2 = paintImage.getHeight();
			}
			int w = x2 - x1;
			int h = y2 - y1;
			if (!isCrop || (w > 0 && h > 0))
			{
				int x3 = 0;
				int y3 = 0;
				if (isCrop)
				{
					img = ImUtils.crop(image, new Rectangle(x1 - posX, y1 - posY, w, h));
					xy[0] = x1;
					xy[1] = y1;
				}
				else
				{
					img = ImUtils.duplicate(image);
					x3 = x1 - posX;
					y3 = y1 - posY;
				}
				Graphics2D imgGr = img.createGraphics();
				imgGr.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				// DST_OUT at 1 - opacity removes that share of this image where the paint image
				// has pixels.
				imgGr.setComposite( AlphaComposite.getInstance(AlphaComposite.DST_OUT, 1 - opacity) );
				imgGr.drawImage(paintImage, x3, y3, x3 + w, y3 + h, x1, y1, x1 + w, y1 + h, null);
				imgGr.dispose();
			}
		}
		return img;
	}

	/**
	 * Returns the paint image area under this overlay with the image drawn over it at its opacity,
	 * masked to the image, or the image itself if it lies outside the paint image.
	 */
	final BufferedImage renderRotated(BufferedImage paintImage)
	{
		int origin2x1 = posX;
		int origin2x2 = posX + width;
		int origin2y1 = posY;
		int origin2y2 = posY + height;
		if (origin2x1 < 0)
		{
			origin2x1 = 0;
		}
		if (origin2y1 < 0)
		{
			origin2y1 = 0;
		}
		if (origin2x2 > paintImage.getWidth())
		{
			origin2x2 = paintImage.getWidth();
		}
		if (origin2y2 > paintImage.getHeight())
		{
			origin2y2 = paintImage.getHeight();
		}
		int w3 = origin2x2 - origin2x1;
		int h3 = origin2y2 - origin2y1;
		if (w3 <= 0 || h3 <= 0)
		{
			return image;//the overlay is outside of the paint image
		}
			
		Graphics2D[] grInOut = new Graphics2D[1];
		// The paint image is drawn shifted by -posX, -posY so its pixels under the overlay land at
		// 0, 0 in the layer.
		BufferedImage img = ImUtils.drawLayer(image.getWidth(), image.getHeight(), paintImage, -posX, -posY, grInOut, true, 1, null, null);

		Graphics2D gr = grInOut[0];
		gr.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		gr.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity) );
		gr.drawImage(image, 0, 0, null);
		gr.dispose();
			
		// Masking limits the result to where this image has pixels, so the paint image outside
		// them is not kept.
		ImUtils.maskWithOffset(img, image, 0, 0);

		return img;
	}

	public final Rectangle getBounds()
	{
		return new Rectangle(posX, posY, width, height);
	}

	
	/**
	 * Draws the edge points as animated dashes at the given zoom.
	 * The zoomed points are cached for the visible area, extended by half its size
	 * towards the sides where the overlay reaches further, and reused while
	 * the zoom is the same and the area to draw stays inside the cached area.
	 */
	@Override
	public final void paintScaled(Graphics2D g, float zoom, Rectangle zoomedArea, Rectangle realArea, Rectangle zoomedRealArea)
	{
		int npoints = edgePoints.size();
		if (npoints <= 0)
		{
			return;
		}
		if (zoom < 1E-3f)
		{
			return;
		}
		Rectangle r = getBounds();
		Rectangle areaToDraw = zoomedRealArea.intersection(r);
		if (areaToDraw.width > 0 && areaToDraw.height > 0)
		{
			long timeNow = System.currentTimeMillis();
			boolean performAnimation = false;
			// Animation only advances once 200 ms have passed since the last step, so repaints in
			// between draw the same dash positions.
			if (timeNow - lastFrameTime >= 200)
			{
				performAnimation = true;//move the dashes at most every 200 ms
			}
				
			int shiftedTotalX = shiftX;
			int shiftedTotalY = shiftY;
			GhostLinePointsCacheAtCurrentZoom zoomCash = zoomCache;
			int cacheOffsetX = 0;
			int cacheOffsetY = 0;
			boolean cacheUsable = false;
			// The cache is only reused at exactly the same zoom; any change in zoom rebuilds it,
			// since every point is a rounded product of the zoom.
			if (zoomCash != null && zoomCash.zoomLevel == zoom)
			{
				Rectangle cachedArea = zoomCash.area;
				//the overlay may have moved since the cache was built
				cacheOffsetX = shiftedTotalX - zoomCash.shiftX;
				cacheOffsetY = shiftedTotalY - zoomCash.shiftY;
				if (cacheOffsetX != 0 || cacheOffsetY != 0)
				{
					cachedArea = new Rectangle(cachedArea.x + cacheOffsetX, cachedArea.y + cacheOffsetY, cachedArea.width, cachedArea.height);
				}
				// If the area to draw leaves the shifted cached area, points there were never
				// collected and the cache must be rebuilt.
				if (cachedArea.contains(areaToDraw))
				{
					cacheUsable = true;
				}
			}
				
			if (!cacheUsable)
			{
				//the visible area in image coordinates
				int left = (int) Math.floor(zoomedArea.x / zoom);
				int top = (int) Math.floor(zoomedArea.y / zoom);
				int right = (int) Math.ceil((zoomedArea.x + zoomedArea.width - 1) / zoom);
				int bottom = (int) Math.ceil((zoomedArea.y + zoomedArea.height - 1) / zoom);
				Rectangle visible = new Rectangle(left, top, right - left + 1, bottom - top + 1);
				if (visible.width <= 0 || visible.height <= 0)
				{
					return;
				}
				boolean beyondLeft = r.x < visible.x;
				boolean beyondTop = r.y < visible.y;
				boolean beyondRight = r.x + r.width > visible.x + visible.width;
				boolean beyondBottom = r.y + r.height > visible.y + visible.height;
				// The cached area is widened by half the visible size only towards sides where the
				// overlay continues, so small scrolls reuse the cache.
				if (beyondLeft || beyondTop || beyondRight || beyondBottom)
				{
					int marginX = (int) Math.ceil(visible.width * 0.5);
					int marginY = (int) Math.ceil(visible.height * 0.5);
					int fromX = visible.x;
					int fromY = visible.y;
					int toX = visible.x + visible.width - 1;
					int toY = visible.y + visible.height - 1;
					if (beyondLeft)
					{
						fromX -= marginX;
					}
					if (beyondTop)
					{
						fromY -= marginY;
					}
					if (beyondRight)
					{
						toX += marginX;
					}
					if (beyondBottom)
					{
						toY += marginY;
					}
					visible = new Rectangle(fromX, fromY, toX - fromX + 1, toY - fromY + 1);
				}
				Rectangle cacheArea = visible.intersection(r);
				if (cacheArea.width <= 0 || cacheArea.height <= 0)
				{
					return;
				}
				zoomCash = new GhostLinePointsCacheAtCurrentZoom(zoom, cacheArea, shiftedTotalX, shiftedTotalY);
				// The set's capacity is sized from the point count scaled by the zoom, with
				// 1.3333334 undoing the 0.75 load factor.
				LinkedHashSet<Point> points = new LinkedHashSet<Point>((int) (edgePoints.size() * zoom * 1.6F * 1.3333334F), 0.75F);
				zoomCash.points = points;
				float padding = zoom;
				// From zoom 3 up the padding grows by half, so at zoom 4 the margin is 4*1.5+1=7
				// zoomed pixels.
				if (zoom >= 3.0F)
				{
					padding = (float) (padding * 1.5);
				}
				float margin = padding + 1.0F;
				int minX = Math.round(cacheArea.x * zoom - margin);
				int minY = Math.round(cacheArea.y * zoom - margin);
				// The far side gets twice the margin because each magnified pixel's runs reach up
				// to one zoom step beyond its start.
				int maxX = Math.round((cacheArea.x + cacheArea.width - 1) * zoom + margin * 2.0F);
				int maxY = Math.round((cacheArea.y + cacheArea.height - 1) * zoom + margin * 2.0F);
				int lastX = Integer.MIN_VALUE;
				int lastY = Integer.MIN_VALUE;
				if (zoom <= 1.0F)
				{
					Iterator<?> iterator = edgePoints.iterator();
					while (iterator.hasNext())
					{
						EdgePoints.EdgePoint point = (EdgePoints.EdgePoint) iterator.next();
						int px = Math.round((point.x + shiftedTotalX) * zoom);
						int py = Math.round((point.y + shiftedTotalY) * zoom);
						// Consecutive equal points are skipped; at zoom 1 or less several pixels
						// round to the same screen point.
						if (px >= minX && px <= maxX && py >= minY && py <= maxY
								&& (px != lastX || py != lastY))
						{
							points.add(new Point(px, py));
							lastX = px;
							lastY = py;
						}
					}
				}
				else
				{
					//when magnified, each edge side of a pixel becomes a run of points
					Iterator<?> iterator = edgePoints.iterator();
					while (iterator.hasNext())
					{
						EdgePoints.EdgePoint point = (EdgePoints.EdgePoint) iterator.next();
						int ex = point.x + shiftedTotalX;
						int ey = point.y + shiftedTotalY;
						int startX = Math.round(ex * zoom);
						int startY = Math.round(ey * zoom);
						int endX = Math.round((ex + 1) * zoom);
						int endY = Math.round((ey + 1) * zoom);
						// run counts both ends, so at zoom 3 a pixel at 2 spans screen x 6 to 9,
						// four points, sharing its corners with its neighbours.
						int run = endX - startX + 1;
						byte edges = point.edges;
						if ((edges & 1) == 1)
						{
							int end = startX + run;
							for (int px = startX; px < end; px++)
							{
								if (px >= minX && px <= maxX && startY >= minY && startY <= maxY
										&& (px != lastX || startY != lastY))
								{
									points.add(new Point(px, startY));
									lastX = px;
									lastY = startY;
								}
							}
						}
						if ((edges & 2) == 2)
						{
							int end = startY + run;
							for (int py = startY; py < end; py++)
							{
								if (endX >= minX && endX <= maxX && py >= minY && py <= maxY
										&& (endX != lastX || py != lastY))
								{
									points.add(new Point(endX, py));
									lastX = endX;
									lastY = py;
								}
							}
						}
						if ((edges & 4) == 4)
						{
							int end = startX + run;
							for (int px = startX; px < end; px++)
							{
								if (px >= minX && px <= maxX && endY >= minY && endY <= maxY
										&& (px != lastX || endY != lastY))
								{
									points.add(new Point(px, endY));
									lastX = px;
									lastY = endY;
								}
							}
						}
						if ((edges & 8) == 8)
						{
							int end = startY + run;
							for (int py = startY; py < end; py++)
							{
								if (startX >= minX && startX <= maxX && py >= minY && py <= maxY
										&& (startX != lastX || py != lastY))
								{
									points.add(new Point(startX, py));
									lastX = startX;
									lastY = py;
								}
							}
						}
					}
				}
				zoomCache = zoomCash;
				//the new cache is built at the current shift
				cacheOffsetX = 0;
				cacheOffsetY = 0;
			}
			
			int x1 = realArea.x;
			int y1 = realArea.y;
			int x2 = x1 + realArea.width - 1;
			int y2 = y1 + realArea.height - 1;
			// The shift difference is in image pixels and is scaled by the zoom to move the cached
			// screen points.
			int offsetX = Math.round(cacheOffsetX * zoom);
			int offsetY = Math.round(cacheOffsetY * zoom);
				
			Color cDark = darkDash;
			Color cLight = lightDash;
			Color lastColor = cDark;
			int index = dashPhase;
				
			// Every cached point advances index even when it falls outside the real area, so the
			// dash pattern stays anchored to the outline and does not jump as the view scrolls.
			for (Point p : zoomCash.points)
			{
				int x = p.x + offsetX;
				int y = p.y + offsetY;
				if (x >= x1 && x <= x2 && y >= y1 && y <= y2)
				{
					// A period of 20 points: indices 0 to 10 are dark and 11 to 19 light, so the
					// dark run is one point longer; dashPhase shifts where the period starts.
					Color newColor = index % 20 > 10 ? cLight : cDark;
					if (lastColor != newColor)
					{
						lastColor = newColor;
						g.setColor(newColor);
					}
					g.drawLine(x, y, x, y);
				}
				index++;
			}
			if (performAnimation)
			{
				// Adding 2 moves the dashes two points per frame; the modulo keeps dashPhase non
				// negative, and index, which starts from it, can still overflow only after
				// billions of frames.
				dashPhase = (dashPhase + 2) % Integer.MAX_VALUE;
				lastFrameTime = System.currentTimeMillis();
			}
		}
	}
	
	final boolean isEmpty()
	{
		return empty;
	}
	
	@Override
	public final boolean isInteractive()
	{
		return false;
	}

	@Override
	public final boolean isOpaque()
	{
		return locked;
	}

	/**
	 * A locked overlay is one that cannot be edited, such as a difference selection.
	 */
	final void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	final ImageGraphicOverlayData snapshotState()
	{
		return new ImageGraphicOverlayData();
	}

	final BufferedImage getImage()
	{
		return image;
	}

	final Graphics2D getGraphics()
	{
		return graphics;
	}

	final int getWidth2()
	{
		return width;
	}

	final int getHeight()
	{
		return height;
	}

	/**
	 * Draws the given image onto this one, only where this image already has pixels.
	 */
	final void drawOverlayImage(Image overlay)
	{
		if (overlay != null)
		{
			Composite comp = graphics.getComposite();
			// SrcAtop keeps this image's alpha, so the overlay colours pixels only where this
			// image already has them.
			graphics.setComposite(AlphaComposite.SrcAtop);
			graphics.drawImage(overlay, 0, 0, null);
			graphics.setComposite(comp);
		}
	}

	private void setImageWithOffset(BufferedImage offs, int offsetX, int offsetY)
	{
		if (offs.getTransparency() != BufferedImage.TRANSLUCENT)
		{
			throw new IllegalArgumentException("Expected image type to be Translucent");
		}

		if (offs != null)
		{
			int argw = offs.getWidth();
			int argh = offs.getHeight();
			// With no offset and a large enough image a copy is used directly; otherwise the
			// pixels are copied one by one into a new image of the given size.
			if (offsetX == 0 && offsetY == 0 && argw >= width && argh >= height)
			{
				replaceImage( ImUtils.duplicate(offs) );
			}
			else
			{
				allocateImage(argw + offsetX, argh + offsetY);
				BufferedImage target = image;
				for (int ix = 0;ix < argw;ix++)
				{
					int ix2 = ix + offsetX;
					for (int iy = 0;iy < argh;iy++)
					{
						int iy2 = iy + offsetY;
						if (offs.getRGB(ix,iy) != 0)
						{
							target.setRGB(ix2,iy2, offs.getRGB(ix,iy));
						}
					}
				}
			}
		}
		rebuildEdges();
	}

	/**
	 * Restores position, shift, size and lock state and sets the given image at the given offset.
	 */
	final void restoreState(ImageGraphicOverlayData dataSnapshot, BufferedImage offs, int offsetX, int offsetY)
	{
		posX = dataSnapshot.posX;
		posY = dataSnapshot.posY;
		shiftX = dataSnapshot.shiftX;
		shiftY = dataSnapshot.shiftY;
		width = dataSnapshot.width;
		height = dataSnapshot.height;
		locked = dataSnapshot.locked;
		setImageWithOffset(offs, offsetX, offsetY);
	}

	final void releaseGraphics()
	{
		if (graphics != null)
		{
			graphics.dispose();
			graphics = null;
		}
	}

	@Override
	protected final void finalize() throws Throwable
	{
		try
		{
			releaseGraphics();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Tests whether the overlay's image has any pixel that is not fully transparent.
	 */
	private static boolean hasOpaquePixel(ImGraphOvrl ovrl)
	{
		if (ovrl != null && ovrl.image != null)
		{
			BufferedImage img = ovrl.image;
			int xmax, ymax, x, y;
			for (x = (xmax = img.getWidth() - 1);x >= 0;x--)
			{
				for (y = (ymax = img.getHeight() - 1);y >= 0;y--)
				{
					if (img.getRGB(x,y) != 0)//test ARGB
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Counts the pixels of the overlay's image that are not fully transparent.
	 */
	static int countOpaquePixels(ImGraphOvrl ovrl)
	{
		int pixelCount = 0;
		if (ovrl != null && ovrl.image != null)
		{
			BufferedImage img = ovrl.image;
			int x, y, xmax, ymax;
			for (x = (xmax = img.getWidth() - 1);x >= 0;x--)
			{
				for (y = (ymax = img.getHeight() - 1);y >= 0;y--)
				{
					if (img.getRGB(x,y) != 0)//test ARGB
					{
						pixelCount++;
					}
				}
			}
		}
		return pixelCount;
	}

	/**
	 * True while zoomed edge points are cached and this overlay is active.
	 */
	@Override
	public final boolean isAnimating()
	{
		// Without a cache nothing has been drawn yet, so there is nothing to animate.
		return zoomCache != null && active;
	}

	@Override
	public final void setActive(boolean selected)
	{
		active = selected;
		// Both the local flag and the superclass are updated so each sees the same state.
		super.setActive(selected);
	}

	@Override
	public final boolean isActive()
	{
		return active;
	}

	/**
	 * Position, shift, size and lock state of an overlay, used to restore it with its pixels.
	 */
	final class ImageGraphicOverlayData
	{
		final int posX;
		final int posY;
		final int shiftX;
		final int shiftY;
		final int width;
		final int height;
		final boolean locked;

		ImageGraphicOverlayData()
		{
			posX = ImGraphOvrl.this.posX;
			posY = ImGraphOvrl.this.posY;
			shiftX = ImGraphOvrl.this.shiftX;
			shiftY = ImGraphOvrl.this.shiftY;
			width = ImGraphOvrl.this.width;
			height = ImGraphOvrl.this.height;
			locked = ImGraphOvrl.this.locked;
		}
	}

	/**
	 * Zoomed edge points of an area at one zoom level, with the shift they were built at.
	 */
	private static final class GhostLinePointsCacheAtCurrentZoom
	{
		final float zoomLevel;
		final Rectangle area;
		final int shiftX;
		final int shiftY;
		LinkedHashSet<Point> points;

		GhostLinePointsCacheAtCurrentZoom(float zoomLevel, Rectangle area, int shiftX, int shiftY)
		{
			this.zoomLevel = zoomLevel;
			this.area = area;
			this.shiftX = shiftX;
			this.shiftY = shiftY;
		}
	}

}
