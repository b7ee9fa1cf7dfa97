/*
 * Draws an outline as two interleaved dashed strokes, dark then light, and can show a point marker
 * at each vertex. The shape is kept in image coordinates. paint scales it by the canvas scale and
 * caches the result, while hitTest builds an HShape lazily; each change to the shape clears or
 * moves these caches. The methods that add, remove or count points cast the shape to Polygon, so
 * they need a Polygon given to setShape. Animation flags let advanceAnimation step the hue or
 * brightness of either colour once per call.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
    Graphic overlay class used for drawing dashed lines around regions.
*/

final class GhostDashLnShapeGraphOvrl extends AbstractGraphOvrl implements Animatable
{


    /**
     * Passed to every HShape built here; in paint it decides whether the shape goes through HShape
     * before scaling.
     */
    private final boolean filled;
    /**
     * Sum of all translate offsets since the last setShape, which resets them to zero;
     * getUnoffsetShape moves the shape back by this amount.
     */
    private int offsetX;
    private int offsetY;
    private Shape shape;

    /**
     * Cache of the shape scaled for drawing, used only while lastScale equals the canvas scale.
     * lastScale starts at -1, which never matches, since paint returns early for any scale at or
     * below zero.
     */
    private Shape scaledShape;
    private float lastScale = -1;

    /**
     * Built with its pixels on the first hitTest, moved along with the shape by translate, and
     * cleared by every other shape change.
     */
    private HShape hitShape;


    private Color darkColor = new Color (0, 0, 0, 230); // Black at 90%.
    private Color lightColor = new Color (255, 255, 255, 230); // White at 90%.


    private final BasicStroke darkStroke;
    private final BasicStroke lightStroke;


    /**
     * Bit flags: 2 animates dark hue, 4 dark brightness, 8 light hue and 16 light brightness; any
     * nonzero value counts as animating, even if none of these bits is set.
     */
    private int animFlags = 0;


    // Fields for performing color/brightness animation.
    private boolean[] brightnessUp;



    /**
     * Null while markers are disabled. Otherwise it holds one GhostPointMarkerGraphOvrl per point,
     * in vertex order when points are changed through the polygon methods.
     */
    private List pointMarkers;
    private double markerSize = 18.0;
    private byte markerStyle;





    GhostDashLnShapeGraphOvrl (ImCanv drawPanel, boolean filled)
    {
        this (drawPanel, 10, 1, filled);
    }




    /**
     * With dash length 10, the dark stroke draws along distances 0–10, 20–30 and so on. The light
     * stroke starts 10 into the same pattern, so it draws 10–20, 30–40 and fills the dark stroke's
     * gaps.
     */
    GhostDashLnShapeGraphOvrl (ImCanv drawPanel, int dashPatternLength, float strokeWidth, boolean filled)
    {
        super (drawPanel);


        this.filled = filled;

        float[] dashPattern1;
        dashPattern1 = new float[] {dashPatternLength, dashPatternLength};
        darkStroke = new BasicStroke (strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dashPattern1, 0);
        // The light stroke is shifted by one dash so that it fills the gaps of the dark stroke.
        lightStroke = new BasicStroke (
            strokeWidth,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND,
            10,
            dashPattern1,
            dashPattern1[0]
        );
    }




