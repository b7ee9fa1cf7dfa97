/*
 * Pixel operations for a painting and filtering program: colour multiply and screen with a paint,
 * threshold brighten, tint, threshold compositing, XOR, edge feathering, emboss, a paint fill
 * behind existing pixels, and thin wrappers around JH Labs filters. The paint arrives as a
 * PrecalcedPnt whose argb, alpha and alphaFraction are refreshed per pixel through computeAt when
 * needsPosition is set, with the shift offsets mapping image coordinates into paint space. Several
 * methods read the untouched pixels from a row-major int array indexed y*width+x, write to the
 * image only where the value differs, and report whether anything changed. Most filter wrappers
 * write into a given destination, or return the filter's new image when that destination is null.
 */
package djbo.hlpt;

import com.jhlabs.image.ChannelMixFilter;
import com.jhlabs.image.ChromeFilter;
import com.jhlabs.image.DiffuseFilter;
import com.jhlabs.image.DissolveFilter;
import com.jhlabs.image.GainFilter;
import com.jhlabs.image.OffsetFilter;
import com.jhlabs.image.PosterizeFilter;
import com.jhlabs.image.SolarizeFilter;
import com.jhlabs.image.UnsharpFilter;
import com.sun.jimi.core.filters.Gray;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class ImFs {
  /**
   * Only static helpers here, so no instances are made.
   */
  private ImFs(){
  }

  /** Multiplies each pixel's colour by the paint colour, weighted by the paint's alpha fraction.
   *  @param shiftToImage x offset of this image for positional paints
   *  @param shiftToImageY y offset of this image for positional paints
   *  @param maskedOnly true to skip fully empty pixels
   *  @return true if some pixel was changed
   * */
  static boolean multiplyPaint(BufferedImage image, int shiftToImage, int shiftToImageY,
      PrecalcedPnt precalc, boolean maskedOnly){
    // opacity is the unpainted share, so each factor is (1-a) + a*channel/255: a=0 leaves the
    // pixel as it is, and a=1 multiplies by channel/255. For example a=0.5 and paint red 128 give
    // 0.5+0.5*0.502, about 0.751.
    final float opacity= 1f - precalc.alphaFraction;
    double rfactor= opacity + 1.0 *
        ((precalc.argb >> 16) & 0xff) / 255 * precalc.alphaFraction,
    gfactor= opacity + 1.0 *
        ((precalc.argb >> 8) & 0xff) / 255 * precalc.alphaFraction,
    bfactor= opacity + 1.0 *
        (precalc.argb & 0xff) / 255 * precalc.alphaFraction;
    boolean workDone= false;
    WritableRaster wr= image.getRaster();
    // w and h are the last indices, so both loops run from the far corner down to 0 inclusive.
    int w= wr.getWidth() - 1, h= wr.getHeight() - 1;
    int [] p= new int[4];
    for(int x= w; x >= 0; x--){
      for(int y= h; y >= 0; y--){
        wr.getPixel(x, y, p);
        // With maskedOnly, pixels whose four samples are all zero are left alone; otherwise every
        // pixel is processed.
        if(!maskedOnly || p[0] != 0 || p[1] != 0 ||
            p[2] != 0 || p[3] != 0){
          if(precalc.needsPosition){ // paint varies with position
            // computeAt overwrites precalc's argb and alpha fields, so the factors must be rebuilt
            // right after it from the new values.
            precalc.computeAt(x+ shiftToImage, y+ shiftToImageY);
            final int argb= precalc.argb;
            final float inverseOpacity= 1f - precalc.alphaFraction;
            rfactor= inverseOpacity + 1.0 *
                ((argb >> 16) & 0xff) / 255 * precalc.alphaFraction;
            gfactor= inverseOpacity + 1.0 *
                ((argb >> 8) & 0xff) / 255 * precalc.alphaFraction;
            bfactor= inverseOpacity + 1.0 *
                (argb & 0xff) / 255 * precalc.alphaFraction;
          }
          // Pixels are skipped when the paint has zero alpha or pure white RGB, since then every
          // factor is 1. Only bands 0 to 2 change, so p[3] is written back as it was read.
          if(precalc.alpha > 0 && (precalc.argb & 0xffFFff) != 0xffFFff){
            // With alphaFraction in 0..1 each factor lies in 0..1, so the product never exceeds
            // the input sample and needs no clamp.
            p[0]= (int)Math.round(p[0] * rfactor);
            p[1]= (int)Math.round(p[1] * gfactor);
            p[2]= (int)Math.round(p[2] * bfactor);
            wr.setPixel(x, y, p);
            workDone= true;
          }
        }
      }
    }
    return workDone;
  }

  static boolean screenPaint(BufferedImage image, int shiftToImage, int shiftToImageY,
      PrecalcedPnt precalc, boolean maskedOnly){
    // Each factor is the share of the pixel's distance to white that survives: (255 -
    // a*channel)/255, so a full-alpha paint channel of 255 gives 0 and pushes that channel to 255.
    final float opacity= precalc.alphaFraction;
    double rfactor= (255f - opacity *
        ((precalc.argb >> 16) & 0xff)) / 255f,
    gfactor= (255f - opacity *
        ((precalc.argb >> 8) & 0xff)) / 255f,
    bfactor= (255f - opacity *
        (precalc.argb & 0xff)) / 255f;
    boolean workDone= false;
    WritableRaster wr= image.getRaster();
    int w= wr.getWidth() - 1, h= wr.getHeight() - 1;
    int [] p= new int[4];
    for(int x= w; x >= 0; x--){
      for(int y= h; y >= 0; y--){
        wr.getPixel(x, y, p);
        if(!maskedOnly || p[0] != 0 || p[1] != 0 ||
            p[2] != 0 || p[3] != 0){
          if(precalc.needsPosition){ // paint varies with position
            precalc.computeAt(x+ shiftToImage, y+ shiftToImageY);
            rfactor= (255f - precalc.alphaFraction *
                ((precalc.argb >> 16) & 0xff)) / 255f;
            gfactor= (255f - precalc.alphaFraction *
                ((precalc.argb >> 8) & 0xff)) / 255f;
            bfactor= (255f - precalc.alphaFraction *
                (precalc.argb & 0xff)) / 255f;
          }
          // Same skip test as multiplyPaint: zero paint alpha or pure white paint RGB leaves the
          // pixel unwritten.
          if(precalc.alpha > 0 && (precalc.argb & 0xffFFff) != 0xffFFff){
            // Screen blend 255 - (255-p)*factor. Example: pixel 100, paint 128 at a=0.5, factor
            // (255-64)/255 is about 0.749, and 255-155*0.749 rounds to 139.
            p[0]= (int)Math.round(255.0 - (255- p[0]) * rfactor);
            p[1]= (int)Math.round(255.0 - (255- p[1]) * gfactor);
            p[2]= (int)Math.round(255.0 - (255- p[2]) * bfactor);
            wr.setPixel(x, y, p);
            workDone= true;
          }
        }
      }
    }
    return workDone;
  }

  static Image toGrayscale(BufferedImage scratch){
    Image result= scratch;
    // A Gray-filtered image is built only when Cols.classifyImage returns 2; otherwise the input
    // itself comes back. The converted result is a Toolkit image, not a BufferedImage.
    if(2 == Cols.classifyImage(scratch)){
      final ImageProducer ip= scratch.getSource();
      final Gray g= new Gray();
      final FilteredImageSource fis= new FilteredImageSource(ip, g);
      result= Toolkit.getDefaultToolkit().createImage(fis);
    }
    return result;
  }

  static boolean brightenPixels(BufferedImage scratch, int [] base, int amount){
    boolean workDone= false;
    // A pixel turns white when its R+G+B sum is at least 766-amount. amount 0 gives 766, above the
    // maximum of 765, so none do; amount 100 gives 666, so (220,220,230), which sums to 670, turns
    // white.
    final int limit= 3 * 255 + 1 - amount;
    final int w= scratch.getWidth(), w1= w - 1, h1= scratch.getHeight() - 1;
    for(int y= h1; y >= 0; y--){
      int yw= y * w;
      for(int x= w1; x >= 0; x--){
        final int nv, pv= base[yw + x],
            alpha= pv & 0xff_000000;
        // Pixels that are fully transparent in base are skipped, so scratch keeps whatever it
        // holds there.
        if(0 != alpha){
          if((((pv >> 16) & 0xff) + ((pv >> 8) & 0xff) +
                (pv & 0xff)) >= limit){
            // The base alpha is kept and RGB becomes white, or black on the else branch, so the
            // result is a two-tone mask.
            nv= alpha | 0x00ffffff;
          }else
            nv= alpha;
          if(nv != scratch.getRGB(x, y)){
            scratch.setRGB(x, y, nv);
            workDone= true;
          }
        }
      }
    }
    return workDone;
  }

  /** Fades the alpha of the image's border, or along its distance field when the image has
   * transparent pixels and onWhite is false.
   *
   * @param work source image
   * @param maxDist width of the faded border
   * @param curve curve type used for the fade
   * @param onWhite true to always fade the rectangular border
   * @return an ARGB copy with faded alpha, or null if maxDist is not positive */
  static BufferedImage featherEdges(final BufferedImage work, final int maxDist,
      final int curve, final boolean onWhite){
    // A non-positive width means no feathering, and the caller gets null rather than a copy.
    if(0 >= maxDist)
      return null;

    final int w= work.getWidth(), w1= w - 1, h= work.getHeight(), h1= h - 1;
    // maxd is maxDist+1, so ring d uses the curve at (d+1)/(maxDist+1), strictly inside 0..1. For
    // maxDist=3 the rings get 0.25, 0.5 and 0.75.
    float maxd= maxDist + 1;
    final Curve c= Curve.forType(curve, 1f, 0f, 1f);
    // The distance field is used only when onWhite is false and the image has transparent pixels;
    // otherwise the rectangular border is faded.
    final boolean byDistanceField= !onWhite && ImUtils.hasTransparentPixels(work);
    final BufferedImage result= ImUtils.convertToType(work,
      BufferedImage.TYPE_INT_ARGB);
    // awr is the copy's alpha raster. ara is the source's, and where it is null every source alpha
    // is taken as 255.
    final WritableRaster awr= result.getAlphaRaster();
    final Raster ara= work.getAlphaRaster();

    if(!byDistanceField){
      // Ring counts are capped at half the height and width, rounded up, so rings from opposite
      // edges never pass each other.
      int hauteur= maxDist > (h + 1)/2 ? (h + 1)/2 : maxDist,
          largeur= maxDist > (w + 1)/2 ? (w + 1)/2 : maxDist;
      // The first pass fades top and bottom rows when hauteur exceeds largeur, else left and right
      // columns; the flip at the end of each pass makes the second pass do the other pair.
      boolean vertical= hauteur > largeur;
      for(int pass= 0; pass < 2; pass++){
        // the second pass runs the other way and skips the corner pixels
        final boolean secondPass= 1 == pass;
        if(vertical){
          for(int d= 0; d < hauteur; d++){
            float alphaFactor= c.valueAt((d + 1)/maxd);
            int yd= h1 - d;
            int xd= w1 - d;
            for(int x= xd; x >= 0; x--){
              // Each write scales the source alpha read from ara, not the value already in awr, so
              // a pixel reached by both passes ends with the second pass's factor rather than a
              // product.
              if(secondPass && (x<= d || x>= xd))
                continue;
              awr.setSample(x, d, 0,
                Math.round((ara == null? 255: ara.getSample(x, d, 0)) * alphaFactor));
              awr.setSample(x, yd, 0,
                Math.round((ara == null? 255: ara.getSample(x, yd, 0)) * alphaFactor));
            }
          }
        }else{
          for(int d= 0; d < largeur; d++){
            float alphaFactor= c.valueAt((d + 1)/maxd);
            int yd= h1 - d;
            int xd= w1 - d;
            for(int y= yd; y >= 0; y--){
              if(secondPass && (y<= d || y>= yd))
                continue;
               awr.setSample(d, y, 0,
                  Math.round((ara == null? 255: ara.getSample(d, y, 0)) * alphaFactor));
               awr.setSample(xd, y, 0,
                  Math.round((ara == null? 255: ara.getSample(xd, y, 0)) * alphaFactor));
            }
          }
        }
        vertical= !vertical;
      }

    }else{//feather by distance field.
      // field holds one short per pixel in row-major order; only positive entries are faded, so
      // pixels with zero or negative distance keep the copied alpha.
      short [] field= ImUtils.distanceField(work, maxDist);
      int i= field.length - 1;
      // Example: maxDist 4 gives maxd 1/5, so distance 2 samples the curve at 0.4.
      maxd= 1f / maxd;// speed division x fraction
      if(null == ara)
        while(i >= 0){
          final float distance= field[i];
          if(distance > 0){
            final int x= i % w;
            final int y= i / w;
            int nv= Math.round(255f * c.valueAt(distance * maxd));
            // A faded pixel is raised to alpha 1 so feathering never makes a pixel fully
            // transparent.
            if(0 == nv)
              nv= 1;
            awr.setSample(x, y, 0, nv);
          }
          i-- ;
        }
      else
        while(i >= 0){
          final float distance= field[i];
          if(distance > 0){
            final int x= i % w;
            final int y= i / w;
            int nv= Math.round(ara.getSample(x, y, 0) *
                (c.valueAt(distance * maxd))
                );
            if(0 == nv)
              nv= 1;
            awr.setSample(x, y, 0, nv);
          }
          i-- ;
        }
    }
    return result;
  }

  /** Same border walk as featherEdges, but blends each border pixel with the paint through
   * strat instead of changing its alpha. */
  static BufferedImage featherEdgesWith(final BufferedImage base, final int shiftToImage,
      final int shiftToImageY, final int w, final int curve, boolean onWhite,
      PrecalcedPnt precalc, AlpCompStrat strat) {
    // Here w is the feather width, not the image width, which is held in width.
    if(0 >= w)
      return null;

    final int width= base.getWidth(), w1= width - 1, hauteur= base.getHeight(),
        h1= hauteur - 1;
    float maxd= w + 1;
    final Curve c= Curve.forType(curve, 1f, 0f, 1f);
    final boolean byDistanceField= !onWhite && ImUtils.hasTransparentPixels(base);
    // Pixels are read from base and written into this duplicate, so a blend never sees an
    // already-blended neighbour.
    final BufferedImage result= ImUtils.duplicate(base);

    if(!byDistanceField){
      int stride= w > (hauteur + 1)/2 ? (hauteur + 1)/2 : w;
      int along= w > (width + 1)/2 ? (width + 1)/2 : w;
      boolean vertical= stride > along;
      for(int pass= 0; pass < 2; pass++){
        // the second pass runs the other way and skips the corner pixels
        final boolean firstPass= 0 == pass;
        if(vertical){
          for(int d= 0; d < stride; d++){
            // transparency is 1 minus the curve value at (d+1)/maxd; it is passed to
            // strat.blendAlpha together with the current paint.
            float transparency= 1f - c.valueAt((d + 1)/maxd);
            int yd= h1 - d;
            int xd= w1 - d;
            for(int x= xd; x >= 0; x--){
              if(!firstPass && (x<= d || x>= xd)) // imaginez pas
                //le pixel d'angle plusieurs fois
                continue;
              int rgb= base.getRGB(x, d);
              // computeAt must run before each blend, since the top and bottom pixels of a column
              // sit at different paint positions.
              if(precalc.needsPosition){
                precalc.computeAt(x+ shiftToImage, d+ shiftToImageY);
              }
              result.setRGB(x, d, strat.blendAlpha(precalc, rgb, transparency));
              rgb= base.getRGB(x, yd);
              if(precalc.needsPosition){
                precalc.computeAt(x+ shiftToImage, yd+ shiftToImageY);
              }
              result.setRGB(x, yd, strat.blendAlpha(precalc, rgb, transparency));
            }
          }
        }else{
          for(int d= 0; d < along; d++){
            float transparency= 1f - c.valueAt((d + 1)/maxd);
            int yd= h1 - d;
            int xd= w1 - d;
            for(int y= yd; y >= 0; y--){
              if(!firstPass && (y<= d || y>= yd)) // imaginez pas
                //le pixel d'angle plusieurs fois
                continue;
              int rgb= base.getRGB(d, y);
              if(precalc.needsPosition){
                precalc.computeAt(d+ shiftToImage, y+ shiftToImageY);
              }
              result.setRGB(d, y, strat.blendAlpha(precalc, rgb, transparency));
              rgb= base.getRGB(xd, y);
              if(precalc.needsPosition){
                precalc.computeAt(xd+ shiftToImage, y+ shiftToImageY);
              }
              result.setRGB(xd, y, strat.blendAlpha(precalc, rgb, transparency));
            }
          }
        }
        vertical= !vertical;
      }

    }else{//feather by distance field.
      short [] field= ImUtils.distanceField(base, w);
      int i= field.length - 1;
      // maxd becomes its reciprocal so that each pixel multiplies instead of divides.
      maxd= 1f / maxd;// speed division x fraction
      while(i >= 0){
        final float distance= field[i];
        if(distance > 0){
          final float transparency= 1f - c.valueAt(distance * maxd);
          final int x= i % width, y= i / width;
          int rgb;
          rgb= base.getRGB(x, y);
          if(precalc.needsPosition){
            precalc.computeAt(x+ shiftToImage, y+ shiftToImageY);
          }
          rgb= strat.blendAlpha(precalc, rgb, transparency);
          result.setRGB(x, y, rgb);
        }
        i-- ;
      }
    }
    return result;
  }

  /**create the embossed image in place by comparing each pixel with its diagonal neighbour.
   * @param corner: "NE", "SW" or "SE"; any other value works as NW
   */
  static void embossFromCorner(BufferedImage embossed, String corner){
    final WritableRaster r= embossed.getRaster();
    final int w= r.getWidth(), h= r.getHeight();
    final int h1= h - 1, w1= w - 1;
    // By default the walk starts at the bottom-right and moves toward (0,0), comparing each pixel
    // with its up-left neighbour. Any other corner string, null included, keeps this NW setting.
    int startx= w1, endx= 0, starty= h1, endy= 0;
    // NE walks from bottom-left so the neighbour is up-right; SW walks from top-right (neighbour
    // down-left); SE walks from top-left (neighbour down-right).
    if("NE".equals(corner)){// opposite NE: SW
      startx= 0;
      starty= h1;
      endx= w1;
      endy= 0;
    }
    if("SW".equals(corner)){
      startx= w1;
      starty= 0;
      endx= 0;
      endy= h1;
    }
    if("SE".equals(corner)){
      startx= 0;
      starty= 0;
      endx= w1;
      endy= h1;
    }
    int incx= startx > endx ? - 1 : 1;
    int incy= starty > endy ? - 1 : 1;
    int [] p= new int[4], np= new int[4];
    // The loops stop before endx and endy so the neighbour at (x+incx, y+incy) stays inside. That
    // neighbour lies ahead of the walk, so it is read before it is overwritten, which is why
    // working in place is possible.
    for(int y= starty; y != endy; y+= incy){
      int ny= y + incy;
      for(int x= startx; x != endx; x+= incx){
        r.getPixel(x, y, p);
        r.getPixel(x + incx, ny, np);
        // largest channel difference to the neighbour, centred on grey
        int delta= p[0] - np[0];
        int dg= p[1] - np[1];
        int db= p[2] - np[2];
        if(Math.abs(dg)> Math.abs(delta))
          delta= dg;
        if(Math.abs(db)> Math.abs(delta))
          delta= db;
        // Example: red 200 vs 150 gives 50, green 10, blue -70; blue has the largest magnitude, so
        // delta is 128-70=58, clamped to 0..255.
        delta= 128 + delta;
        if(delta> 255)
          delta= 255;
        else if(delta< 0)
          delta= 0;
        p[0]= delta;
        p[1]= delta;
        p[2]= delta;
        r.setPixel(x, y, p);
      }
    }
    // The last row and column have no neighbour, so they are set to the mid grey 128; the loop
    // bounds end at endx+incx so endx itself is included.
    for(int x= startx; x != endx + incx; x+= incx){
      r.setSample(x, endy, 0, 128);
      r.setSample(x, endy, 1, 128);
      r.setSample(x, endy, 2, 128);
    }
    for(int y= starty; y != endy + incy; y+= incy){
      r.setSample(endx, y, 0, 128);
      r.setSample(endx, y, 1, 128);
      r.setSample(endx, y, 2, 128);
    }
  }

  /** Applies an unsharp mask.
   * @param threshold 0 to 255
   * @param filtered2 destination; null returns a newly filtered image
   * @param src source for filters
   */

  static BufferedImage unsharpMask(BufferedImage src, BufferedImage filtered2,
      int threshold, float amount, float radius){
    // The threshold must be in 0..255, the amount non-negative and the radius at least 1, else
    // IllegalArgumentException.
    if(threshold < 0 || threshold > 255){
      throw new IllegalArgumentException("Illegal unsharp threshold "+ threshold);
    }else if(amount < 0){ throw new IllegalArgumentException("Illegal unsharp amount "+ amount); }
    else if(radius < 1){ throw new IllegalArgumentException("Illegal unsharp radius "+ radius); }
    final UnsharpFilter unsharpf= new UnsharpFilter();
    unsharpf.setAmount(amount);
    unsharpf.setThreshold(threshold);
    unsharpf.setRadius(radius);
    BufferedImage result= null;
    // With no destination the filter allocates and returns a new image; otherwise filtered2 is
    // filled and returned.
    if(null == filtered2){
      result= unsharpf.filter(src, null);
    }else{
      unsharpf.filter(src, filtered2);
      result= filtered2;
    }
    return result;
  }

  static BufferedImage applyChrome(BufferedImage src, BufferedImage filter,
      float cfactor, float exposure, float bumpHeight, float bumpSoftness){
    final ChromeFilter f= new ChromeFilter();
    f.setAmount(cfactor);
    f.setExposure(exposure);
    f.setBumpHeight(bumpHeight);
    f.setBumpSoftness(bumpSoftness);
    // A null filter image lets ChromeFilter allocate the result; otherwise the given image
    // receives it.
    if(null == filter)
      return f.filter(src, null);
    f.filter(src, filter);
    return filter;
  }

  /** apply the adaptive median filter from src into filter */
  static void applyAdaptiveMedian(double removal, int window_size, BufferedImage src,
      BufferedImage filter){
    // removal becomes the filter's sigma and window_size its pass count; the output is written
    // into filter.
    final AMF f= new AMF();
    f.setSigma(removal);
    f.setPasses(window_size);
    f.filter(src, filter);
  }

  /**
   * @return true if a fill or one of its transformations changes the image
   * in place */
  static boolean applyCompositeStrategy(BufferedImage image, int [] base, int threshold,
    boolean inverse, int shiftToImage, int shiftToImageY, PrecalcedPnt precalc, AlpCompStrat strat){

      boolean workDone= false;
      // Without inverse, pixels whose R+G+B sum is at or above threshold are blended with the
      // paint; with inverse, those below it.
      final boolean filtAbove= !inverse; // else below
      final int w= image.getWidth(), w1= w - 1, h= image.getHeight(), h1= h - 1;
      for(int y= h1; y >= 0; y--){
        int yw= y * w;
        for(int x= w1; x >= 0; x--){
          // computeAt runs for every pixel, including those skipped below, so the paint stays in
          // step with position.
          if(precalc.needsPosition){
            precalc.computeAt(x + shiftToImage, y + shiftToImageY);
          }
          int nv, pv= base[yw + x];
          // Only an int of exactly 0 is skipped; a transparent pixel with other bits set is still
          // tested.
          if(0 != pv){
            // tb ranges 0..765 and is compared with threshold directly, so a threshold of 383
            // splits it roughly in half.
            int tb= (((pv >> 16) & 0xff) + ((pv >> 8) & 0xff) + (pv & 0xff));
            if((filtAbove && tb >= threshold) || (inverse && (tb < threshold))){
              nv= strat.blend(precalc.argb, pv);
              if(nv != image.getRGB(x,y)){
                image.setRGB(x, y, nv);
                workDone= true;
              }
            }else if(pv != image.getRGB(x,y)){
              image.setRGB(x, y, pv);
              workDone= true;
            }
          }
        }
      }
      return workDone;
  }

  static boolean applyTint(BufferedImage image, int [] base, int tintBy){
    boolean workDone= false;
    final int w= image.getWidth(), w1= w - 1, h1= image.getHeight() - 1;
    for(int y= h1; y >= 0; y--){
      int yw= y * w;
      for(int x= w1; x >= 0; x--){
        final int nv, pv= base[yw + x],
            alpha= pv & 0xff_000000;
        if(0 != alpha){
          // A sepia-like tone: the RGB average becomes blue, green is that plus 20 and red plus
          // 40. Example (90,120,150) averages 120, giving (160,140,120); tintBy 30 then lowers
          // blue to 90.
          final int tb= ((((pv >> 16) & 0xff) + ((pv >> 8) & 0xff) + (pv & 0xff))
              /3);
          int
            r= tb + 40,
            g= tb + 20,
            b= tb;
          // Red and green only grow from a non-negative average, so an upper clamp is enough for
          // them.
          if(r> 255)
            r= 0xff;
          if(g> 255)
            g= 0xff;
          if(b> 255)
            b= 0xff;

          // A negative tintBy raises blue instead; either way it is clamped to 0..255.
          b-= tintBy;
          if(b< 0)
            b= 0;
          else if(b> 0xff)
            b= 0xff;
          nv= alpha | (r << 16) | (g << 8) | b;
          if(nv != image.getRGB(x,y)){
            image.setRGB(x, y, nv);
            workDone= true;
          }
        }
      }
    }
    return workDone;
  }

  static BufferedImage xorWhereOperable(BufferedImage where, BufferedImage ifSelected,
      int eor, PntOperable filledPixels){
    // With ifSelected null the pixels are changed in place; otherwise ifSelected must be at least
    // as large as where.
    BufferedImage dest= null == ifSelected? where: ifSelected;
    int w=where.getWidth(), h= where.getHeight();
    // (ib & ~eor) | (~ib & eor) is ib XOR eor: bits set in eor flip. Example: eor 0x00ffffff
    // inverts RGB and keeps alpha.
    int eor1= ~eor;
    for(int y= 0; y < h; y++){
      for(int x= 0; x < w; x++){
        // Only pixels for which filledPixels.isInside is true are written; others in dest keep
        // their value.
        if(filledPixels.isInside(x, y)){
          int ib= where.getRGB(x, y);
          dest.setRGB(x, y, (ib & eor1) | (~ib & eor));
        }
      }
    }
    return dest;
  }

  static BufferedImage solarize(BufferedImage image, BufferedImage filtered){
    SolarizeFilter f= new SolarizeFilter();
    // With no destination the filter's new image is returned in place of the input.
    if(null == filtered)
      image= f.filter(image, null);
    else{
      f.filter(image, filtered);
      return filtered;
    }
    return image;
  }

  static BufferedImage posterize(int colors, BufferedImage image, BufferedImage filtered){
    PosterizeFilter f= new PosterizeFilter();
    // colors is the number of levels each channel is reduced to.
    f.setNumLevels(colors);
    if(null == filtered)
      return f.filter(image, null);
    f.filter(image, filtered);
    return filtered;
  }

  static BufferedImage diffuse(float range, BufferedImage image, BufferedImage filter){
    DiffuseFilter f= new DiffuseFilter();
    // range sets the diffuse scale, and a null filter image lets the filter allocate the result.
    f.setScale(range);
    if(null == filter)
      return f.filter(image, null);
    f.filter(image, filter);
    return filter;
  }

  static BufferedImage dissolve(float range, BufferedImage image, BufferedImage filtered){
    DissolveFilter f= new DissolveFilter();
    // range is used as the dissolve density.
    f.setDensity(range);
    if(null == filtered)
      return f.filter(image, null);
    f.filter(image, filtered);
    return filtered;
  }

  static BufferedImage applyGain(float amt, float zeroPoint, BufferedImage image, BufferedImage filtered){
    GainFilter f= new GainFilter();
    // amt is the gain and zeroPoint the bias.
    f.setGain(amt);
    f.setBias(zeroPoint);
    // Same as solarize: when filtered is null the filter's new image is returned.
    if(null == filtered){
      image= f.filter(image, null);
      return image;
    }
    f.filter(image, filtered);
    return filtered;
  }

  static void mixChannels(int blueGreen, int intoR, int redBlue, int intoG, int greenRed, int intoB,
      BufferedImage source, BufferedImage dest){
    ChannelMixFilter f= new ChannelMixFilter();
    f.setBlueGreen(blueGreen);
    f.setRedBlue(redBlue);
    f.setGreenRed(greenRed);
    f.setIntoR(intoR);
    f.setIntoG(intoG);
    f.setIntoB(intoB);
    // The three cross-channel weights and three into-channel weights go to the filter unchanged;
    // the output is written into dest.
    f.filter(source, dest);
  }

  static void offsetImage(int x, int y, BufferedImage source, BufferedImage dest){
    OffsetFilter f= new OffsetFilter();
    // The x and y shifts go to OffsetFilter, which writes into dest.
    f.setXOffset(x);
    f.setYOffset(y);
    f.filter(source, dest);
  }

  /** fills the whole image with the paint, behind the existing pixels */
  static void fillWithPaint(BufferedImage image, Graphics2D bulkFiller, PrecalcedPnt precalc,
      boolean overOpaque){
    // The caller's composite and paint are saved here and restored after the fill, so bulkFiller's
    // state is unchanged afterwards.
    Composite savedComposite= bulkFiller.getComposite();
    Paint savedPaint= bulkFiller.getPaint();
    bulkFiller.setPaint(precalc.paint);
    // With overOpaque a custom composite blends existing pixels over the paint; otherwise
    // AlphaComposite.DstOver draws the paint only behind the existing pixels.
    if(overOpaque){
      bulkFiller.setComposite(new Composite(){
        public CompositeContext createContext(ColorModel src, ColorModel dst,RenderingHints hints){
          return new CompositeContext(){
            public void dispose(){}
            public void compose(Raster paintRaster, Raster existingRaster, WritableRaster result){
              // existing pixels (existingRaster) over the paint (paintRaster), only where they are not empty
              int rx= Math.min(paintRaster.getWidth(), existingRaster.getWidth());
              int ry= Math.min(paintRaster.getHeight(), existingRaster.getHeight());
              int [] c= new int[4], p= new int[4];
              for(int x= rx - 1; x >= 0; x--){
                for(int y= ry - 1; y >= 0; y--){
                  existingRaster.getPixel(x, y, p);
                  // Pixels with all four existing samples zero are skipped, so nothing is written
                  // there.
                  if(0 == p[0] && 0 == p[1] && 0 == p[2] && 0 == p[3])
                    continue;
                  paintRaster.getPixel(x, y, c);
                  float nalf= (p[3]/255.0f), oalf= (c[3]/255.0f);
                  float ialf= 1 - nalf;// 1 - how much new present
                  // outa is the Porter-Duff "over" alpha: paint alpha times the uncovered share,
                  // plus the existing alpha.
                  float outa= oalf * ialf + nalf;
                  for(int i= 2; i >= 0; i--){
                    // Paint weighted by its own alpha and the uncovered fraction, plus the
                    // existing colour weighted by its alpha, over the output alpha. Example: paint 200 at alpha 255,
                    // existing 100 at alpha 128: 200*(1-0.502)+100*0.502 ≈ 150.
                    float part= c[i]/255.0f * oalf * ialf + p[i]/255.0f * nalf;
                    c[i]= Math.round(part / outa * 255.0f);
                  }
                  // The combined alpha is written with the colour; the paint's colour is in c
                  // until this point.
                  c[3]= Math.round (outa*255.0f);
                  result.setPixel(x, y, c);
                }
              }
            }
          };
        }
      });
    }else
      bulkFiller.setComposite(AlphaComposite.DstOver);
    // The paint covers the whole image rectangle; the composite set above decides how it mixes
    // with what is already there.
    bulkFiller.fillRect(0, 0, image.getWidth(), image.getHeight());
    bulkFiller.setComposite(savedComposite);
    bulkFiller.setPaint(savedPaint);
  }
}
