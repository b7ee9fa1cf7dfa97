package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class HFrmTest {

    private HFrm frame;

    @After
    public void closeFrame() {
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    public void startsOnTheImageGivenOnTheCommandLine() throws Exception {
        BufferedImage picture = new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                picture.setRGB(x, y, 0xff000000 | (x * 40) << 16 | (y * 60) << 8 | 0x33);
            }
        }
        File file = File.createTempFile("start", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);

        frame = new HFrm(file.getPath());

        assertTrue(frame.hasImage);
        BufferedImage shown = frame.canvas.getImage();
        assertEquals(5, shown.getWidth());
        assertEquals(4, shown.getHeight());
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                assertEquals(picture.getRGB(x, y), shown.getRGB(x, y));
            }
        }
    }
}