    /**
     * A null dash pattern gives a solid dark stroke and no light stroke; a non-null pattern must
     * not be empty, because BasicStroke rejects an empty dash array.
     */
    GhostDashLnShapeGraphOvrl (ImCanv drawPanel, float[] dashPattern1, float strokeWidth, boolean filled)
    {
        super (drawPanel);


        this.filled = filled;

        float[] dashPattern2;
        darkStroke = new BasicStroke (strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dashPattern1, 0);

        // If no dash pattern, no light stroke.
        if (dashPattern1 == null)
        {
            lightStroke = null;
            return;
        }

        // The light pattern is the dark one rotated left by one entry; for {6, 2, 3, 1} it becomes
        // {2, 3, 1, 6}.
        dashPattern2 = new float[dashPattern1.length];
        for (int n = 1; n < dashPattern1.length; n++)
        {
            dashPattern2[n-1] = dashPattern1[n];
        }
        dashPattern2[dashPattern1.length-1] = dashPattern1[0];

        // Calculate dash phase.
        float dashPhase;
        // The light pattern starts at its last entry, which lines up with the dark pattern's first dash.
        dashPhase = -dashPattern1[0];
        // Continuing the example, the phase is 6 + 2 + 3 + 1 - 6 = 6. The light stroke starts in
        // its final gap of 6 while dark draws its first dash of 6, then draws 2 while dark has its
        // gap of 2, and so on, so every light dash covers a dark gap.
        for (int n = 0; n < dashPattern1.length; n++)
        {
            dashPhase += dashPattern1[n];
        }

        lightStroke = new BasicStroke (
            strokeWidth,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND,
            10,
            dashPattern2,
            dashPhase
        );
    }




    /**
     * animateColor replaces the dark and light colours on each step, so a colour set here is
     * overwritten while its animation flags are on.
     */
    final void setDarkColor (Color c)
    {
        darkColor = c;
    }




    final void setLightColor (Color c)
    {
        lightColor = c;
    }




    @Override
    public final void paint (BufferedImage im, Graphics2D g)
    {
        float s;
        // Nothing is drawn at a zero or negative scale, or when there is no shape.
        if ((s = canvas.getScale()) <= 0)
        {
            return;
        }


        Shape drawS;
        if ((drawS = shape) == null)
        {
            return;
        }

        // If the Canvas/Image is scaled.
        if (s != 1)
        {
            // If a scaled path exists already.
            if (scaledShape != null && lastScale == s)
            {
                drawS = scaledShape;
            }
            else
            {
                // A new scale, or a shape change that nulled scaledShape, rebuilds the scaled
                // copy; at scale 1 the shape is drawn directly and the cache is neither used nor
                // updated.
                scaledShape = null;

                if (filled)
                {
                    drawS = new HShape (drawS, false, filled).getShape();
                }

                drawS = Geo.transform (drawS, AffineTransform.getScaleInstance (s, s), null);

                scaledShape = drawS;
                lastScale = s;
            }
        }

        // Only the stroke is restored afterwards; the graphics colour is left as the last colour
        // set here.
        Stroke prevStroke = g.getStroke();
        g.setColor (darkColor);
        g.setStroke (darkStroke);
        g.draw (drawS);
        if (lightStroke != null)
        {
            g.setColor (lightColor);
            g.setStroke (lightStroke);
            g.draw (drawS);
        }
        g.setStroke (prevStroke);

        // Markers are painted after the outline so they sit on top of it, and each is passed a
        // null image.
        if (pointMarkers != null)
        {
            Iterator i;
            GhostPointMarkerGraphOvrl p;
            i = pointMarkers.iterator();
            while (i.hasNext())
            {
                (p = (GhostPointMarkerGraphOvrl)i.next()).paint (null, g);
            }
        }
    }




    /**
     * Appends to the current polygon object in place, so a Polygon passed to setShape changes too.
     * The caches are dropped and, when markers are enabled, a marker is added at the end to match
     * the new last vertex.
     */
    final void addPoint2 (int x, int y)
    {
        ((Polygon)shape).addPoint (x, y);
        hitShape = null;
        scaledShape = null;

        if (pointMarkers != null)
        {
            GhostPointMarkerGraphOvrl m;
            m = new GhostPointMarkerGraphOvrl (canvas, markerStyle, markerSize);
            m.setPoint (new Point2D.Double (x, y));
            pointMarkers.add (m);
        }
    }




    /*
    Returns the last point of the outline and removes it and its marker.
    */
    final Point removeLastPoint()
    {
        Point r;
        Polygon p;
        r = null;

        // On an empty polygon nothing changes and null is returned; otherwise the last marker is
        // removed too, and a new polygon with one point fewer replaces the shape.
        if ((p = ((Polygon)shape)).npoints > 0)
        {
            r = new Point (p.xpoints [p.npoints-1], p.ypoints [p.npoints-1]);

            if (pointMarkers != null && !pointMarkers.isEmpty())
            {
                pointMarkers.remove (pointMarkers.size() - 1);
            }
            shape = new Polygon (p.xpoints, p.ypoints, p.npoints - 1);
            hitShape = null;
            scaledShape = null;
        }

        return r;
    }




