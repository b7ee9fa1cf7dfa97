/*
 * Carries the canvas, selection and current pixel coordinate of a paint operation, directing work
 * and points to the selection whenever it has one and to the canvas otherwise.
 */
package djbo.hlpt;

import java.awt.Point;

// A class that contains all the info about a paint operation.

final class PaintOpInfo {
    
    final ImCanv canvas;
    final SelAra selection;
    PixelCoord coord;
    
    PaintOpInfo(ImCanv passCanvas, SelAra passSelection) {
        canvas = passCanvas;
        selection = passSelection;
    }
    
    final PntOperable getOperable() {
        PntOperable operable = null;
        if (selection.hasSelection()) operable = selection;
        else operable = canvas;
        return operable;
    }
    
    /**
     * coord must be set first; the point goes through the selection's offsetPoint only while a
     * selection exists.
     */
    final Point getPoint() {
        Point point = new Point(coord.pixelX, coord.pixelY);
        if (selection.hasSelection()) selection.offsetPoint(point);
        return point;
    }
    
    final Point getOffsetPoint(int x, int y) {
        Point point = new Point(x, y);
        if (selection.hasSelection()) selection.offsetPoint(point);
        return point;
    }
    
    final PaintOpInfo copy() {
        PaintOpInfo info = new PaintOpInfo(canvas, selection);
        if (coord != null) info.coord = new PixelCoord(coord);
        return info;
    }
}
