/*
 * Keeps an editable line as a list of int arrays, rebuilds a GeneralPath from that list after
 * edits, and paints it through the frame compositor with the inherited stroke and optional start
 * and end decorations. Straight vertices are two-element arrays. Smooth vertices have six
 * elements: slots 2-3 hold the control point beside the previous vertex and slots 4-5 the control
 * point beside this vertex, matching the curveTo argument order. Optional point markers and handle
 * markers mirror the list: point marker i sits on vertex i, and, when every entry after the first
 * is smooth, entry i's two controls are handles 2i-2 and 2i-1. The editing methods therefore
 * update the list, the path and both marker lists together.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Graphic overlay implementation for incrementally drawing stroked line.
 *
 */
final class LnIncStrkGraphOvrl extends GraphicOverlayWithLineStroke {
    /**
     * If this polyline is smooth contains six-element arrays instead of two-element: X,Y,
     * control point X,Y, control point reflection X,Y.
     * Control point of first point is not used.
     */
    private List points;

    /** Number of edits since last reset. */
    private int editCount;

    /**
     * Optional decorations for the first and last vertex; null skips them in painting and in
     * getShape.
     */
    private LnDec.LnEndShape startShape;
    private LnDec.LnEndShape endShape;

    /** Line path, must be recreated on each manipulation. */
    private GeneralPath path;

    /** Reusable pixel drawer to avoid object creation by each method call. */
    private AlpCompStrat.BasePixelDrawer pixelDrawer;

    /** These markers display the points of the line. */
    private List pointMarkers;
    /**
     * Size and style for new point markers; they are stored even while markers are off, so
     * enabling markers later uses them.
     */
    private double pointMarkerSize;
    private byte pointMarkerStyle;

    /** These markers display the control points/drag icons. Used only if line is smooth. */
    private List handleMarkers;
    /**
     * Size and style for new handle markers, kept the same way as the point marker settings.
     */
    private double handleMarkerSize;
    private byte handleMarkerStyle;