    /**
     * Requires the shape to be a Polygon; a null shape or any other Shape fails on this cast.
     */
    final int getPointCount()
    {
        return ((Polygon)shape).npoints;
    }




    final void truncatePoints (int numToRemove)
    {
        Polygon p;
        int maxPointCount;

        // Nothing happens when the polygon is empty or numToRemove is zero or below. Removing at
        // least as many points as exist empties the polygon in place. For 5 points and numToRemove
        // 2, a new polygon keeps points 0 to 2, and the markers at indexes 4 and then 3 are
        // removed, leaving three.
        if ((maxPointCount = (p = (Polygon)shape).npoints) > 0)
        {
            if (numToRemove > 0)
            {
                // Truncate the shape.
                if (numToRemove >= maxPointCount)
                {
                    p.reset();
                    if (pointMarkers != null)
                    {
                        pointMarkers.clear();
                    }
                }
                else
                {
                    shape = new Polygon (p.xpoints, p.ypoints, (maxPointCount - numToRemove));
                    // Truncate the markers list also.
                    if (pointMarkers != null)
                    {
                        // Markers are removed from the end of the list down to the new point count.
                        for (int n = (pointMarkers.size() - 1); n >= (maxPointCount - numToRemove); n--)
                        {
                            pointMarkers.remove (n);
                        }
                    }
                }

                hitShape = null;
                scaledShape = null;
            }
        }
    }




    final HShape getHitShape (boolean unoffset, boolean createPixels)
    {
        Shape s;
        HShape hS;


        // With unoffset, the shape is moved back by the accumulated offset, giving its position as
        // of the last setShape; null is returned when there is no shape or the HShape bounds are
        // empty.
        s = unoffset ? getUnoffsetShape() : shape;
        if (shape == null)
        {
            return null;
        }


        hS = new HShape (s, createPixels, filled);
        if (hS.getBounds().isEmpty())
        {
            return null;
        }


        return hS;
    }




    /**
     * A rectangle with width and height -1 counts as empty to Rectangle.isEmpty.
     */
    public final Rectangle getBounds()
    {
        if (shape == null)
        {
            // If there is no path, return an empty rectangle.
            return new Rectangle (0, 0, -1, -1);
        }
        else
        {
            return Geo.adjustBounds (shape.getBounds());
        }
    }




    private Shape translatedShape (int translateX, int translateY)
    {
        Shape s;
        if ((s = shape) == null)
        {
            return null;
        }
        return Geo.translate (s, translateX, translateY);
    }




    private Shape getUnoffsetShape()
    {
        return translatedShape (-offsetX, -offsetY);
    }




    /**
     * Stores the given shape itself, so later translate or addPoint2 calls change the caller's
     * Polygon. Markers are rebuilt from scratch, the caches are dropped and the offset is zeroed,
     * making this shape the unoffset reference.
     */
    final void setShape (Shape s2)
    {
        shape = s2;

        if (pointMarkers != null)
        {
            pointMarkers.clear();

            if (s2 != null)
            {
                PathIterator p = s2.getPathIterator (null);
                double[] c = new double [6];
                // One marker goes at the first coordinate pair of the first segment, then one at
                // the first pair of each later segment that is not SEG_CLOSE.
                if (!p.isDone())
                {
                    double x = Double.MIN_VALUE;
                    double y = Double.MIN_VALUE;
                    double firstX;
                    double firstY;


                    // First segment.
                    p.currentSegment (c);
                    firstX = c [0];
                    firstY = c [1];

                    GhostPointMarkerGraphOvrl m;
                    m = new GhostPointMarkerGraphOvrl (canvas, markerStyle, markerSize);
                    m.setPoint (new Point2D.Double (firstX, firstY));
                    pointMarkers.add (m);

                    // Step next and get all of the coords.
                    p.next();
                    while (!p.isDone())
                    {
                        if (p.currentSegment (c) != PathIterator.SEG_CLOSE)
                        {
                            x = c [0];
                            y = c [1];

                            m = new GhostPointMarkerGraphOvrl (canvas, markerStyle, markerSize);
                            m.setPoint (new Point2D.Double (x, y));
                            pointMarkers.add (m);
                        }
                        p.next();
                    }

                    // If the last point lies on the first one, remove the duplicate marker placed over it.
                    if (x == firstX && y == firstY)
                    {
                        pointMarkers.remove (pointMarkers.size() - 1);
                    }
                }
            }
        }

        hitShape = null;
        scaledShape = null;
        offsetX = offsetY = 0;
    }




