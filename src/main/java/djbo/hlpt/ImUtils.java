/*
 * Static AWT image helpers for this package: they build, copy, convert, crop and trim
 * BufferedImages, clear or reshape pixels through alpha and one-bit masks, measure a distance
 * field inward from shape edges, classify transparency, convert between RGB, HSB, HSL and CIE 1960
 * u,v, and flip, rotate, tint and sample images. Much of the pixel work treats an ARGB int of
 * exactly 0 as an unset pixel, which ties trim, the mask methods, toBinaryMask, distanceField and
 * bilinearSample to one rule. Higher helpers are built from lower ones: trim uses crop and
 * createFilled, filterWithFill uses createPainted and clipToShape, and the Image overload of
 * getTransparencyKind converts through toArgb. The three static byte codes are the values
 * getTransparencyKind returns, and no method needs another to be called first.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.WritableRaster;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Holds only static members, so callers use it without an instance; the class is package-private,
 * though three colour helpers are declared public.
 */
final class ImUtils
 {
 private ImUtils()
  {
  }//instances unrequired
  
 /**
  * All four components are zero, so its ARGB int is 0, the same value the masking and trimming
  * methods below test for as an unset pixel.
  */
 static final Color TRANSPARENT = new Color(0,0,0,0); 
  
 /**
  * Result of trim: image is the kept section, the untouched source or a 1x1 blank; bounds places
  * that section in source coordinates; blank is true only when no set pixel was found.
  */
 static final class TrimmedImageIncSection//inc = {included}
  {
  BufferedImage image;
  Rectangle bounds;
  boolean blank;
  }//class TrimmedImageIncSection
  
 /**
  * Callers read raster band 3 as alpha only for these four types, where that band is the alpha
  * sample; any other type falls back to getRGB, which is slower but works for every colour model.
  */
 private static boolean isAlphaType(final BufferedImage image)
  {
  final int imageType = image.getType();
  if(!( 
    (imageType == BufferedImage.TYPE_INT_ARGB)
  ||(imageType == BufferedImage.TYPE_INT_ARGB_PRE)
  ||(imageType == BufferedImage.TYPE_4BYTE_ABGR)
  ||(imageType == BufferedImage.TYPE_4BYTE_ABGR_PRE)
  ))
   return false;
  return true;
  }//isAlphaType
  
 /**
  * Codes returned by getTransparencyKind; they are 0, 1 and 2, unlike the Transparency constants
  * OPAQUE, BITMASK and TRANSLUCENT (1, 2 and 3), so the two sets must not be compared with each
  * other.
  */
 static byte OPAQUE = 0;
 static byte BITMASK = 1;
 static byte TRANSLUCENT = 2;
 
 /**
  * TYPE_INT_RGB has no alpha, so such images report Transparency.OPAQUE and the masking methods
  * below return early on them.
  */
 static BufferedImage createRgb(final int width,final int height)
  {  
  return new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
  }//createRgb
  
 static BufferedImage createArgb(final int width,final int height)
  {
  return new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
  }//createArgb  
  
 /**
  * The type must be one of the predefined BufferedImage constants and both sizes positive; the
  * BufferedImage constructor throws IllegalArgumentException for TYPE_CUSTOM, which is why crop
  * and trim switch to ARGB for custom types.
  */
 private static BufferedImage createImage(final int width,final int height,final int type)
  {  
  return new BufferedImage(width,height,type);
  }//createImage
 
 static BufferedImage createPainted(final int width,final int height,final Paint paint)
  {
  final BufferedImage bimage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
  if(paint != null)
   {
   final Graphics2D g = bimage.createGraphics();
   // Src writes the paint's pixels as they are, alpha included, instead of blending them; with a
   // null paint the image stays fully transparent. filterWithFill passes opaque white to get a
   // full-coverage shape.
   g.setComposite(AlphaComposite.Src);
   g.setPaint(paint);
   g.fillRect(0,0,width,height);
   g.dispose();
   }
  return bimage;
  }//createPainted
  
 //-------------------------------
 
 /**
  * @param color - can be null (to leave new buffered image blank) 
  */
 static BufferedImage createFilled(final int width,final int height,final int type,final Color color)
  {   
  // Unlike createPainted this fills with the default SrcOver composite, so a translucent colour
  // blends with the zeroed new pixels; for a type without alpha that means blending toward black.
  final BufferedImage bimage = ImUtils.createImage(width,height,type); 
  if(color != null)
   {
   final Graphics2D g = bimage.createGraphics();
   g.setPaint(color);
   g.fillRect(0,0,width,height);
   g.dispose();
   }
  return bimage;
  }//createFilled
 
 static BufferedImage copyWithPaint(final Image image,final int type,final Paint paint)
  { 
  // Building an ImageIcon waits on a MediaTracker until the image has loaded, so the getWidth and
  // getHeight calls below return real sizes instead of -1.
  if( !( image instanceof BufferedImage) ){ final ImageIcon icon = new ImageIcon(image); }//wait for image(s) load!
  final int width = image.getWidth(null),height = image.getHeight(null);
  final BufferedImage bimage = ImUtils.createImage(width,height,type); 
  final Graphics2D g = bimage.createGraphics();
  // With a paint the background is filled first and the image drawn over it with SrcOver, so
  // transparent areas show the paint; with no paint Src copies each pixel as is into the new type.
  if(paint != null)
   {
   g.setPaint(paint); 
   g.fillRect(0,0,width,height);
   }
  else g.setComposite(AlphaComposite.Src);  
  g.drawImage(image,0,0,null);
  g.dispose();
  return bimage;  
  }//copyWithPaint 
  
 /**
  * Reuses target only when its type and size both match the source; otherwise target is left
  * untouched and a new duplicate is returned, so callers must always use the returned image.
  */
 static BufferedImage copyInto(final BufferedImage source,final BufferedImage target) 
  { 
  final BufferedImage copy; 
  if( !(target != null
    && (target.getType() == source.getType())
    && (target.getWidth() == source.getWidth())
    && (target.getHeight() == source.getHeight())
    ))
   copy = duplicate(source);
  else
   {
   // getData returns a copy of the source raster, so target and source share no pixel storage
   // afterwards.
   target.setData(source.getData()); 
   copy = target;
   }     
  return copy;
  }//copyInto
  
 static BufferedImage duplicate(final BufferedImage source)
  {
  // The source type must be a predefined constant; TYPE_CUSTOM makes createImage throw.
  final BufferedImage copy = ImUtils.createImage(source.getWidth(),source.getHeight(),source.getType());
  copy.setData(source.getData());
  return copy;
  }//duplicate
  
 /**
  * Same-type BufferedImages get a raster copy; anything else is drawn with Src, which keeps alpha
  * when the new type has alpha and drops it otherwise. An Image not yet loaded reports width -1
  * here and the construction throws, since no load wait is done.
  */
 static BufferedImage convertToType(final Image image,final int type)
  {  
  final BufferedImage bimage;
  if( (image instanceof BufferedImage)
  && (((BufferedImage) image).getType() == type) 
  )
   bimage = duplicate((BufferedImage) image);
  else
   {
   bimage = ImUtils.createImage(image.getWidth(null),image.getHeight(null),type); final Graphics2D g = bimage.createGraphics();
   g.setComposite(AlphaComposite.Src);
   g.drawImage(image,0,0,null);
   g.dispose();
   }
  return bimage;
  }//convertToType 
  
 static BufferedImage copyIntoOrConvert(final BufferedImage source,final BufferedImage target,final int type) 
  {
  final BufferedImage imageCopy; 
  // The target is reused only when its type equals both the source type and the requested type and
  // the sizes match; any other case builds a new image through convertToType.
  if( !(target != null
    && (target.getType() == source.getType())
    && (target.getType() == type)
    && (target.getWidth() == source.getWidth())
    && (target.getHeight() == source.getHeight())
    ))
   imageCopy = convertToType(source,type);
  else
   {
   target.setData(source.getData()); 
   imageCopy = target;
   }     
  return imageCopy;
  }//copyIntoOrConvert
  
 static BufferedImage toArgb(final Image image,final ImageObserver observer)
  {  
  // The observer is used only to query the size; drawing passes null, and Src keeps the source
  // alpha exactly.
  final BufferedImage bimage = ImUtils.createArgb(image.getWidth(observer),image.getHeight(observer)); final Graphics2D g = bimage.createGraphics();
  g.setComposite(AlphaComposite.Src);
  g.drawImage(image,0,0,null);
  g.dispose();
  return bimage;
  }//toArgb
  
 /**
  * rect is in source coordinates and the result is rect.width by rect.height at 0,0; for example a
  * 100x80 source with rect (10,20,30,40) yields the 30x40 block starting at source pixel 10,20.
  */
 static BufferedImage crop(final BufferedImage source,final Rectangle rect)//rect x+y -> rect width+height
  {   
  final BufferedImage croppedBimage;
  switch(source.getType())
   {
   case BufferedImage.TYPE_CUSTOM://cannot be recreated by type - draw into ARGB instead
    {
    croppedBimage = ImUtils.createArgb(rect.width,rect.height);
    final Graphics2D g = croppedBimage.createGraphics();
    g.setComposite(AlphaComposite.Src);
    // Shifting by -x,-y lands the rect's corner at 0,0; any part of rect outside the source stays
    // transparent because the ARGB image starts all zero.
    g.drawImage(source,-rect.x,-rect.y,null);
    g.dispose();
    }
   break;
   default:
    {
    final int srcWidth = rect.width > 0 ? rect.width : 1;
    final int srcHeight = rect.height > 0 ? rect.height : 1;
    final BufferedImage croppedImage;
    // A rect equal to the whole image skips getSubimage and copies the source raster directly;
    // otherwise getSubimage needs rect to lie inside the source or it throws.
    if(  (source.getWidth() == srcWidth)
      && (source.getHeight() == srcHeight)
      && (rect.x == 0)
      && (rect.y == 0)
      )
     croppedImage = source;
    else
     croppedImage = source.getSubimage(rect.x,rect.y,srcWidth,srcHeight);
    croppedBimage = ImUtils.createImage(rect.width,rect.height,source.getType());
    // The subimage raster starts at 0,0, so setData places the section at the new image's origin,
    // and because getData copies, the result shares no pixels with the source.
    croppedBimage.setData(croppedImage.getData());
    }
   break;
   }  
  return croppedBimage;
  }//crop
  
 //-------------------------------
  
 static BufferedImage toBinaryMask(final BufferedImage source)
  { 
  // Every pixel whose ARGB int is not 0 becomes 1: opaque black (0xff000000) counts as set, and so
  // does a fully transparent pixel with nonzero colour bits such as 0x00ff0000.
  final int width = source.getWidth();
  final int height = source.getHeight();
  final BufferedImage bimage = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
  final WritableRaster raster = bimage.getRaster();
  final int[] pixel = new int[1]; pixel[0] = 1;
  for(int x=width-1;x>=0;--x)
   for(int y=height-1;y>=0;--y) 
    { 
    if(source.getRGB(x,y) != 0)
     raster.setPixel(x,y,pixel);
    }
  return bimage;
  }//toBinaryMask
  
 static BufferedImage whiteMask(final BufferedImage source)//TYPE_BYTE_BINARY
  {
  final int width = source.getWidth();
  final int height = source.getHeight();
  // Filling a TYPE_BYTE_BINARY image with white sets every pixel to 1, so as a mask for
  // maskWithRaster it clears nothing.
  final BufferedImage bimage = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
  final Graphics2D g = bimage.createGraphics();
  g.setColor(Color.white);
  g.fillRect(0,0,width,height);
  g.dispose();
  return bimage;
  }//whiteMask
  
 /**
  * Clears target pixels where the mask sample is 0 and keeps those where it is 1, the opposite
  * sense to clearOverlap; it does nothing unless the mask is binary and the target translucent.
  */
 static void maskWithRaster(final BufferedImage target,final BufferedImage mask,final int maskXs,final int maskYs)//TYPE_BYTE_BINARY mask 
  { 
  if(!( (mask.getType() == BufferedImage.TYPE_BYTE_BINARY)
     && (target.getTransparency() == Transparency.TRANSLUCENT)
   ))
   return;
  //-----------------------------
  final Rectangle targetRect = new Rectangle(0,0,target.getWidth(),target.getHeight());
  final int maskWidth = mask.getWidth(),maskHeight = mask.getHeight();
  // The mask is placed at maskXs,maskYs in target coordinates; for example a 20x20 mask at -5,90
  // on a 100x100 target gives the intersection 0,90,15,10, and tx 0..14 reads mask columns 5..19.
  final Rectangle maskRect = new Rectangle(maskXs,maskYs,maskWidth,maskHeight);
  // With no overlap the intersection has zero or negative size, so the loops below do not run;
  // target pixels outside the mask are never touched.
  final Rectangle intersectionRect = targetRect.intersection(maskRect);  
  //-----------------------------
  final WritableRaster mask_ = mask.getRaster();
  final int tox2 = intersectionRect.x + intersectionRect.width - 1;
  final int toy2 = intersectionRect.y + intersectionRect.height - 1;
  for(int tx=tox2;tx>=intersectionRect.x;--tx)
   for(int ty=toy2;ty>=intersectionRect.y;--ty)
    {
    if(mask_.getSample(tx-maskXs,ty-maskYs,0) == 0)
     target.setRGB(tx,ty,0);
    }
  }//maskWithRaster
  
 static void mergeAlpha(final BufferedImage target,final BufferedImage mask)
  {
  // Both images must be translucent or the call returns silently; the size check comes after this,
  // so differing sizes only throw when both are translucent.
  if( !( (mask.getTransparency() == Transparency.TRANSLUCENT) 
     && (target.getTransparency() == Transparency.TRANSLUCENT)
   ))
   return;
  if( !( (target.getWidth() == mask.getWidth()) && (target.getHeight() == mask.getHeight()) ) )
   throw new IllegalArgumentException("Sizes different");
  //-----------------------------
  final int xmax = target.getWidth()-1;
  final int ymax = target.getHeight()-1;
  for(int x=xmax;x>=0;--x)
   for(int y=ymax;y>=0;--y)
    {
    // Mask pixel 0 clears the target pixel, an opaque mask pixel leaves it as is, and any other
    // alpha replaces the target's alpha: mask 0x80112233 over target 0xff445566 gives 0x80445566.
    final int mrgb = mask.getRGB(x,y);
    if( mrgb == 0 )
     target.setRGB(x,y,0);
    else
     {  
     final int malpha = mrgb & 0xff000000;
     // A mask pixel such as 0x00ffffff is not 0 but has alpha 0, so the target keeps its colour
     // bits with alpha 0.
     if( malpha != 0xff000000 )//take over the mask's non-opaque alpha
      target.setRGB(x,y,malpha | (target.getRGB(x,y) & 0x00ffffff));
     }
    }
  //-----------------------------
  }//mergeAlpha

 /**
  * Same clearing rule as maskWithRaster but with getRGB equal to 0 as the test, so any image with
  * alpha can serve as the mask.
  */
 static void maskWithOffset(final BufferedImage target,final BufferedImage mask,final int maskXs,final int maskYs)//maskXs,maskYs offsets mask from target
  {
  if( !( (mask.getTransparency() == Transparency.TRANSLUCENT) 
     && (target.getTransparency() == Transparency.TRANSLUCENT)
   ))
   return;
  //-----------------------------
  final int ix2 = target.getWidth()-1;
  final int ix2m = maskXs + (mask.getWidth()-1);
  final int iy2 = target.getHeight()-1;
  final int iy2m = maskYs + (mask.getHeight()-1);
  //-----------------------------
  final int xmin = maskXs < 0 ? 0 : maskXs,xmax = ix2 < ix2m ? ix2 : ix2m;//use [width/height]-aligned target pixel ranges
  final int ymin = maskYs < 0 ? 0 : maskYs,ymax = iy2 < iy2m ? iy2 : iy2m;//use [width/height]-aligned target pixel ranges
  for(int x=xmin;x<=xmax;++x)
   for(int y=ymin;y<=ymax;++y)
    {
    if( mask.getRGB(x-maskXs,y-maskYs) == 0 )
     target.setRGB( x,y,0 );
    }
  //-----------------------------
  }//maskWithOffset

 /**
  * maskPixels is row-major at the target's width and must not be longer than width times height;
  * each 0 entry clears one target pixel.
  */
 static void clearMaskedPixels(final BufferedImage target,final int[] maskPixels)
  {
  if( target.getTransparency() != Transparency.TRANSLUCENT )
   return;
  final int xmax = target.getWidth(),pixCount = maskPixels.length;
  for(int p=pixCount-1;p>=0;--p)//pixel offsets from target origin 0,0
   if( maskPixels[p] == 0 )
    target.setRGB(p % xmax,p / xmax,0);
  }//clearMaskedPixels
 
 /**
  * Clears target pixels where the mask is set, the opposite of maskWithRaster, and returns how
  * many pixels it wrote, including any that were already 0; an opaque mask of a non-binary type
  * clears nothing and returns 0.
  */
 static int clearOverlap(final BufferedImage target,final BufferedImage mask,final int maskXs,final int maskYs)//maskXs,maskYs offsets mask from target
  {
  int clearedPixelCount = 0;
  if( target.getTransparency() != Transparency.TRANSLUCENT )
   return clearedPixelCount;
  // A TYPE_BYTE_BINARY mask is read by sample value; any other mask is used only when translucent
  // and is read through getRGB.
  final boolean maskIsRaster = mask.getType() == BufferedImage.TYPE_BYTE_BINARY;
  //-----------------------------
  final boolean maskHasAlpha = mask.getTransparency() == Transparency.TRANSLUCENT;
  if( maskHasAlpha || maskIsRaster )
   {
   final Rectangle originRect = new Rectangle(0,0,target.getWidth(),target.getHeight());//target origin
   final Rectangle maskRect = new Rectangle(maskXs,maskYs,mask.getWidth(),mask.getHeight());
   // The overlap is kept in target coordinates; subtracting maskXs and maskYs inside the loops
   // turns it into mask coordinates.
   final Rectangle intersectionRect = originRect.intersection(maskRect);//intersectionRect in absolute origin terms 
   final int xmin = intersectionRect.x,ymin = intersectionRect.y;//origin terms
   final int xmax = intersectionRect.x+intersectionRect.width-1,ymax = intersectionRect.y+intersectionRect.height-1;
   if( maskIsRaster )
    {
    final WritableRaster rap = mask.getRaster();
    for(int x=xmax;x>=xmin;--x)
     {
     final int maskx = x-maskXs;
     for(int y=ymax;y>=ymin;--y)
      {//rasters are in maskX/Y terms!
      if( rap.getSample(maskx,y-maskYs,0) != 0 )//set mask pixel -> clear target pixel
       {
       target.setRGB(x,y,0);
       ++clearedPixelCount;
       }
      }
     }
    }//if maskisRaster
   else//use the mask as a mask
    {
    for(int x=xmax;x>=xmin;--x)//absolute/target origin terms
     {
     final int maskx = x-maskXs;//mask terms
     for(int y=ymax;y>=ymin;--y)//absolute/target origin terms
      {
      if( mask.getRGB(maskx,y-maskYs) != 0 )//set mask pixel -> clear target pixel
       {  
       target.setRGB(x,y,0);
       ++clearedPixelCount;
       }
      }
     }
    }
   }//if maskHasAlpha 
  //-----------------------------
  return clearedPixelCount;
  }//clearOverlap

 static void clipToShape(final BufferedImage image,final Graphics2D g,final Shape s,final ImCanv canv)
  {   
  // The shape is rendered as coverage into a blank ARGB image, using whatever graphics set-up canv
  // applies, so antialiased edges get partial alpha.
  final BufferedImage shapeImage = ImUtils.createArgb(image.getWidth(),image.getHeight()); 
  final Graphics2D g_ = shapeImage.createGraphics();
  canv.setUpGraphics(g_);
  g_.fill(s); 
  g_.dispose();
  //-----------------------------
  Composite comp = null;
  Graphics2D tg = null;
  if(g == null)//use tg version
   tg = image.createGraphics();
  else
   {
   tg = g;
   comp = g.getComposite();
   }//else g version - composite restored afterwards
  //-----------------------------
  tg.setComposite(AlphaComposite.DstIn);
  tg.drawImage(shapeImage,0,0,null);
  // A caller-supplied g still belongs to the caller, so only its composite is restored; a graphics
  // created here is disposed. With g, its transform and clip also apply to this draw.
  if(comp == null)
   tg.dispose();
  else
   tg.setComposite(comp);
  //-----------------------------
  }//clipToShape

 /**
  * Four scans each stop at the first set pixel: left column, top row, right column and bottom row.
  * For a 10x10 image with set pixels only at 2,3 and 6,8 the bounds are 2,3,5,6.
  */
 static TrimmedImageIncSection trim(final BufferedImage src)
  {
  //trims off unset pixels and keeps the bounds of the kept section within the source image
  final TrimmedImageIncSection resu = new TrimmedImageIncSection();
  resu.image = src;
  
  final int width = src.getWidth(),height = src.getHeight();
  final int type = src.getType();
  int x1 = 0,y1 = 0,tw = 0,th = 0;
  
  if( type != BufferedImage.TYPE_BYTE_BINARY )
   {
   // A non-binary image without translucency returns the source with bounds left null and blank
   // false, so callers must check bounds before use.
   if( src.getTransparency() != Transparency.TRANSLUCENT )//only trim off unset pixels
    {
    System.err.println("Cannot trim off unset pixels in image of type: "+type);
    return resu;  
    }
   left:
   for(int x=0;x<width;++x)
    for(int y=0;y<height;++y)
     {
     if( src.getRGB(x,y) != 0 )
      {
      x1 = x;
      break left;
      }
     }
   top:
   for(int y=0;y<height;++y)
    for(int x=0;x<width;++x)
     {
     if( src.getRGB(x,y) != 0 )
      {
      y1 = y;
      break top;
      }
     }
   right:
   for(int x=width-1;x>=0;--x)
    for(int y=0;y<height;++y)
     {
     if( src.getRGB(x,y) != 0 )
      {
      // tw and th stay 0 when no set pixel exists, which the blank test below relies on.
      tw = x-x1+1;
      break right;
      }
     }
   bottom:
   for(int y=height-1;y>=0;--y)
    for(int x=0;x<width;++x)
     {
     if( src.getRGB(x,y) != 0 )
      {
      th = y-y1+1;
      break bottom;
      }
     }
   }
  else//TYPE_BYTE_BINARY code
   {
   final WritableRaster rap = src.getRaster();
   left:
   for(int x=0;x<width;++x)
    for(int y=0;y<height;++y)
     {
     if( rap.getSample(x,y,0) != 0 )
      {
      x1 = x;
      break left;
      }
     }
   top:
   for(int y=0;y<height;++y)
    for(int x=0;x<width;++x)
     {
     if( rap.getSample(x,y,0) != 0 )
      {
      y1 = y;
      break top;
      }
     }
   right:
   for(int x=width-1;x>=0;--x)
    for(int y=0;y<height;++y)
     {
     if( rap.getSample(x,y,0) != 0 )
      {
      tw = x-x1+1;
      break right;
      }
     }
   bottom:
   for(int y=height-1;y>=0;--y)
    for(int x=0;x<width;++x)
     {
     if( rap.getSample(x,y,0) != 0 )
      {
      th = y-y1+1;
      break bottom;
      }
     }
   }
    
  resu.bounds = new Rectangle(x1,y1,tw,th);
  // Nothing set, so the result is a blank 1x1 image of the same type (ARGB for a custom type),
  // flagged blank, with bounds at 0,0.
  if((resu.bounds.width == 0) || (resu.bounds.height == 0))//nothing set -> blank 1x1 image
   {
   resu.image = createFilled(1,1,type == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : type,null);
   resu.bounds = new Rectangle(0,0,1,1);
   resu.blank = true;
   }
  else if((resu.bounds.width < width) || (resu.bounds.height < height))
   resu.image = crop(src,resu.bounds);
   
  return resu;
  }//trim
  
 /**
  * Returns width times height shorts in row-major order: -1 for pixels whose ARGB is 0, 1 for set
  * pixels on the image border or touching an unset pixel in any of 8 directions, k for pixels
  * first reached at step k, and 0 for set pixels deeper than depth.
  */
 static short[] distanceField(final BufferedImage binImage,final int depth)
  {
  return computeDistanceField(binImage.getWidth(),binImage.getHeight(),depth,binImage,0,0);
  }//distanceField
 
 /**
  * vxo and vyo shift a width by height window over binImage; window pixels falling outside the
  * image are marked -1 like unset ones.
  */
 private static short[] computeDistanceField(final int width,final int height,final int depth,final BufferedImage binImage,final int vxo,final int vyo)
  {
  final int wh = width*height;
  final short[] nearestDist = new short[wh];
  final int xmax = width-1,ymax = height-1;
  final int bimageWidthMax = binImage.getWidth()-1,bimageHeightMax = binImage.getHeight()-1;
  //mark transparent pixels and pixels outside the image with -1
  int ww;
  for(int y=ymax;y>=0;--y)
   {
   ww = y * width;
   final int vy = y + vyo;
   for(int x=xmax;x>=0;--x)
    {
    final int vx = x + vxo;
    if( (vx >= 0) && (vy >= 0) && (vx <= bimageWidthMax) && (vy <= bimageHeightMax) )
     {
     if(binImage.getRGB(x+vxo,y+vyo) == 0) nearestDist[ww+x] = -1;  
     }
    else nearestDist[ww+x] = -1;
    }//for x
   }
  //set distance to 1 for all edge pixels and add them to the list 
  List<Integer> sourcePixelIndexes = new LinkedList<Integer>();
  for(int y=ymax;y>=0;--y)
   {
   ww = y * width;
   for(int x=xmax;x>=0;--x)
    {
    int w1 = ww+x;
    // Each border test comes before its neighbour index (x == 0 before w1-1, and so on), so
    // short-circuiting keeps every index inside the array.
    if(  (nearestDist[w1] == 0)
      && ( 
        (x == 0)||(nearestDist[w1-1] == -1)
      ||(x == xmax)||(nearestDist[w1+1] == -1)
      ||(y == 0)||(nearestDist[w1-width] == -1)
      ||(y == ymax)||(nearestDist[w1+width] == -1)
      ||(((x > 0) && (y > 0)) && (nearestDist[w1-width-1] == -1))
      ||((x < xmax) && (y > 0) && (nearestDist[w1-width+1] == -1))
      ||((x > 0) && (y < ymax) && (nearestDist[w1+width-1] == -1))
      ||((x < xmax) && (y < ymax) && (nearestDist[w1+width+1] == -1))
      ) 
       )
     {//is an edge pixel (ready to flood inwards)
     nearestDist[w1] = ( short )1;
     sourcePixelIndexes.add(Integer.valueOf(w1));
     }
    }
   }
  // An empty list means no set pixel exists, so every entry is already -1.
  if( sourcePixelIndexes.isEmpty() )
   return nearestDist;
  List<Integer> sourcePixelIndexes2 = new LinkedList<Integer>();
  // Breadth-first flood into 8 neighbours writing only cells still 0, so each cell is set once
  // with its chessboard distance; a fully set 5x5 image with depth 3 gets an outer ring of 1, an
  // inner ring of 2 and a centre of 3.
  for(int ds=2;ds<=depth;++ds)//ds = distance
   {
   for(Integer pixelIndexBoxed : sourcePixelIndexes)
    {
    int pixelIndex = pixelIndexBoxed.intValue();
    int x = pixelIndex % width;
    int y = pixelIndex / width;
    int pindex;     
    if(x > 0)//flood into the 8 neighbours
     {
     pindex = pixelIndex - 1;
     if(nearestDist[pindex] == 0)
      {
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    if(x < xmax)
     {
     pindex = pixelIndex + 1;
     if(nearestDist[pindex] == 0)
      {
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    if(y > 0)
     {
     pindex = pixelIndex - width;
     if(nearestDist[pindex] == 0)
      {//up
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    if(y < ymax)
     {
     pindex = pixelIndex + width;
     if(nearestDist[pindex] == 0)
      {
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    if( (x > 0) && (y > 0) )
     {
     pindex = pixelIndex - width - 1;
     if(nearestDist[pindex] == 0)
      {
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    if( (x < xmax) && (y > 0) )
     {
     pindex = pixelIndex - width + 1;
     if(nearestDist[pindex] == 0)
      {
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    if( (x > 0) && (y < ymax) )
     {
     pindex = pixelIndex + width - 1;
     if(nearestDist[pindex] == 0)
      {
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    if( (x < xmax) && (y < ymax) )
     {
     pindex = pixelIndex + width + 1;
     if(nearestDist[pindex] == 0)
      {
      nearestDist[pindex] = (short) ds;
      sourcePixelIndexes2.add(Integer.valueOf(pindex));
      }
     }
    }//for pixelIndexBoxed
   // A level that reaches no new cell ends the flood early; deeper set pixels beyond depth stay 0.
   if(sourcePixelIndexes2.isEmpty())//no more sources - stop before the set depth
    return nearestDist;
   sourcePixelIndexes = sourcePixelIndexes2;
   sourcePixelIndexes2 = new LinkedList<Integer>();
   }//for ds 
  return nearestDist;
  }//computeDistanceField
  
 static BufferedImage withBorder(final BufferedImage source,final Color c,final boolean patchBorder)
  {
  final BufferedImage blankShape;
  if(patchBorder)
   {
   // Both branches return an opaque TYPE_INT_RGB copy whose transparent areas show the background,
   // so the source alpha is lost; here the white-backed copy is then passed to ImFs.multiplyPaint
   // with a PrecalcedPnt made from c.
   blankShape = copyWithPaint(source,BufferedImage.TYPE_INT_RGB,Color.white);
   ImFs.multiplyPaint(blankShape,0,0,PrecalcedPnt.create(c,null),false);
   }
  else blankShape = copyWithPaint(source,BufferedImage.TYPE_INT_RGB,c);
  return blankShape;
  }//withBorder 
  
 static BufferedImage drawLayer(final int width,final int height,final BufferedImage source,final int xoffs,final int yoffs,final Graphics2D[] g2,final boolean transIfNoBgc,final float comporate,final Paint bgc,final ImageObserver imobs)
  {
  // ARGB only when transIfNoBgc is set; otherwise the layer is opaque RGB and a null bgc leaves it
  // black.
  final BufferedImage layer = createImage(width,height,transIfNoBgc ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB); final Graphics2D g = layer.createGraphics();
  g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
  g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
  if(bgc != null)
   {
   g.setPaint(bgc);
   g.fillRect(0,0,width,height);
   }
  Composite comp = null;//previous composite, kept when comporate < 1.0f
  // Below 1.0 the source is drawn with that constant alpha over the background; at 0.5 it shows at
  // half opacity.
  if(comporate < 1.0f)
   {
   comp = g.getComposite();
   g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,comporate));
   }
  g.drawImage(source,xoffs,yoffs,imobs);
  //-----------------------------
  if(g2 != null)
   {
   if(comp != null) g.setComposite(comp);//reset the composite
   g2[0] = g;
   }
  else g.dispose();//only when the caller does not take over the graphics
  //-----------------------------
  return layer;
  }//drawLayer

 /**
  * Changes and returns the same image; images that report OPAQUE are returned unchanged.
  */
 static BufferedImage fillBehind(final BufferedImage image,final Paint paint)//paints behind the non-opaque parts of the image
  {
  if( image.getTransparency() != Transparency.OPAQUE )
   {
   final Graphics2D g = image.createGraphics();
   final Composite comp = g.getComposite();
   final Paint oldPaint = g.getPaint();
   // DstOver paints only where the image is not fully opaque and keeps existing pixels on top, so
   // partly transparent pixels blend over the paint.
   g.setComposite(AlphaComposite.DstOver);
   g.setPaint(paint);
   g.fillRect(0,0,image.getWidth(),image.getHeight());
   g.setComposite(comp);
   g.setPaint(oldPaint);
   g.dispose();
   }
  return image;
  }//fillBehind

 static BufferedImage composeOverCanvas(final PntOperable operable,final BufferedImage image,final ImCanv canv)
  {
  final BufferedImage source = image != null ? image : operable.getImage();
  BufferedImage result = source;
  // A new image is built only when the operable is the canvas selection and has some pixel with
  // alpha below 255; otherwise the source object itself is returned.
  if( (operable == canv.selection) && hasSemiTransparency(source) )
   {
   result = createImage(source.getWidth(),source.getHeight(),source.getType());
   final Graphics2D g = result.createGraphics();
   // Drawing the canvas at minus the overlay position puts the canvas region under the selection
   // at 0,0, and the selection is then drawn over it.
   g.drawImage(canv.getImage(),-operable.getOverlayX(),-operable.getOverlayY(),null);
   g.drawImage(source,0,0,null);
   g.dispose();
   }
  return result;
  }//composeOverCanvas

 /**
  * Hue wraps by its fractional part, so 1.25 acts as 0.25; only the low 8 bits of alpha survive
  * the shift.
  */
 public static int hsbToArgb(final float[] hsb,final int alpha)
  {
  int r = 0,g = 0,b = 0;
  if( hsb[1] == 0.0f )
   {
   final int gray = (int) (hsb[2] * 255.0f + 0.5f);
   b = gray;
   g = gray;
   r = gray;
   }
  else
   {
   final float saturation = hsb[1];
   final float value = hsb[2];
   // The six hue sectors pick which of value, p, q and t goes to each channel: hsb 0.5,1,1 gives h
   // 3, f 0, p 0, q 1, so r 0, g 255, b 255.
   final float h = (hsb[0] - (float) Math.floor(hsb[0])) * 6.0f;
   final float f = h - (float) Math.floor(h);
   final float p = value * (1.0f - saturation);
   final float q = value * (1.0f - saturation * f);
   final float t = value * (1.0f - saturation * (1.0f - f));
   switch((int) h)
    {
    case 0:
     r = (int) (value * 255.0f + 0.5f);
     g = (int) (t * 255.0f + 0.5f);
     b = (int) (p * 255.0f + 0.5f);
    break;
    case 1:
     r = (int) (q * 255.0f + 0.5f);
     g = (int) (value * 255.0f + 0.5f);
     b = (int) (p * 255.0f + 0.5f);
    break;
    case 2:
     r = (int) (p * 255.0f + 0.5f);
     g = (int) (value * 255.0f + 0.5f);
     b = (int) (t * 255.0f + 0.5f);
    break;
    case 3:
     r = (int) (p * 255.0f + 0.5f);
     g = (int) (q * 255.0f + 0.5f);
     b = (int) (value * 255.0f + 0.5f);
    break;
    case 4:
     r = (int) (t * 255.0f + 0.5f);
     g = (int) (p * 255.0f + 0.5f);
     b = (int) (value * 255.0f + 0.5f);
    break;
    case 5:
     r = (int) (value * 255.0f + 0.5f);
     g = (int) (p * 255.0f + 0.5f);
     b = (int) (q * 255.0f + 0.5f);
    break;
    default:
    break;
    }
   }
  return alpha << 24 | r << 16 | g << 8 | b;
  }//hsbToArgb

 /**
  * Alpha is ignored; 0x336699 gives max 153, so 0.6.
  */
 static float brightness(final int rgb)//HSB brightness
  {
  final int r = rgb >> 16 & 0xff,g = rgb >> 8 & 0xff,b = rgb & 0xff;
  int max = r > g ? r : g;
  if(b > max) max = b;
  return max / 255.0f;
  }//brightness

 /**
  * (max - min) / max, with black giving 0; 0x336699 gives 102 / 153, about 0.667.
  */
 public static float saturation(final int rgb)//HSB saturation
  {
  final int r = rgb >> 16 & 0xff,g = rgb >> 8 & 0xff,b = rgb & 0xff;
  int max = r > g ? r : g;
  if(b > max) max = b;
  int min = r < g ? r : g;
  if(b < min) min = b;
  final float saturation;
  if(max != 0)
   saturation = (float) (max - min) / max;
  else
   saturation = 0.0f;
  return saturation;
  }//saturation

 public static float hue(final int rgb)//HSB hue
  {
  final int r = rgb >> 16 & 0xff,g = rgb >> 8 & 0xff,b = rgb & 0xff;
  int max = r > g ? r : g;
  if(b > max) max = b;
  int min = r < g ? r : g;
  if(b < min) min = b;
  final float saturation;
  if(max != 0)
   saturation = (float) (max - min) / max;
  else
   saturation = 0.0f;
  float hue;
  // Grey pixels have no hue and return 0. For 0x336699 blue is the max, gc is 0.5 and rc is 1, so
  // h is 3.5 and the hue about 0.583.
  if(saturation == 0.0f)
   hue = 0.0f;
  else
   {
   final float rc = (float) (max - r) / (max - min);
   final float gc = (float) (max - g) / (max - min);
   final float bc = (float) (max - b) / (max - min);
   final float h;
   if(r == max)
    h = bc - gc;
   else if(g == max)
    h = 2.0f + rc - bc;
   else
    h = 4.0f + gc - rc;
   hue = h / 6.0f;
   if(hue < 0.0f)
    hue += 1.0f;
   }
  return hue;
  }//hue

 /**
  * Fills hsl with hue, saturation and lightness, each in 0..1; hsl needs at least 3 entries.
  */
 static void rgbToHsl(final int rgb,final float[] hsl)
  {
  final float r = (rgb >> 16 & 0xff) / 255.0f;
  final float g = (rgb >> 8 & 0xff) / 255.0f;
  final float b = (rgb & 0xff) / 255.0f;
  final float max = Math.max(r,Math.max(g,b));
  final float min = Math.min(r,Math.min(g,b));
  final float delta = max - min;
  final float lightness = (max + min) * 0.5f;
  hsl[2] = lightness;
  // Saturation is delta / (2L) up to L 0.5 and delta / (2(1 - L)) above, and 0 at pure black or
  // white; 0x336699 gives L 0.4, delta 0.4 and S 0.5.
  if( (0.0f < lightness) && (lightness < 1.0f) )
   hsl[1] = 0.5f * delta / (lightness <= 0.5f ? lightness : 1.0f - lightness);
  else
   hsl[1] = 0.0f;
  if( (max > 0.0f) && (delta > 0.0f) )
   {
   final float rc = (max - r) / delta;
   final float gc = (max - g) / delta;
   final float bc = (max - b) / delta;
   float h;
   if(r == max)
    h = bc - gc;
   else if(g == max)
    h = rc - bc + 2.0f;
   else
    h = gc - rc + 4.0f;
   if(h < 0.0f)
    h += 6.0f;
   hsl[0] = h / 6.0f;
   }
  else
   hsl[0] = 0.0f;
  }//rgbToHsl

 static float lightness(final int rgb)//HSL lightness
  {
  final float r = (rgb >> 16 & 0xff) / 255.0f;
  final float g = (rgb >> 8 & 0xff) / 255.0f;
  final float b = (rgb & 0xff) / 255.0f;
  return (Math.max(r,Math.max(g,b)) + Math.min(r,Math.min(g,b))) * 0.5f;
  }//lightness

 /**
  * Inverse of rgbToHsl: lightness 0 or below gives black and 1 or above gives white, whatever the
  * hue and saturation.
  */
 static int hslToArgb(final float[] hsl,final int alpha)
  {
  final float lightness = hsl[2];
  float r = 0.0f,g = 0.0f,b = 0.0f;
  if( !(lightness <= 0.0f) )
   {
   if(lightness >= 1.0f)
    {
    b = 1.0f;
    g = 1.0f;
    r = 1.0f;
    }
   else
    {
    // (6 times hue) mod 6 puts hue 1.0 back in sector 0; hsl 0.583,0.5,0.4 gives sector 3, f 0.5,
    // chroma 0.2, max 0.6, min 0.2, falling 0.4, so r 0.2, g 0.4, b 0.6, which is 51,102,153
    // again.
    final float h = 6.0f * hsl[0] % 6.0f;
    final int sector = (int) h;
    final float f = h - sector;
    final float chroma = lightness <= 0.5f ? hsl[1] * lightness : hsl[1] * (1.0f - lightness);
    final float max = lightness + chroma;
    final float min = lightness - chroma;
    final float delta = (max - min) * f;
    final float falling = max - delta;
    final float rising = min + delta;
    switch(sector)
     {
     case 0:
      r = max;
      g = rising;
      b = min;
     break;
     case 1:
      r = falling;
      g = max;
      b = min;
     break;
     case 2:
      r = min;
      g = max;
      b = rising;
     break;
     case 3:
      r = min;
      g = falling;
      b = max;
     break;
     case 4:
      r = rising;
      g = min;
      b = max;
     break;
     case 5:
      r = max;
      g = min;
      b = falling;
     break;
     default:
     break;
     }
    }
   }
  return alpha << 24 | (int) (r * 255.0f + 0.5f) << 16 | (int) (g * 255.0f + 0.5f) << 8 | (int) (b * 255.0f + 0.5f);
  }//hslToArgb

 /**
  * Works in place on the first three entries, expected as sRGB components in 0..1.
  */
 private static void toLinear(final float[] rgb)//sRGB components to linear
  {
  for(int i=0;i<3;++i)
   {
   if(rgb[i] > 0.03928f)
    rgb[i] = (float) Math.pow((rgb[i] + 0.055) / 1.055,2.4);
   else
    rgb[i] /= 12.92f;
   }
  }//toLinear

 static final void rgbToUcs(final int rgb,final float[] uv)//CIE 1960 u,v chromaticity
  {
  final float[] linear = new float[3];
  linear[0] = (rgb >> 16 & 0xff) / 255.0f;
  linear[1] = (rgb >> 8 & 0xff) / 255.0f;
  linear[2] = (rgb & 0xff) / 255.0f;
  toLinear(linear);
  // x, y and the third weighted sum are combined as u = 4x / (x + 15y + 3z) and v = 6y / (x + 15y
  // + 3z); pure black gives a zero denominator, so u and v come out NaN.
  final float x = 0.4360747f * linear[0] + 0.3850649f * linear[1] + 0.1430804f * linear[2];
  final float y = 0.2225045f * linear[0] + 0.7168786f * linear[1] + 0.0606169f * linear[2];
  final float denominator = x + 15.0f * y + 3.0f * (0.0139322f * linear[0] + 0.0971045f * linear[1] + 0.7141733f * linear[2]);
  uv[0] = 4.0f * x / denominator;
  uv[1] = 6.0f * y / denominator;
  }//rgbToUcs

 static Image toIndexedImage(final BufferedImage image,final Component component) throws MoreThan256Ex
  {
  final int width = image.getWidth();
  final int height = image.getHeight();
  final int[] pixels = new int[width * height];
  final int[] palette = new int[256];
  int colorCount = 0;
  for(int x=0;x<width;++x)
   for(int y=0;y<height;++y)
    {
    // Alpha is forced to 255, so pixels differing only in alpha share one palette entry.
    final int rgb = 0xff000000 | image.getRGB(x,y) & 0xffffff;
    int index;
    // Linear search of the palette; a 257th distinct colour leaves index at 256, and the check
    // below throws MoreThan256Ex.
    for(index=0;(index < colorCount) && (palette[index] != rgb);++index) {}
    if(index > 255)
     throw new MoreThan256Ex("Too many colors.");
    // The scan goes column by column, but indices are stored row-major to match the
    // MemoryImageSource scan width.
    pixels[y * width + x] = index;
    if(index == colorCount)
     {
     palette[index] = rgb;
     ++colorCount;
     }
    }
  final byte[] reds = new byte[colorCount];
  final byte[] greens = new byte[colorCount];
  final byte[] blues = new byte[colorCount];
  for(int i=0;i<colorCount;++i)
   {
   reds[i] = (byte) (palette[i] >> 16 & 0xff);
   greens[i] = (byte) (palette[i] >> 8 & 0xff);
   blues[i] = (byte) (palette[i] & 0xff);
   }
  // The colour model holds exactly colorCount entries, so the pixel indices always point into it.
  return component.createImage(new MemoryImageSource(width,height,new IndexColorModel(8,colorCount,reds,greens,blues),pixels,0,width));
  }//toIndexedImage

 /**
  * A null rect means the whole of aImage; both images must cover the region, or getRGB throws.
  */
 static boolean differsInRegion(final Rectangle rect,final BufferedImage aImage,final BufferedImage bImage)//returns true if a pixel in the region differs
  {
  //---------------------------
  final int x1 = rect != null ? rect.x : 0,y1 = rect != null ? rect.y : 0;
  final int x2 = rect != null ? x1 + rect.width - 1 : aImage.getWidth() - 1,y2 = rect != null ? y1 + rect.height - 1 : aImage.getHeight() - 1;
  //check only some pixels spreading out from the centre first - usually conclusive and much faster
  final int midx = (x1+x2) / 2;
  int diy = (y1+y2) / 2,ystep = 1,ysign = 1;
  do
   {
   // Samples the centre row and columns first, at steps growing by 10 on alternating sides: with
   // x1 0 and x2 25 the columns are 12, 22 and 2, and the row loop stops as soon as a step lands
   // outside.
   int dix = midx,xstep = 1,xsign = 1;
   do
    {
    if( aImage.getRGB(dix,diy) != bImage.getRGB(dix,diy) )
     return true;
    dix += xstep * 10 * xsign;
    xsign *= -1;xstep++;
    }
   while( (dix >= x1) && (dix <= x2) );
   diy += ystep * 10 * ysign;
   ysign *= -1;ystep++;
   }
  while((diy >= y1) && (diy <= y2));
  //---------------------------
  for(int ix1=x2;ix1>=x1;--ix1)
   for(int iy1=y2;iy1>=y1;--iy1)
    if( aImage.getRGB(ix1,iy1) != bImage.getRGB(ix1,iy1) ) 
     return true;
  //---------------------------
  return false;
  }//differsInRegion

 /**
  * True for any pixel with alpha below 255, including fully transparent ones, so an image whose
  * alpha is only 0 or 255 still returns true if it has a single 0.
  */
 static boolean hasSemiTransparency(final BufferedImage image)
  { 
  if( image.getTransparency() == BufferedImage.OPAQUE)
   return false;
  final WritableRaster r = image.getRaster();
  final int xmax = r.getWidth(),ymax = r.getHeight();
  final int xmax_ = xmax-1,ymax_ = ymax-1;
  if( ImUtils.isAlphaType(image) )
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     if( r.getSample(x,y,3) < 255 )
      return true; 
   }
  else
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     {
     final int pixel = image.getRGB(x,y); 
     final int a0 = ((pixel >> 24) & 0xff);
     if( a0 < 255 )
      return true; 
     }
   }
  return false;
  }//hasSemiTransparency

 /**
  * True only if some pixel has alpha exactly 0; an image that reports OPAQUE returns false without
  * scanning.
  */
 static boolean hasTransparentPixels(final BufferedImage image)
  { 
  if( image.getTransparency() == BufferedImage.OPAQUE)
   return false;
  final WritableRaster r = image.getRaster();
  final int xmax = r.getWidth(),ymax = r.getHeight();
  final int xmax_ = xmax-1,ymax_ = ymax-1;
  if( ImUtils.isAlphaType(image) )
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     if( r.getSample(x,y,3) == 0 )
      return true; 
   }
  else
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     {
     final int pixel = image.getRGB(x,y); 
     final int a0 = ((pixel >> 24) & 0xff);
     if( a0 == 0 )
      return true; 
     }
   }
  return false;
  }//hasTransparentPixels
  
 /**
  * True only if every alpha is 0; an image that reports OPAQUE is false, and a translucent
  * zero-size image is true because nothing is scanned.
  */
 static boolean isFullyTransparent(final BufferedImage image)
  { 
  if( image.getTransparency() == BufferedImage.OPAQUE)
   return false;
  final WritableRaster r = image.getRaster();
  final int xmax = r.getWidth(),ymax = r.getHeight();
  final int xmax_ = xmax-1,ymax_ = ymax-1;
  if( ImUtils.isAlphaType(image) )
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     if( r.getSample(x,y,3) != 0 )
      return false; 
   }
  else
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     {
     final int pixel = image.getRGB(x,y); 
     final int a0 = ((pixel & 0xff000000));
     if( a0 != 0 )
      return false; 
     }
   }
  return true;
  }//isFullyTransparent 
 
 static byte getTransparencyKind(final BufferedImage image)
  {
  // Local copies of the static codes, read once per call.
  final byte OPAQUE = ImUtils.OPAQUE,BITMASK = ImUtils.BITMASK,TRANSLUCENT = ImUtils.TRANSLUCENT;
  if( image.getTransparency() == BufferedImage.OPAQUE)
   return OPAQUE;
  final WritableRaster r = image.getRaster();
  final int xmax = r.getWidth(),ymax = r.getHeight();
  final int xmax_ = xmax-1,ymax_ = ymax-1;
  // The scan returns TRANSLUCENT at the first alpha strictly between 0 and 255; otherwise a single
  // 0 makes BITMASK, and an image whose every alpha is 255 is OPAQUE even when its type has alpha.
  boolean hasZero = false;//got a fully transparent pixel
  if( ImUtils.isAlphaType(image) )
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     {//bitmask if channel == 0 or 255
     final int a0 = r.getSample(x,y,3);
     if( a0 == 0 )
      hasZero = true;
     else if ( a0 != 255 )
      return TRANSLUCENT;
     }
   }
  else
   {
   for(int x=xmax_;x>=0;--x)
    for(int y=ymax_;y>=0;--y)
     {
     final int pixel = image.getRGB(x,y); 
     final int a0 = ((pixel >> 24) & 0xff);
     if( a0 == 0 )
      hasZero = true;
     else if( a0 != 255 )
      return TRANSLUCENT;
     }
   }
  return hasZero ? BITMASK : OPAQUE;
  }//getTransparencyKind
  
 static byte getTransparencyKind(final Image image,final ImageObserver i)
  {
  // BufferedImage implements Transparency, so one that reports OPAQUE returns here; other Images
  // are converted with toArgb, which needs them loaded so their size is known.
  if( image instanceof Transparency )
   if( ( (Transparency) image ).getTransparency() == Transparency.OPAQUE )
    return ImUtils.OPAQUE;
  if( image instanceof BufferedImage )
   return getTransparencyKind( (BufferedImage) image );
  else//converts the image first
   return getTransparencyKind( toArgb(image,i) );
  }//getTransparencyKind

 static BufferedImage filterWithFill(final BufferedImageOp filter,final BufferedImage asset,final Shape fillShape,final PrecalcedPnt fillPaintData,final ImCanv ic)
  {
  BufferedImage filtImage = filter.filter(asset,null);
  // Filtering an opaque white image of the same size shows where the filter leaves full, partial
  // or no coverage.
  final BufferedImage opShape = filter.filter(createPainted(asset.getWidth(),asset.getHeight(),Color.white),null);
  // Clipping both makes everything outside fillShape transparent in opShape, so the loop below
  // fills those pixels with the paint too.
  if(fillShape != null)
   {
   clipToShape(filtImage,null,fillShape,ic);
   clipToShape(opShape,null,fillShape,ic);
   }
  final int width = opShape.getWidth();
  final int height = opShape.getHeight();
  for(int x=width-1;x>=0;--x)
   for(int y=height-1;y>=0;--y)
    {
    final int p = opShape.getRGB(x,y),a = p & 0xff000000;
    if(a != 0xff000000)
     {
     // computeAt must run before argb is read so that a position-dependent paint gives the colour
     // at x,y.
     if(fillPaintData.needsPosition) fillPaintData.computeAt(x,y);
     // No coverage replaces the filtered pixel with the fill; partial coverage passes the fill and
     // the filtered pixel to Cols.blendOver; full coverage keeps the filtered pixel.
     if(a == 0) filtImage.setRGB(x,y,fillPaintData.argb);
     else 
      {
      final int ax = filtImage.getRGB(x,y);
      filtImage.setRGB(x,y,Cols.blendOver(fillPaintData.argb,ax));
      }
     }
    }
  return filtImage;
  }//filterWithFill 
  
 static BufferedImage flip(final BufferedImage c,final boolean x,final boolean y)
  {
  final AffineTransform a = AffineTransform.getScaleInstance
   (
   x ? -1.0 : 1.0,
   y ? -1.0 : 1.0
   );
  // Scaling by -1 and then translating maps x to w - x, so with width 100 column 0 lands at 100
  // and 100 at 0, keeping the mirror inside the positive quadrant.
  a.translate
   (
   x ? -1*c.getWidth() : 0,
   y ? -1*c.getHeight() : 0
   );
  final AffineTransformOp a2 = new AffineTransformOp(a,AffineTransformOp.TYPE_BICUBIC);
  return a2.filter(c,null);
  }//flip

 static BufferedImage rotate(final BufferedImage c,final int angle)
  {
  final int w = c.getWidth(),h = c.getHeight();
  final double radians = 2.0 * Math.PI * angle / 360.0;
  double rx = 0.0,ry = 0.0;
  // These pivots keep the result at the origin: for 90 on a 200x100 image the pivot 50,50 maps x,y
  // to 100 - y, x, giving a 100x200 result; other angles rotate about 0,0.
  if(angle == 90){ rx = h * 0.5; ry = h * 0.5; } else if (angle == 180){ rx = w * 0.5; ry = h * 0.5; } else if (angle == 270){ rx = w * 0.5; ry = w * 0.5; }
  final AffineTransform a = AffineTransform.getRotateInstance
   (
   radians,
   rx,
   ry
   );
  final AffineTransformOp a2 = new AffineTransformOp(a,AffineTransformOp.TYPE_BICUBIC);
  // With a null destination, AffineTransformOp makes a new image sized from the transformed
  // bounds.
  return a2.filter(c,null);
  }//rotate

 static BufferedImage tintWithColor(BufferedImage bm,final int rgb)
  {
  // Works on a duplicate, so the original is never changed; an image that is not TRANSLUCENT is
  // returned as the same object.
  if( bm.getTransparency() == Transparency.TRANSLUCENT  )
   {
   final int rgb2 = rgb | 0xff000000;
   bm = duplicate(bm);
   final int width = bm.getWidth(),height = bm.getHeight();
   for(int y=0;y<height;++y)
    {
    for(int x=0;x<width;++x)
     {
     final int px = bm.getRGB(x,y);
     final int a = px >> 24 & 0xff;
     // Fully transparent and fully opaque pixels stay as they are; only partial alpha is changed.
     if( ( a == 0 ) || ( a == 255 ) )
      continue;
     if (a < 128)
      {
      // Alpha below 128 becomes 0 with the colour bits kept: alpha 100 turns 0x64RRGGBB into
      // 0x00RRGGBB.
      bm.setRGB(x,y,px & 0x00ffffff);
      continue;
      }
     // Alpha 128 to 254 passes the opaque tint colour and the pixel to Cols.blendOver.
     bm.setRGB(x,y,Cols.blendOver(rgb2,px));
     }
    }
   }//if TRANSLUCENT
  return bm;
  }//tintWithColor 
  
 // interpolation
 
 static int bilinearSample(final float s,final float t,final BufferedImage bm)//transparent neighbours take the average colour of the set ones
  {
  // s and t are pixel coordinates; their floor and ceil must lie inside bm, and a whole-number s
  // gives x0 equal to x1 and fx 0.
  final int x0 = (int) Math.floor(s);
  final int x1 = (int) Math.ceil(s);
  final int y0 = (int) Math.floor(t);
  final int y1 = (int) Math.ceil(t);
  final float fx = s - x0;
  final float fy = t - y0;
  final int p00 = bm.getRGB(x0,y0);
  final int p01 = bm.getRGB(x0,y1);
  final int p10 = bm.getRGB(x1,y0);
  final int p11 = bm.getRGB(x1,y1);
  // A pixel of exactly 0 counts as empty; all four empty returns 0, and any other result is forced
  // opaque, with source alpha ignored.
  if( (p00 == 0) && (p01 == 0) && (p10 == 0) && (p11 == 0) )
   return 0;
  int r00 = p00 >> 16 & 0xff,g00 = p00 >> 8 & 0xff,b00 = p00 & 0xff;
  int r01 = p01 >> 16 & 0xff,g01 = p01 >> 8 & 0xff,b01 = p01 & 0xff;
  int r10 = p10 >> 16 & 0xff,g10 = p10 >> 8 & 0xff,b10 = p10 & 0xff;
  int r11 = p11 >> 16 & 0xff,g11 = p11 >> 8 & 0xff,b11 = p11 & 0xff;
  if( (p00 == 0) || (p01 == 0) || (p10 == 0) || (p11 == 0) )
   {
   int count = 0,rsum = 0,gsum = 0,bsum = 0;
   if(p00 != 0)
    {
    rsum += r00;
    gsum += g00;
    bsum += b00;
    count++;
    }
   if(p01 != 0)
    {
    rsum += r01;
    gsum += g01;
    bsum += b01;
    count++;
    }
   if(p10 != 0)
    {
    rsum += r10;
    gsum += g10;
    bsum += b10;
    count++;
    }
   if(p11 != 0)
    {
    rsum += r11;
    gsum += g11;
    bsum += b11;
    count++;
    }
   if(count > 0)
    {
    // Empty corners take the integer average of the set ones: with set reds 200, 100 and 100 the
    // empty corner becomes 133, so the blend is not pulled toward black.
    final int ravg = rsum / count,gavg = gsum / count,bavg = bsum / count;
    if(p00 == 0)
     {
     r00 = ravg;
     g00 = gavg;
     b00 = bavg;
     }
    if(p01 == 0)
     {
     r01 = ravg;
     g01 = gavg;
     b01 = bavg;
     }
    if(p10 == 0)
     {
     r10 = ravg;
     g10 = gavg;
     b10 = bavg;
     }
    if(p11 == 0)
     {
     r11 = ravg;
     g11 = gavg;
     b11 = bavg;
     }
    }
   }
  // With p00 red 200, p10 empty at 133, both bottom reds 100, fx 0.25 and fy 0.5, the top is 183
  // and the result red 142, since Math.round rounds 141.5 up.
  final int rTop = Math.round(r00 + fx * (r10 - r00));
  final int gTop = Math.round(g00 + fx * (g10 - g00));
  final int bTop = Math.round(b00 + fx * (b10 - b00));
  final int rBottom = Math.round(r01 + fx * (r11 - r01));
  final int gBottom = Math.round(g01 + fx * (g11 - g01));
  final int bBottom = Math.round(b01 + fx * (b11 - b01));
  return 0xff000000 | Math.round(rTop + fy * (rBottom - rTop)) << 16
   | Math.round(gTop + fy * (gBottom - gTop)) << 8 | Math.round(bTop + fy * (bBottom - bTop));
  }//bilinearSample
}//class ImUtils
