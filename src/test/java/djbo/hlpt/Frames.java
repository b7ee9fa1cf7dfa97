package djbo.hlpt;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Starts the program on an image the test makes, and drives its tools as a user would, through
 * mouse events on the canvas. Settings go to a folder of the test's own.
 */
final class Frames {

    static {
        try {
            // This is set before any frame starts, so settings land in a fresh temporary folder
            // instead of the user's home.
            System.setProperty("user.home", Files.createTempDirectory("hlpt-home").toString());
            // MouseEvent is set up before any window shows: set up on the test's thread while the
            // toolkit's thread handles a window's first mouse crossing, the two lock each other out.
            Class.forName(MouseEvent.class.getName());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only static helpers; never instantiated.
     */
    private Frames() {
    }

    static BufferedImage filled(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    static int[] pixels(BufferedImage image) {
        // Returns a new array filled row by row, with width pixels per row.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Every component of the type in the tree under the root, depth first, in the order they are laid out. */
    static <T extends Component> List<T> components(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            // A component is listed before its own children.
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(components((Container) c, type));
            }
        }
        return found;
    }

    /** Starts the program as its main class does, on a PNG file of the image. */
    static HFrm start(BufferedImage image) throws IOException {
        File file = File.createTempFile("canvas", ".png");
        // The file stays until the JVM exits.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return new HFrm(file.getPath());
    }

    /** Presses the tool's button on the tool bar, and returns the tool. */
    static <T extends Tl> T select(HFrm frame, Class<T> type) {
        // Presses the first tool of the type in the key set's order.
        for (Tl tool : frame.toolButtons.keySet()) {
            if (type.isInstance(tool)) {
                frame.selectTool(tool);
                return type.cast(tool);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    /** Presses the mouse at the first point, drags it through the others and releases it at the last. */
    static void drag(HFrm frame, int... points) {
        ImCanv canvas = frame.canvas;
        // The handlers run on the calling thread, not through the event queue.
        canvas.mousePressed(mouse(canvas, MouseEvent.MOUSE_PRESSED, points[0], points[1]));
        for (int i = 2; i < points.length; i += 2) {
            canvas.mouseDragged(mouse(canvas, MouseEvent.MOUSE_DRAGGED, points[i], points[i + 1]));
        }
        // With a single point this presses and releases there, which is how click works.
        int last = points.length - 2;
        canvas.mouseReleased(mouse(canvas, MouseEvent.MOUSE_RELEASED, points[last], points[last + 1]));
    }

    /**
     * Like drag, pausing for the given time after the press and after each drag event, for tools
     * that keep working while the mouse is held (the spray can).
     */
    static void slowDrag(HFrm frame, long pauseMillis, int... points) throws InterruptedException {
        ImCanv canvas = frame.canvas;
        canvas.mousePressed(mouse(canvas, MouseEvent.MOUSE_PRESSED, points[0], points[1]));
        Thread.sleep(pauseMillis);
        for (int i = 2; i < points.length; i += 2) {
            canvas.mouseDragged(mouse(canvas, MouseEvent.MOUSE_DRAGGED, points[i], points[i + 1]));
            Thread.sleep(pauseMillis);
        }
        int last = points.length - 2;
        canvas.mouseReleased(mouse(canvas, MouseEvent.MOUSE_RELEASED, points[last], points[last + 1]));
    }

    static void click(HFrm frame, int x, int y) {
        drag(frame, x, y);
    }

    /** Moves the mouse over the point with no button held. */
    static void move(HFrm frame, int x, int y) {
        frame.canvas.mouseMoved(mouse(frame.canvas, MouseEvent.MOUSE_MOVED, x, y));
    }

    private static MouseEvent mouse(ImCanv canvas, int id, int x, int y) {
        float scale = canvas.getScale();
        // Press and drag carry the button-one down mask; release and move carry none.
        int modifiers = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        // Image points are scaled to canvas points. At scale 1.5, (3, 5) becomes (5, 8), since
        // Math.round takes halves up.
        return new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, Math.round(x * scale),
                Math.round(y * scale), 1, false, MouseEvent.BUTTON1);
    }
}