    public final void translate (int offsetXX, int offsetYY)
    {
        // Offsets accumulate into offsetX and offsetY. A Polygon is moved in place, while any
        // other shape is replaced by a translated copy; an existing hitShape is moved rather than
        // rebuilt.
        if (shape == null || (offsetXX == 0 && offsetYY == 0))
        {
            return;
        }

        offsetX = offsetX + offsetXX;
        offsetY = offsetY + offsetYY;

        if (shape instanceof Polygon)
        {
            ((Polygon) shape).translate (offsetXX, offsetYY);
        }
        else
        {
            shape = Geo.translate (shape, offsetXX, offsetYY);
        }
        if (hitShape != null)
        {
            hitShape.translate (offsetXX, offsetYY);
        }
        scaledShape = null;

        // Move all of the markers to the new position.
        if (pointMarkers != null)
        {
            Iterator i;
            GhostPointMarkerGraphOvrl m;
            i = pointMarkers.iterator();
            while (i.hasNext())
            {
                (m = (GhostPointMarkerGraphOvrl)i.next()).moveBy (offsetXX, offsetYY);
            }
        }
    }




    final boolean hitTest (int x, int y)
    {
        if (shape == null)
        {
            return false;
        }

        // Create the pixel array etc if it is needed.
        if (hitShape == null)
        {
            // Kept until the shape changes; points are tested in the unscaled coordinates of the
            // shape, not the scaled ones used by paint.
            hitShape = new HShape (shape, true, filled);
        }

        return hitShape.contains (x, y);
    }




    final Point snapToShape (int x, int y, Rectangle workingR)
    {
        return Geo.nearestPoint (new Point (x, y), shape, workingR);
    }




    @Override
    public final boolean isInteractive()
    {
        return true;
    }




    /*
    Not implemented.
    */
    @Override
    public final void paintOverlayImage (Graphics2D g, BufferedImage im)
    {
        System.err.println ("Unsupported call to " + getClass().getName()
                + " paintOverlayImageToGraphicsWithoutEffectingUnderlyingImage");
    }




    @Override
    public final void paintWithOffset (BufferedImage im, Graphics2D g, int offsetXX, int offsetY)
    {
        System.err.println ("Unsupported call to " + getClass().getName() + " paintGraphicWithOffset");
    }




    final List getPointMarkers()
    {
        // Returns the live list, or null when markers are disabled, so changes made by the caller
        // affect what paint draws.
        return pointMarkers;
    }




    /**
        Adds this object and all of its {@link GhostPointMarkerGraphOvrl}s to the given list,
        skipping any that are already in it.
    */
    final void collectMarkers (List markers)
    {
        if (markers == null)
        {
            return;
        }

        Iterator i;
        Object g;

        if (!markers.contains (this))
        {
            markers.add (this);
        }
        if (pointMarkers != null)
        {
            for (i = pointMarkers.iterator(); i.hasNext();)
            {
                if (!markers.contains (g = i.next()))
                {
                    markers.add (g);
                }
            }
        }
    }




