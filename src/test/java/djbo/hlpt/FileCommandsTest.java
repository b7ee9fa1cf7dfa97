/*
 * Tests file commands through an HFrm: saving and reopening in several formats, batch resizing
 * with BtRsizer, flattening transparency when saving without alpha, grey output for PGM, failures
 * on unreadable or unwritable files, and zoom steps. The Enclosed runner runs the two nested
 * classes: SaveThenOpen, which is parameterized over format and image-kind pairs, and Commands, a
 * set of plain tests. pattern builds the test images for the round trips. Each nested class
 * disposes its frame, and any windows it opened, after every test.
 */
package djbo.hlpt;

import static djbo.hlpt.Frames.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Enclosed.class)
public class FileCommandsTest {

    private static final int WHITE = 0xffffffff;

    /** An image of odd width whose pixels all differ; kind "colour", "alpha", "grey" or "mono". */
    static BufferedImage pattern(String kind) {
        BufferedImage image = new BufferedImage(13, 7, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 13; x++) {
                // The red channel v changes by 19 per column and 7 per row, masked to 8 bits. For
                // example, (12, 6) gives 228 + 42 = 270, which masks to 14.
                int v = (x * 19 + y * 7) & 0xff;
                int argb;
                if (kind.equals("grey")) {
                    argb = 0xff000000 | v * 0x010101;
                } else if (kind.equals("mono")) {
                    // The mono kind is black where (x + y) is a multiple of 3 and white elsewhere.
                    // This gives a two-colour image for the pcx case.
                    argb = (x + y) % 3 == 0 ? 0xff000000 : WHITE;
                } else {
                    // Any kind other than "grey", "mono" or "alpha" takes this branch with full
                    // alpha. For "alpha", rows run from alpha 40 at y 0 to 220 at y 6. Green is y
                    // * 37, at most 222, and blue is masked because x * y * 5 reaches 360 at (12,
                    // 6).
                    int alpha = kind.equals("alpha") ? 40 + y * 30 : 0xff;
                    argb = alpha << 24 | v << 16 | (y * 37) << 8 | (x * y * 5 & 0xff);
                }
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    /** Save then open through the frame gives back the same pixels, for each format it writes. */
    @RunWith(Parameterized.class)
    public static class SaveThenOpen {

        @Parameters(name = "{0} {1}")
        public static Collection<Object[]> formats() {
            // Each row gives a file extension and a pattern kind, and each format is tried with
            // the kind of image it is expected to hold. The test name "{0} {1}" shows up as, for
            // example, "pcx mono".
            return Arrays.asList(new Object[][] {
                {"png", "alpha"}, {"pcx", "colour"}, {"pcx", "mono"}, {"pgm", "grey"}, {"ppm", "colour"},
                {"tif", "colour"}
            });
        }

        private final String extension;
        private final String kind;
        private HFrm frame;

        public SaveThenOpen(String extension, String kind) {
            this.extension = extension;
            this.kind = kind;
        }

        @After
        public void closeFrame() {
            frame.dispose();
        }

        @Test
        public void saveThenOpenGivesBackTheSamePixels() throws Exception {
            frame = Frames.start(Frames.filled(13, 7, WHITE));
            BufferedImage image = pattern(kind);
            File file = File.createTempFile("saved", "." + extension);
            file.deleteOnExit();
            // A successful save returns the file it wrote, compared with equals. The failure test
            // below expects null instead.
            assertEquals(file, frame.saveImage("Save", image, file, true, false));

            BufferedImage opened = frame.openImage(file, true, false);
            assertNotNull(opened);
            // openImage both returns the image and loads it into the canvas, so both are compared
            // with the saved pattern. The frame's saveInfo must also point at the opened file.
            assertArrayEquals(pixels(image), pixels(opened));
            assertArrayEquals(pixels(image), pixels(frame.canvas.getImage()));
            assertEquals(file, frame.saveInfo.file);
        }
    }

    public static class Commands {

        private HFrm frame;
        private BtRsizer resizer;

        @After
        public void closeFrames() {
            // Windows owned by the resizer, such as its done message, are disposed first, then the
            // resizer and the frame. resizer stays null in tests that never create one.
            if (resizer != null) {
                for (Window owned : resizer.getOwnedWindows()) {
                    owned.dispose();
                }
                resizer.dispose();
            }
            frame.dispose();
        }

        @Test
        public void batchResizeWritesBothImagesScaled() throws Exception {
            frame = Frames.start(Frames.filled(20, 20, WHITE));
            File source = Files.createTempDirectory("resize-in").toFile();
            File target = new File(Files.createTempDirectory("resize-out").toFile(), "out");
            ImageIO.write(Frames.filled(40, 20, 0xff336699), "png", new File(source, "a.png"));
            ImageIO.write(Frames.filled(30, 10, 0xff993366), "png", new File(source, "b.png"));

            resizer = new BtRsizer(frame);
            List<JTextField> fields = Frames.components(resizer.getContentPane(), JTextField.class);
            // width, height, source, target, prefix, suffix
            fields.get(0).setText("50");
            fields.get(1).setText("50");
            fields.get(2).setText(source.getPath());
            fields.get(3).setText(target.getPath());
            fields.get(5).setText("_half");
            for (AbstractButton button : Frames.components(resizer.getContentPane(), AbstractButton.class)) {
                if (Lang.strings.resize.equals(button.getText())) {
                    button.doClick();
                }
            }

            File a = new File(target, "a_half.png");
            File b = new File(target, "b_half.png");
            // Resizing runs off the test thread, so the test polls every 50 ms for at most 10 s
            // until both outputs can be read. The same deadline also limits the later wait for the
            // message.
            long end = System.currentTimeMillis() + 10000;
            BufferedImage scaledA = null, scaledB = null;
            while ((scaledA == null || scaledB == null) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                scaledA = a.exists() ? ImageIO.read(a) : null;
                scaledB = b.exists() ? ImageIO.read(b) : null;
            }
            assertNotNull("a_half.png written", scaledA);
            assertNotNull("b_half.png written", scaledB);
            // Half of 40 x 20 is 20 x 10, and half of 30 x 10 is 15 x 5. The pixels checked near
            // each centre must keep the solid source colour.
            assertEquals(20, scaledA.getWidth());
            assertEquals(10, scaledA.getHeight());
            assertEquals(15, scaledB.getWidth());
            assertEquals(5, scaledB.getHeight());
            assertEquals(0xff336699, scaledA.getRGB(10, 5));
            assertEquals(0xff993366, scaledB.getRGB(7, 2));
            // when done, the window tells how many were resized
            String done = Lang.format(Lang.strings.resizeDoneMessage, 2, 2);
            List<JOptionPane> panes = new ArrayList<>();
            while (panes.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                for (Window owned : resizer.getOwnedWindows()) {
                    if (owned.isShowing()) {
                        panes.addAll(Frames.components(owned, JOptionPane.class));
                    }
                }
            }
            // Exactly one message pane must appear among the resizer's showing windows, and its
            // text must be resizeDoneMessage formatted with 2 and 2 for the two images.
            assertEquals(1, panes.size());
            assertEquals(done, panes.get(0).getMessage());
        }

        @Test
        public void savingWithoutTransparencyPutsTransparentPartsOnTheBackground() throws Exception {
            frame = Frames.start(Frames.filled(4, 2, WHITE));
            BufferedImage image = Frames.filled(4, 2, 0);
            image.setRGB(1, 0, 0xff336699);
            image.setRGB(2, 0, 0x80000000);
            File file = File.createTempFile("saved", ".ppm");
            file.deleteOnExit();
            assertEquals(file, frame.saveImage("Save", image, file, true, false));
            BufferedImage opened = frame.openImage(file, false, false);
            // PPM stores no alpha. The transparent pixel (0, 0) comes back as the white
            // background, the opaque one is unchanged, and 0x80000000 over white gives a blue
            // channel of about 0x7f, within 1 either way.
            assertEquals(WHITE, opened.getRGB(0, 0));
            assertEquals(0xff336699, opened.getRGB(1, 0));
            assertEquals(0x7f, opened.getRGB(2, 0) & 0xff, 1);
        }

        @Test
        public void savingAsPgmWritesTheGreyOfEachColour() throws Exception {
            // red, green, blue, yellow, black, white
            int[] colours = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff000000, WHITE};
            int[] greys = {76, 150, 27, 227, 0, 255};
            BufferedImage image = Frames.filled(colours.length, 1, WHITE);
            for (int x = 0; x < colours.length; x++) {
                image.setRGB(x, 0, colours[x]);
            }
            frame = Frames.start(image);
            File file = File.createTempFile("saved", ".pgm");
            file.deleteOnExit();
            assertEquals(file, frame.saveImage(Lang.strings.saveAs, frame.canvas.getImage(), file, true, true));
            BufferedImage opened = frame.openImage(file, false, false);
            for (int x = 0; x < colours.length; x++) {
                // Each expected grey is repeated into all three channels with opaque alpha when
                // read back, so 76 becomes 0xff4c4c4c. Black and white stay 0 and 255.
                assertEquals(0xff000000 | greys[x] * 0x010101, opened.getRGB(x, 0));
            }
        }

        @Test
        public void unreadableAndUnwritableFilesGiveNullAndLeaveTheCanvasAlone() throws Exception {
            frame = Frames.start(Frames.filled(5, 4, WHITE));
            File opened = frame.saveInfo.file;
            int[] before = pixels(frame.canvas.getImage());
            File garbage = File.createTempFile("garbage", ".png");
            garbage.deleteOnExit();
            Files.write(garbage.toPath(), new byte[] {1, 2, 3, 4});
            File badHeader = File.createTempFile("bad", ".ppm");
            badHeader.deleteOnExit();
            Files.write(badHeader.toPath(), "P5\n2 2\n255\n1234".getBytes("US-ASCII"));
            // Three inputs that cannot be opened: four stray bytes named .png, a .ppm file whose
            // header reads P5, and a .pcx file that does not exist. Each must make openImage
            // return null.
            for (File file : new File[] {garbage, badHeader, new File(garbage.getPath() + ".missing.pcx")}) {
                assertEquals(file.getName(), null, frame.openImage(file, true, false));
            }
            // The parent folder of this path does not exist, so the save cannot create the file
            // and must return null.
            File unwritable = new File(new File(garbage.getPath() + ".missing"), "image.png");
            assertEquals(null, frame.saveImage("Save", frame.canvas.getImage(), unwritable, true, true));
            // a full disk: TIFF and PCX data wait in a buffer until the file is closed
            for (String ext : new String[] {".tif", ".pcx"}) {
                File full = new File(garbage.getPath() + ext);
                full.deleteOnExit();
                // /dev/full accepts the open and fails writes for lack of space. The test
                // therefore needs symbolic links and a Linux-like system, and the error must still
                // come back as null even though it appears only when the buffered data is written
                // out.
                Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
                assertEquals(ext, null, frame.saveImage("Save", frame.canvas.getImage(), full, true, true));
            }
            // None of the failed opens or saves may replace the canvas pixels or the file recorded
            // in saveInfo.
            assertArrayEquals(before, pixels(frame.canvas.getImage()));
            assertEquals(opened, frame.saveInfo.file);
        }

        @Test
        public void zoomChangesTheCanvasScale() throws Exception {
            frame = Frames.start(Frames.filled(40, 30, WHITE));
            assertEquals(1f, frame.canvas.getScale(), 0f);
            frame.zoomInButton.click();
            // zoomInButton.click and zoomIn take the same step: from 1 to 1.5, then to 2. At scale
            // 2 the preferred size of the 40 x 30 image doubles to 80 x 60.
            assertEquals(1.5f, frame.canvas.getScale(), 0f);
            frame.zoomIn();
            assertEquals(2f, frame.canvas.getScale(), 0f);
            assertEquals(80, frame.canvas.getPreferredSize().width);
            assertEquals(60, frame.canvas.getPreferredSize().height);
            // the mouse still reaches the image pixel under it
            Frames.select(frame, PlTl.class);
            Frames.drag(frame, 10, 10, 20, 10);
            assertEquals(0xff000000, frame.canvas.getImage().getRGB(15, 10));
            assertEquals(WHITE, frame.canvas.getImage().getRGB(30, 20));
            // no further than the largest zoom, and back down
            for (int i = 0; i < 20; i++) {
                frame.zoomIn();
            }
            // Twenty more steps reach the top of the zoom range, and equality with HFrm.MAX_ZOOM
            // shows that the scale stops there. One step out from the maximum gives 12.
            assertEquals(HFrm.MAX_ZOOM, frame.canvas.getScale(), 0f);
            frame.zoomOutButton.click();
            assertEquals(12f, frame.canvas.getScale(), 0f);
        }
    }
}
