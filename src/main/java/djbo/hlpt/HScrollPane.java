/*
 * A scroll pane for a zoomable view that sizes itself to a scaled image and repositions its
 * viewport when the scale changes. Each method that moves the view then pins the preferred size to
 * the pane's current size.
 */
package djbo.hlpt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

final class HScrollPane extends JScrollPane {

    HScrollPane(Component view) {
        super(view);
    }

    final void setScaledPreferredSize(int width, int height, float scale) {
        // Adds 3 pixels to each scaled side; for example, 100 x 50 at scale 1.5 gives 153 x 78.
        setPreferredSize(new Dimension(Math.round(width * scale) + 3, Math
                .round(height * scale) + 3));
    }

    final void scrollToPoint(float lastScale, float scale, int width, int height) {
        Rectangle r = getViewport().getViewRect();
        int wReq = Math.round(width * scale);
        int hReq = Math.round(height * scale);
        // Moves the view only when the scaled image is larger than the visible area in width or
        // height. For example, with view x 100, width 200, lastScale 2 and scale 4: the centre is
        // 200, unscaled it is 100, rescaled it is 400, so the new left edge is 300.
        if ((r.width < wReq) || (r.height < hReq)) {
            // keep the centre of the view at the same image point after rescaling
            double centreX = r.x + r.width * 0.5;
            double centreY = r.y + r.height * 0.5;
            // A non-positive lastScale maps the centre to the origin instead of dividing by it.
            double unscaledX = lastScale > 0f ? (centreX / lastScale) : 0;
            double unscaledY = lastScale > 0f ? (centreY / lastScale) : 0;
            double scaledX = unscaledX * scale;
            double scaledY = unscaledY * scale;
            int vpLeftX = (int) Math.round(scaledX - (r.width * 0.5));
            int vpLeftY = (int) Math.round(scaledY - (r.height * 0.5));

            getViewport().setEnabled(false);
            getViewport().setViewPosition(new Point(vpLeftX, vpLeftY));
            setPreferredSize(getSize());
            getViewport().setEnabled(true);
        }
    }

    final void centreViewport() {
        Rectangle r = getViewport().getViewRect();
        Dimension size = getViewport().getViewSize();
        // For example, a view 1000 wide seen through a 400-wide area gives x 300.
        int posX = (size.width - r.width) / 2;
        int posY = (size.height - r.height) / 2;
        getViewport().setEnabled(false);
        getViewport().setViewPosition(new Point(posX, posY));
        setPreferredSize(getSize());
        getViewport().setEnabled(true);
    }

    final void refreshPreferredSize() {
        setPreferredSize(getSize());
    }
}