    /**
     * Marker lists stay null, so no markers are kept until setPointMarkers or setHandleMarkers
     * turns them on.
     */
    LnIncStrkGraphOvrl(ImCanv canvas) {
        super(canvas);
        points = new LinkedList();

        pointMarkerSize = handleMarkerSize = 6;

        // Initial capacity of 20 path segments; GeneralPath grows as needed.
        path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 20);
    }

    /**
     * The first vertex starts the path with moveTo and later ones extend it with lineTo, so no
     * rebuild is needed; a marker is added only while point markers are enabled.
     */
    final void appendPoint(int x, int y) {
        if (points.isEmpty()) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
        points.add(new int[] {x, y});
        if (pointMarkers != null) addPointMarker(x, y);
        editCount++;
    }

    /**
     * On an empty line this falls back to a plain first point, because a first entry's controls
     * are never drawn; otherwise the controls are derived from the previous vertex.
     */
    final void appendSmoothPoint(int x, int y, boolean closed) {
        int size;
        if ((size = points.size()) == 0) {
            appendPoint(x, y);
            return;
        }

        // entry is the current last vertex, where the new segment starts.
        int[] entry = getEntry(size - 1);
        int[] coords = new int[6];
        coords[0] = x; coords[1] = y;

        //control points are placed at a third of the segment length:
        int tol = 3;
        // A third of the offset from the new point back to the previous vertex, truncated by
        // integer division; for example, previous (0,0) and new (9,3) give horD -3 and verD -1.
        int horD = (entry[0] - x) / tol;
        int verD = (entry[1] - y) / tol;

        boolean modified;
        // With closed set and at least two vertices already present, the curve bends through the
        // previous vertex along the bisector of the incoming and outgoing directions; otherwise
        // the else branch is used.
        if (closed && size != 1) {
            modified = true;
            int[] prior = getEntry(size - 2);

            //advance to 1/3 of total length:
            double mag = Math.sqrt(horD * horD + verD * verD), angle1, angle2;

            //calculate angle between two lines:
            angle1 = Geo.angle(prior[0], prior[1], entry[0], entry[1]);
            angle2 = Geo.angle(entry[0], entry[1], x, y);
            // The previous vertex's outgoing control point is placed along this bisector, which
            // Geo computes.
            double angleBi = Geo.bisectAngle(angle1, angle2);

            Point2D.Double entr = new Point2D.Double(entry[0], entry[1]);
            // The first control of the new segment lies one third-segment length from the previous
            // vertex along the bisector.
            Point2D ctrl = Geo.pointAt(entr, mag, angleBi);
            coords[2] = (int) Math.round(ctrl.getX());
            coords[3] = (int) Math.round(ctrl.getY());

            //reverse angle for control point on new point
            angle2 += 180;
            // Adding 180 degrees turns the outgoing direction back toward the previous vertex;
            // values above 180 are wrapped by subtracting 360.
            if (angle2 > 180) angle2 -= 360;
            Point2D pt = Geo.pointAt(new Point2D.Double(x, y), mag, angle2);
            coords[4] = (int) Math.round(pt.getX());
            coords[5] = (int) Math.round(pt.getY());

            //control point for previous point has changed:
            horD = (prior[0] - entry[0]) / tol;
            verD = (prior[1] - entry[1]) / tol;
            // The previous vertex's own second control is recomputed opposite the bisector, at a
            // third of the earlier segment's length, so both controls around that vertex lie on
            // one line through it.
            mag = Math.sqrt(horD * horD + verD * verD);
            angleBi += 180;
            if (angleBi > 180) angleBi -= 360;
            pt = Geo.pointAt(entr, mag, angleBi);
            entry[4] = (int) Math.round(pt.getX());
            entry[5] = (int) Math.round(pt.getY());
        } else {
            // Straight case example: previous (0,0) and new (9,3) with horD -3 and verD -1 give
            // controls (3,1) and (6,2), evenly spaced on the chord, so the cubic draws a straight
            // segment.
            modified = false;
            coords[2] = entry[0] - horD;
            coords[3] = entry[1] - verD;
            coords[4] = x + horD;
            coords[5] = y + verD;
        }
        points.add(coords);

        // Unlike appendPoint, this can change the previous entry, so the whole path is rebuilt.
        rebuildPath();
        if (pointMarkers != null) addPointMarker(x, y);
        // The new entry's two handles are appended at indexes 2*size-2 and 2*size-1.
        if (handleMarkers != null) {
            addHandleMarker(coords[2], coords[3]);
            addHandleMarker(coords[4], coords[5]);

            // When the previous vertex's second control was recomputed, its handle at 2*size-3 is
            // moved to match.
            if (modified)
                //update reflection control point:
                ((GhostPointMarkerGraphOvrl) handleMarkers.get(size * 2 - 3)).setPoint(
                        new Point2D.Double(entry[4], entry[5]));
        }
        editCount++;
    }

    /**
     * Undoes the last append: it drops the trailing entry, its two handles if it is smooth and the
     * last point marker, then decrements editCount; an empty line is left untouched.
     */
    final void removeLastPoint() {
        if (!points.isEmpty()) {
            int index = points.size() - 1;
            // The last entry's handles are at index*2-2 and index*2-1; the higher one is removed
            // first so the lower index still names the right marker.
            if (handleMarkers != null
                    && ((int[]) points.get(index)).length == 6) {
                handleMarkers.remove(index * 2 - 1);
                handleMarkers.remove(index * 2 - 2);
            }
            points.remove(points.size() - 1);
            if (pointMarkers != null && !pointMarkers.isEmpty())
                pointMarkers.remove(pointMarkers.size() - 1);

            rebuildPath();
            editCount--;
        }
    }

    /**
     * Indexes at or past the end are ignored, and editCount is not changed here.
     */
    final void removePointAt(int index) {
        int size;
        if ((size = points.size()) <= index)
            return;
        int[] entry = (int[]) points.get(index), other;

        // If the following entry is smooth, its curve must now start from the vertex before the
        // removed one.
        if (index + 1 < size && (other = (int[]) points.get(index + 1)).length == 6) {
            //remove control point of next point:
            if (handleMarkers != null)
                handleMarkers.remove(index * 2);

            // The next entry takes over the removed entry's first control, which sits beside that
            // earlier vertex; after handles 2i and 2i-1 are removed, the handle left at 2i-2
            // becomes the next entry's first handle and its second handle slides to 2i-1.
            if (index > 0) {
                //will adopt control point of current entry:
                other[2] = entry[2];
                other[3] = entry[3];
            } else {
                //current entry is first entry, and thus does not have control point:
                if (handleMarkers != null)
                    handleMarkers.remove(0);
                // Removing vertex 0 makes the next entry the first one, so both its handles go
                // (index 0 twice, as the list shifts) and it becomes a plain two-element entry.
                points.set(index + 1, new int[] {other[0], other[1]});
            }
        }

        // The removed entry's second handle always goes; its first handle stays for the next entry
        // unless the removed entry was last, in which case both go.
        if (entry.length == 6) {
            //remove control point:
            if (handleMarkers != null)
                handleMarkers.remove(index * 2 - 1);
            if (index == size - 1) {
                //entry is last in range; remove reflection control point of previous entry:
                if (handleMarkers != null)
                    handleMarkers.remove(index * 2 - 2);
            }
        }
        // Point markers share the points' indexes, so the marker at the same index is dropped.
        if (pointMarkers != null && !pointMarkers.isEmpty())
            pointMarkers.remove(index);
        points.remove(index);

        rebuildPath();
    }

    /**
     * The entry's second control and the next entry's first control are shifted by the same delta
     * so the curve shape around the vertex is kept; indexes at or past the end and unchanged
     * positions do nothing.
     */
    final void movePoint(int index, int x, int y) {
        if (points.size() > index) {
            int[] entry = (int[]) points.get(index);
            if (x != entry[0] || y != entry[1]) {

                int differX = x - entry[0], differY = y - entry[1];

                //modify point:
                entry[0] = x; entry[1] = y;
                // Maps a handle index to its new control position; it is filled before the path
                // rebuild and applied to the handle markers afterwards.
                Map movedCtrl = new HashMap();

                if (entry.length == 6) {
                    //move control point:
                    entry[4] += differX;
                    entry[5] += differY;
                    //position has changed:
                    movedCtrl.put(new Integer(index * 2 - 1), new int[] {entry[4], entry[5]});
                }

                int[] other;
                // The next entry's first control belongs to this vertex and is handle 2*index.
                if (index + 1 < points.size()
                        && (other = (int[]) points.get(index + 1)).length == 6) {
                    //adjust control point of next point:
                    other[2] += differX;
                    other[3] += differY;
                    //position has changed:
                    movedCtrl.put(new Integer(index * 2), new int[] {other[2], other[3]});
                }
                rebuildPath();

                // Markers are offset by half a pixel so they center on the pixel at (x,y).
                if (pointMarkers != null && points.size() > index) {
                    //set new position:
                    ((GhostPointMarkerGraphOvrl) pointMarkers.get(index)).setPoint(new Point2D.Double(x + 0.5, y + 0.5));
                }

                if (handleMarkers != null) {
                    Iterator itr = movedCtrl.keySet().iterator();
                    while (itr.hasNext()) {
                        Integer ky = (Integer) itr.next();
                        int[] pr = (int[]) movedCtrl.get(ky);

                        //set new position:
                        ((GhostPointMarkerGraphOvrl) handleMarkers.get(ky.intValue())).setPoint(
                                new Point2D.Double(pr[0] + 0.5, pr[1] + 0.5));
                    }
                }
            }
        }
    }

    /**
     * Modifies the coordinates of the indicated control-point by
     * rebuilding the line path.
     */
    final void moveControlPoint(int pointIndex, int x, int y, boolean reflectCtrl) {
        // pointIndex is a handle index; findEntry returns the owning entry and fills tmp with slot
        // 2 or 4 and index with the entry's list position.
        int[] tmp = new int[1], index = new int[1], entry;
        if ((entry = findEntry(pointIndex, tmp, index)) != null) {
            int start = tmp[0];

            if (x != entry[start] || y != entry[start + 1]) {
                int entIndex = index[0];
                entry[start] = x;
                entry[start + 1] = y;

                Integer revIndex = null;
                int[] rev = null;
                // Reflection needs a partner: a first control (slot 2) of entry i pairs with entry
                // i-1's second control, which needs i-1 past the first entry, and a second control
                // (slot 4) pairs with entry i+1's first control, which needs a following entry.
                if (reflectCtrl
                        && ((start == 2 && entIndex > 1) || (start == 4 && entIndex < points.size() - 1))) {
                    //entry has a counter-point that mirrors the new control-point: first/last point is exempt

                    revIndex = start == 2 ? new Integer(pointIndex - 1) : new Integer(pointIndex + 1);
                    int altEntIndex = start == 2 ? entIndex - 1 : entIndex + 1;
                    // index1 is the vertex the two controls surround: vertex i-1 for slot 2,
                    // vertex i for slot 4.
                    int index1 = start == 2 ? entIndex - 1 : entIndex, altStart;
                    int[] mirr = (int[]) points.get(index1);

                    // The direction from the dragged control toward the shared vertex, continued
                    // past the vertex, puts the partner opposite the dragged control.
                    double angle = Geo.angle(x, y, mirr[0], mirr[1]);

                    int[] alt = (int[]) points.get(altEntIndex);
                    int differX, differY;
                    altStart = start == 2 ? 4 : 2;
                    differX = mirr[0] - alt[altStart];
                    differY = mirr[1] - alt[altStart + 1];

                    // The partner keeps its current distance from the vertex and only changes
                    // direction; a partner 5 px away stays 5 px away.
                    double mag = Math.sqrt(differX * differX + differY * differY);
                    Point2D pt = Geo.pointAt(new Point2D.Double(mirr[0], mirr[1]), mag, angle);
                    rev = new int[] {(int) Math.round(pt.getX()), (int) Math.round(pt.getY())};

                    //adjust the mirrored control-point:
                    alt[altStart] = rev[0];
                    alt[altStart + 1] = rev[1];
                }

                rebuildPath();

                // The partner's handle is pointIndex-1 or pointIndex+1, which matches the
                // 2i-2/2i-1 layout.
                if (handleMarkers != null && pointIndex < handleMarkers.size()) {
                    //set new position:
                    ((GhostPointMarkerGraphOvrl) handleMarkers.get(pointIndex)).setPoint(
                            new Point2D.Double(x + 0.5, y + 0.5));

                    if (revIndex != null) {
                        //reflection control-point has changed:
                        ((GhostPointMarkerGraphOvrl) handleMarkers.get(revIndex.intValue())).setPoint(
                                new Point2D.Double(rev[0] + 0.5, rev[1] + 0.5));
                    }
                }
            }
        }
    }

    /** Acts on point for keyboard short-cut */
    final void nudgePoint(int index, int horizontal, int vertical) {
        // Zero offsets and indexes at or past the end are ignored; the move goes through movePoint
        // so the attached controls follow.
        if ((horizontal != 0 || vertical != 0) && points.size() > index) {
            int[] entry = (int[]) points.get(index);
            movePoint(index, entry[0] + horizontal, entry[1] + vertical);
        }
    }

    /** Acts on control point for keyboard short-cut */
    final void nudgeControlPoint(int index, int horizontal, int vertical, boolean reflectCtrl) {
        if (horizontal != 0 || vertical != 0) {
            // getPointAt reads the control point for this handle index, not a vertex; null means
            // there is no such handle.
            int[] entry = getPointAt(index);
            if (entry != null)
                moveControlPoint(index, entry[0] + horizontal, entry[1] + vertical, reflectCtrl);
        }
    }

    /**
     * The first entry always starts the path with moveTo, even if it holds controls; each later
     * entry adds a cubic curve or a straight segment depending on its length.
     */
    private void rebuildPath() {
        path.reset();
        if (!points.isEmpty()) {
            Iterator itr = points.iterator();
            int[] entry = (int[]) itr.next();
            path.moveTo(entry[0], entry[1]);

            while (itr.hasNext()) {
                entry = (int[]) itr.next();
                if (entry.length == 6) {
                    //smooth line segment:
                    path.curveTo(entry[2], entry[3], entry[4], entry[5], entry[0], entry[1]);
                } else {
                    path.lineTo(entry[0], entry[1]);
                }
            }
        }
    }

    /**
     * The +0.5 puts the marker center in the middle of the pixel; point markers are red and
     * handles dark green.
     */
    private void addPointMarker(int x, int y) {
        GhostPointMarkerGraphOvrl ghost =
                new GhostPointMarkerGraphOvrl(canvas, pointMarkerStyle,
                        new Color[] {Color.red, Color.white, Color.black}, pointMarkerSize);
        ghost.setPoint(new Point2D.Double(x + 0.5, y + 0.5));
        pointMarkers.add(ghost);
    }
    
    private void addHandleMarker(int x, int y) {
        GhostPointMarkerGraphOvrl ghost =
                new GhostPointMarkerGraphOvrl(canvas, handleMarkerStyle,
                        new Color[] {Color.green.darker(), Color.white, Color.black}, handleMarkerSize);
        ghost.setPoint(new Point2D.Double(x + 0.5, y + 0.5));
        handleMarkers.add(ghost);
    }

    /**
     * Returns the stored array itself, so writing to it changes the line without a path rebuild.
     */
    final int[] lastPoint() {
        return points.isEmpty() ? null : (int[]) points.get(points.size() - 1);
    }

    /**
     * Returns the stored entry, or null when the index is past the end.
     */
    final int[] getEntry(int index) {return points.size() > index ? (int[]) points.get(index) : null;}
    
    final int pointCount() {return points.size();}

    final int getEditCount() {return editCount;}

    /**
     * An existing point counts as one edit, so a non-empty line restarts at 1.
     */
    final void resetEditCount() {
        editCount = 0;
        if (!points.isEmpty())
            editCount++;
    }

    /**
     * Maps a handle index to its control point's coordinates in a new two-element array; null when
     * the index is past the last handle.
     */
    final int[] getPointAt(int pointIndex) {
        int[] tmp = new int[1], entry = findEntry(pointIndex, tmp, null);
        return entry != null ? new int[] {entry[tmp[0]], entry[tmp[0] + 1]} : null;
    }

    /**
     * Counts two controls per smooth entry and none for plain ones; entIndex is the handle index
     * of the last control passed. Example: with entries plain, smooth, smooth and pointIndex 2,
     * the second entry covers handles 0-1 (entIndex becomes 1), and the third covers 2-3, giving
     * vertexIndex (2-1)*2 = 2 and entryIndex 2.
     */
    private int[] findEntry(int pointIndex, int[] vertexIndex, int[] entryIndex) {
        int[] entry = null;
        int entIndex = -1, size = 0, position = 0;
        Iterator itr = points.iterator();

        while (itr.hasNext()) {
            size = (entry = (int[]) itr.next()).length;
            int ctrls = (size - 2) / 2;
            if (entIndex + ctrls < pointIndex) {
                entIndex += ctrls;
                position++;
                continue;
            }
            vertexIndex[0] = (pointIndex - entIndex) * 2;
            if (entryIndex != null)
                entryIndex[0] = position;
            return entry;
        }
        return null;
    }

    /** Set null to not paint */
    final void setStartShape(LnDec.LnEndShape startShape) {
        this.startShape = startShape;
    }

    /** Set null to not paint */
    final void setEndShape(LnDec.LnEndShape endShape) {
        this.endShape = endShape;
    }

    /**
     * True when there is at least one point and also two or more points, a start or end shape that
     * is not none, or a round-capped stroke wider than 1.
     */
    final boolean needsEndDecor() {
        return points.size() > 0 &&
                (points.size() > 1 ||
                        ((startShape != null && !startShape.isNone()) ||
                        (endShape != null && !endShape.isNone())) ||
                        (getStroke().getLineWidth() > 1 && getStroke().getEndCap() == BasicStroke.CAP_ROUND));
    }

    @Override
    public final void paintWithOffset(final BufferedImage image, Graphics2D g, final int offW, final int offH) {
        // A disabled overlay paints nothing.
        if (!this.isEnabled()) return;
        Shape startDecor = null, endDecor = null;
        BasicStroke str = getStroke();
        GeneralPath path = this.path;

        if (startShape != null || endShape != null) {
            //compute decors:

            //decorations without transparency on a plain line are added to a copy of the path:
            boolean willCpy = !((startShape != null && startShape.isHollow())
                    || (endShape != null && endShape.isHollow()))
                    && str.getDashArray() == null;

            // Without hollow decorations or a dash pattern, decorations are merged into the path
            // and drawn by the one stroke; otherwise they stay separate so they can be filled or
            // cleared and outlined with an undashed stroke.
            if (willCpy)
                path = Geo.toPath(path);

            //make the decorations:
            if (endShape != null) {
                if (willCpy)
                    endShape.appendEnd(path, str.getLineWidth());
                else
                    endDecor = endShape.createEndShape(path, str.getLineWidth());
            }
            if (startShape != null) {
                if (willCpy)
                    startShape.appendStart(path, str.getLineWidth());
                else
                    startDecor = startShape.createStartShape(path, str.getLineWidth());
            }
        }
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        // The drawer is created once and reused; each paint passes the path, decorations and
        // offset through setData, and the drawer reads the overlay's current shapes and stroke.
        if (pixelDrawer == null) {
            //"outsource" line drawing to pixel drawer; color is set when the drawer is used:
            pixelDrawer = new AlpCompStrat.BasePixelDrawer() {
                public final void drawPixels(Graphics2D g2) {
                    Object[] pv = (Object[]) data;
                    Shape path = (Shape) pv[0], startDecor = (Shape) pv[1], endDecor = (Shape) pv[2];
                    int[] offset = (int[]) pv[3];
                    // The closing inverse translate leaves g2's transform as it came.
                    if (offset[0] != 0 || offset[1] != 0) g2.translate(-offset[0], -offset[1]);

                    g2.setPaint(canvas.paint.paint);

                    g2.setStroke(getStroke());
                    g2.draw(path);

                    g2.setStroke(getStrokeWithoutDash());

                    if (startDecor != null) {
                        // A hollow decoration first clears the pixels under it with
                        // AlphaComposite.Clear, erasing the line end beneath it, and then only its
                        // outline is drawn.
                        if (startShape.isFilled()) {
                            g2.fill(startDecor);
                        } else if (startShape.isHollow()) {
                            Composite composite = g2.getComposite();
                            g2.setComposite(AlphaComposite.Clear);
                            g2.fill(startDecor);
                            g2.setComposite(composite);
                        }
                        g2.draw(startDecor);
                    }
                    if (endDecor != null) {
                        if (endShape.isFilled()) {
                            g2.fill(endDecor);
                        } else if (endShape.isHollow()) {
                            Composite composite = g2.getComposite();
                            g2.setComposite(AlphaComposite.Clear);
                            g2.fill(endDecor);
                            g2.setComposite(composite);
                        }
                        g2.draw(endDecor);
                    }
                    if (offset[0] != 0 || offset[1] != 0) g2.translate(offset[0], offset[1]);
                }
            };
        }
        // Tells the compositor whether the canvas's active operable is a SelAra.
        pixelDrawer.setData(new Object[] {path, startDecor, endDecor, new int[] {offW, offH}});
        frame.compositor.drawPixels(
                pixelDrawer, image, g, canvas.getActiveOperable() instanceof SelAra, canvas);
    }

    @Override
    public final void paintScaled(Graphics2D g, float scaleFactor, Rectangle redrawArea,
                                  Rectangle paintedArea, Rectangle paintedHandles) {
        // Handles are painted only while point markers are enabled, because each connecting line
        // ends on a point marker.
        if (pointMarkers != null) {
            Iterator itr = pointMarkers.iterator();
            while (itr.hasNext())
                ((GhostPointMarkerGraphOvrl) itr.next()).paint(null, g);

            if (handleMarkers != null) {
                itr = handleMarkers.iterator();
                while (itr.hasNext())
                    ((GhostPointMarkerGraphOvrl) itr.next()).paint(null, g);

                //paint lines from handles to their points:
                Color col = g.getColor();
                Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.gray);

                GhostPointMarkerGraphOvrl handle, pointMarker;
                int[] coord = new int[1], entIndex = new int[1];
                double startX, startY, endX, endY;

                // This second pass draws a gray antialiased line from each enabled handle to its
                // vertex; the color and antialiasing hint are restored afterwards.
                itr = handleMarkers.iterator();
                int cnt = 0;
                while (itr.hasNext()) {
                    handle = (GhostPointMarkerGraphOvrl) itr.next();
                    if (handle.isEnabled()) {
                        findEntry(cnt, coord, entIndex);

                        // A first control (slot 2) hangs on the previous vertex; a second control
                        // hangs on the entry's own vertex.
                        pointMarker = (GhostPointMarkerGraphOvrl) pointMarkers.get(coord[0] == 2 ? entIndex[0] - 1 : entIndex[0]);
                        startX = handle.getPoint().getX();
                        startY = handle.getPoint().getY();
                        endX = pointMarker.getPoint().getX();
                        endY = pointMarker.getPoint().getY();
                        // Both ends are multiplied by scaleFactor; with a factor of 1 the marker
                        // positions are used as they are.
                        if (scaleFactor != 1f) {
                            startX *= scaleFactor;
                            startY *= scaleFactor;
                            endX *= scaleFactor;
                            endY *= scaleFactor;
                        }
                        g.draw(new Line2D.Double(startX, startY, endX, endY));
                    }
                    cnt++;
                }

                g.setColor(col);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
            }
        }
    }

    @Override
    final Shape getShape() {
        // An empty path has no current point, so there are no bounds and null is returned.
        if (path.getCurrentPoint() != null) {
            GeneralPath path = this.path;
            BasicStroke str = getStroke();
            // Uses a stroke 2 px wider with the same cap and join, no dash and miter limit 10, and
            // sizes the decorations for that width, so the area covers the drawn line with a
            // margin.
            BasicStroke hlStr = new BasicStroke(str.getLineWidth() + 2, str.getEndCap(),
                    str.getLineJoin(), 10, null, 0);

            if (endShape != null || startShape != null) {
                //compute decorations:

                path = Geo.toPath(path);
                if (endShape != null)
                    endShape.appendEnd(path, hlStr.getLineWidth());
                if (startShape != null)
                    startShape.appendStart(path, hlStr.getLineWidth());
            }

            // Returns the integer bounding rectangle, not the outline.
            return hlStr.createStrokedShape(path).getBounds();
        }
        return null;
    }

    /** False to not paint */
    final void setPointMarkers(boolean paint, double markerSize, byte markerStyle) {
        this.pointMarkerSize = markerSize;
        this.pointMarkerStyle = markerStyle;

        // Turning markers on creates one per existing vertex only if none exist; turning them off
        // drops the list, and later edits skip marker upkeep.
        if (paint) {
            if (pointMarkers == null) {
                pointMarkers = new ArrayList();
                if (points != null) {
                    //create new ghost points:
                    Iterator itr = points.iterator();
                    while (itr.hasNext()) {
                        int[] entry = (int[]) itr.next();
                        addPointMarker(entry[0], entry[1]);
                    }
                }
            }
        } else
            pointMarkers = null;
    }

    /** Returns index of ghost point for specified raw coordinates */
    final Integer findPointMarker(double x, double y) {
        // Returns the first marker in list order that contains the point, or null when none does
        // or markers are off.
        Integer index = null;
        if (pointMarkers != null) {
            for (int i = 0; i < pointMarkers.size(); i++) {
                if (((GhostPointMarkerGraphOvrl) pointMarkers.get(i)).contains(x, y)) {
                    index = new Integer(i);
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Selects the indicated point marker and enables the handles next to it.
     */
    final void selectPointMarker(int index, byte shape, boolean showContextCenter) {
        // Example with 5 points and index 2: neighbours 1, 2 and 3 enable handles 1-2, 3-4 and
        // 5-6.
        if (pointMarkers != null) {
            int size;
            if ((size = pointMarkers.size()) > index) {
                GhostPointMarkerGraphOvrl pointMarker = (GhostPointMarkerGraphOvrl) pointMarkers.get(index);
                pointMarker.setShape(shape);
                pointMarker.setCrosshair(showContextCenter);

                if (handleMarkers != null) {

                    //enable only the handles next to the selected point:
                    Iterator itr = handleMarkers.iterator();
                    while (itr.hasNext())
                        ((GhostPointMarkerGraphOvrl) itr.next()).setEnabled(false);

                    // For each neighbour i, handle 2i-1 is entry i's second control and 2i is the
                    // next entry's first control, both beside vertex i; the first vertex has no
                    // handle 2i-1 and the last has no handle 2i.
                    for (int i = index - 1; i <= index + 1; i++) {
                        if (i >= 0 && i < size) {
                            //inside of range:
                            if (i > 0)
                                //not first point:
                                ((GhostPointMarkerGraphOvrl) handleMarkers.get(i * 2 - 1)).setEnabled(true);
                            if (i + 1 < size)
                                //not last point:
                                ((GhostPointMarkerGraphOvrl) handleMarkers.get(i * 2)).setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    final void selectHandleMarker(int index, byte shape, boolean showContextCenter) {
        // Out-of-range indexes and disabled handles are ignored.
        if (handleMarkers != null && handleMarkers.size() > index) {
            GhostPointMarkerGraphOvrl pointMarker =
                    (GhostPointMarkerGraphOvrl) handleMarkers.get(index);
            pointMarker.setShape(shape);
            pointMarker.setCrosshair(showContextCenter);
        }
    }

    /** False to not paint */
    final void setHandleMarkers(boolean paint, double handleSize, byte handleStyle) {
        this.handleMarkerSize = handleSize;
        this.handleMarkerStyle = handleStyle;

        // Handles are created from slots 2-3 and 4-5 of each entry longer than two, in list order,
        // which gives the 2i-2/2i-1 layout.
        if (paint) {
            if (this.handleMarkers == null) {
                handleMarkers = new ArrayList();
                if (points != null) {
                    //create new ghost handles:
                    Iterator itr = points.iterator();
                    int[] entry;
                    while (itr.hasNext()) {
                        entry = (int[]) itr.next();

                        if (entry.length > 2) {
                            //not first point:
                            for (int i = 2; i < entry.length; i+= 2)
                                addHandleMarker(entry[i], entry[i + 1]);
                        }
                    }
                }
            }
        } else
            handleMarkers = null;
    }

    /** Returns index of ghost handle for specified raw coordinates */
    final Integer findHandleMarker(double x, double y) {
        // Returns the first handle in list order that contains the point, or null when none does
        // or handles are off.
        Integer index = null;
        if (handleMarkers != null) {
            for (int i = 0; i < handleMarkers.size(); i++) {
                if (((GhostPointMarkerGraphOvrl) handleMarkers.get(i)).contains(x, y)) {
                    index = new Integer(i);
                    break;
                }
            }
        }
        return index;
    }

    /**
     * The overlay counts as interactive exactly while point markers are enabled.
     */
    @Override
    public final boolean isInteractive() {return pointMarkers != null;}
}