    /**
     * Size and style are stored even when disabling, but only markers created later use them, and
     * enabling while markers already exist keeps the current ones. Enabling for an existing shape
     * rebuilds the markers through setShape, which also zeroes the accumulated offset and drops
     * the caches.
     */
    final void enableMarkers (boolean b, double s, byte shape)
    {
        markerSize = s;
        markerStyle = shape;

        if (b)
        {
            if (pointMarkers == null)
            {
                pointMarkers = new ArrayList();
                if (this.shape != null)
                {
                    setShape (this.shape);
                }
            }
        }
        else
        {
            pointMarkers = null;
        }
    }




    /**
     * Returns the index of the first marker containing the point, boxed as an Integer, or null
     * when markers are disabled or none contains it.
     */
    final Integer findMarkerIndex (double x, double y)
    {
        List l;
        if ((l = pointMarkers) != null)
        {
            for (int n = 0; n < l.size(); n++)
            {
                if (((GhostPointMarkerGraphOvrl)l.get (n)).contains (x, y))
                {
                    return n;
                }
            }
        }

        return null;
    }




    @Override
    public final boolean isAnimating()
    {
        if (animFlags != 0)
        {
            return true;
        }
        return false;
    }




    /**
     * Each call moves every flagged colour one step and returns true; with no flags it changes
     * nothing and returns false.
     */
    @Override
    public final boolean advanceAnimation()
    {
        if (isAnimating())
        {
            final boolean darkHueAnim, darkBriAnim;
            darkHueAnim = ((animFlags & 2) == 2);
            darkBriAnim = ((animFlags & 4) == 4);
            final boolean lightHueAnim, lightBriAnim;
            lightHueAnim = ((animFlags & 8) == 8);
            lightBriAnim = ((animFlags & 16) == 16);

            if (darkHueAnim || darkBriAnim)
            {
                animateColor (0, darkHueAnim, darkBriAnim);
            }

            if (lightHueAnim || lightBriAnim)
            {
                animateColor (1, lightHueAnim, lightBriAnim);
            }

            return true;
        }

        return false;
    }




    private void animateColor (int colourNum, boolean animHue, boolean animBri)
    {
        final Color c;
        float[] hsb;

        c = (colourNum == 0) ? darkColor : lightColor;

        hsb = new float [3];
        Color.RGBtoHSB (c.getRed(), c.getGreen(), c.getBlue(), hsb);


        // Adjust color.
        if (animHue)
        {
            // Hue moves by 0.01 per step and wraps past 1.0, so a hue of 0.995 steps to about
            // 0.005.
            hsb [0] = (float)(hsb[0] + 0.01D);
            if (hsb[0] > 1.0f)
            {
                hsb[0] = hsb[0] - 1.0f;
            }
        }


        // Adjust brightness.
        if (animBri)
        {
            // Step 'up' for max brightness.
            if (brightnessUp[colourNum])
            {
                // Brightness moves by 0.02 per step, clamps at 1.0 or 0.0 and reverses direction
                // there, so a sweep from 0 to 1 takes about 50 steps.
                hsb[2] = (float)(hsb[2] + 0.02D);
                if (hsb[2] >= 1.0f)
                {
                    hsb[2] = 1.0f;
                    brightnessUp[colourNum] = false;
                }
            }

            // Step 'down' for minimum brightness.
            else
            {
                hsb[2] = (float)(hsb[2] - 0.02D);
                if (hsb[2] <= 0.0f)
                {
                    hsb[2] = 0.0f;
                    brightnessUp[colourNum] = true;
                }
            }
        }


        // Convert back to a colour.
        int rgb;
        rgb = ImUtils.hsbToArgb (hsb, darkColor.getAlpha());
        if (colourNum == 0)
        {
            darkColor = new Color (rgb);
        }
        else
        {
            lightColor = new Color (rgb);
        }
    }




    final void setAnimationFlags (int flags)
    {
        animFlags = flags;

        if (animFlags != 0)
        {
           // A new direction array starts both colours stepping down. It exists whenever the flags
           // are nonzero, which advanceAnimation requires before animateColor reads it.
           brightnessUp = new boolean [2];
        }

        setAnimating (animFlags != 0);
    }


};
