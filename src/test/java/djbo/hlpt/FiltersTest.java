package djbo.hlpt;

import static djbo.hlpt.Frames.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs each filter of the colour and effects tool as a user does: picks it in the tool's filter
 * combo, types a value into its controls where it needs one, presses Apply where the filter has
 * the button, checks what the filter must have done to the image, and presses the tool's Undo.
 * The text-from-file filter is left out (its data files are made elsewhere); the diffuse filter is
 * left out too, since it scatters pixels at random.
 */
@RunWith(Parameterized.class)
public class FiltersTest {

    /**
     * Columns 0 to 5 are dark and 6 to 11 light. Rows 0 to 9 are opaque and rows 10 and 11
     * transparent.
     */
    private static final int W = 12;
    private static final int H = 12;
    private static final int DARK = 0xff102030;
    private static final int LIGHT = 0xffe0c0a0;
    private static final int SPECK = 0xff808080;
    private static final int PAINT = 0xff80ff40;

    /**
     * Dark on the left half, light on the right, a lone grey speck at (2, 2) and the two bottom
     * rows transparent.
     */
    private static BufferedImage image() {
        // A new ARGB image is all zero, so the rows left unpainted stay transparent black.
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < H - 2; y++) {
            for (int x = 0; x < W; x++) {
                image.setRGB(x, y, x < W / 2 ? DARK : LIGHT);
            }
        }
        image.setRGB(2, 2, SPECK);
        return image;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> filters() {
        List<Object[]> rows = new ArrayList<>();
        // Applied at their default settings with the Apply button.
        rows.add(row(InvFilt.class, im -> {
            assertPixel(0xffefdfcf, im, 2, 5);
            assertPixel(0xff1f3f5f, im, 9, 5);
        }));
        rows.add(row(GrayFilt.class, im -> {
            assertGrey(im, 2, 5);
            assertGrey(im, 9, 5);
            assertNotEquals(LIGHT, im.getRGB(9, 5));
        }));
        // The channel mean, then red +40, green +20 and blue less the level 30.
        rows.add(row(SepiaFilt.class, im -> {
            // Dark has mean (16 + 32 + 48) / 3 = 32, giving 72, 52 and 2. Light has mean 192,
            // giving 232, 212 and 162.
            assertPixel(0xff483402, im, 2, 5);
            assertPixel(0xffe8d4a2, im, 9, 5);
        }));
        rows.add(row(BnWFilt.class, im -> {
            assertPixel(0xff000000, im, 2, 5);
            assertPixel(0xffffffff, im, 9, 5);
            // Only the opaque rows are checked.
            for (int y = 0; y < H - 2; y++) {
                for (int x = 0; x < W; x++) {
                    int rgb = im.getRGB(x, y);
                    assertTrue(x + "," + y, rgb == 0xff000000 || rgb == 0xffffffff);
                }
            }
        }));
        // Pixels at least as bright as the threshold take the paint; darker ones are kept.
        rows.add(row(ThresFilt.class, im -> {
            assertPixel(PAINT, im, 9, 5);
            assertPixel(DARK, im, 2, 5);
        }));
        rows.add(row(ExposeFilt.class, im -> {
            assertChannels(im.getRGB(2, 5), DARK, 1);
            assertChannels(im.getRGB(9, 5), LIGHT, 1);
        }));
        // Each channel c becomes |2c - 255|.
        rows.add(row(SolFilt.class, im -> {
            // Dark red 0x10 gives |32 - 255| = 0xdf, and light red 0xe0 gives |448 - 255| = 0xc1.
            assertPixel(0xffdfbf9f, im, 2, 5);
            assertPixel(0xffc18141, im, 9, 5);
        }));
        // Multiplied by the paint: 0xe0 * 0x80 / 255, 0xc0 * 0xff / 255, 0xa0 * 0x40 / 255.
        rows.add(row(ColFilt.class, im -> {
            assertPixel(0xff70c028, im, 9, 5);
            assertPixel(0xff08200c, im, 2, 5);
        }));
        // The default tones are all blues, the highlight lighter than the shadow.
        rows.add(row(TriTnFilt.class, im -> {
            for (int rgb : new int[] {im.getRGB(2, 5), im.getRGB(9, 5)}) {
                assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > (rgb >> 8 & 0xff) && (rgb >> 8 & 0xff) > (rgb >> 16 & 0xff));
            }
            // Every channel of the highlight is above the shadow's.
            assertChannels(im.getRGB(9, 5), im.getRGB(2, 5), 1);
        }));
        // Blocks of 5 pixels: x 5..9 hold one dark and four light columns.
        rows.add(row(BlckBlurFilt.class, im -> {
            // Red is (16 + 4 * 224) / 5 = 182.4, green 160 and blue 137.6; assertClose allows
            // rounding either way.
            assertEquals(im.getRGB(9, 5), im.getRGB(5, 5));
            assertClose(0xffb6a08a, im.getRGB(5, 5));
            // The block over x 0 to 4 and y 5 to 9 is all dark. The speck at (2, 2) lies in the
            // block above it.
            assertPixel(DARK, im, 2, 5);
        }));
        // Inverted edges: white where the image is flat, dark at the edge.
        rows.add(row(EdgeDctFilt.class, im -> {
            assertPixel(0xffffffff, im, 2, 5);
            assertChannels(im.getRGB(5, 5), 0xff202020, -1);
        }));
        // The lone speck is painted over by its surroundings.
        rows.add(row(OilFilt.class, im -> {
            assertPixel(DARK, im, 2, 2);
            assertPixel(LIGHT, im, 9, 5);
        }));
        // 2 by 2 tiles of the image halved: each tile row is dark then light.
        rows.add(row(TileFilt.class, im -> {
            // Each tile is 6 pixels wide: x 0 to 2 dark, 3 to 5 light, then the same again.
            assertPixel(DARK, im, 1, 0);
            assertPixel(LIGHT, im, 4, 0);
            assertPixel(DARK, im, 7, 0);
            assertPixel(LIGHT, im, 10, 0);
        }));
        rows.add(row(EmbFilt.class, im -> {
            // Flat areas come out mid grey, but the edge at x 6 must not.
            assertPixel(0xff808080, im, 2, 5);
            assertNotEquals(0xff808080, im.getRGB(6, 5));
        }));
        rows.add(row(ChromeFilt.class, im -> {
            assertGrey(im, 2, 5);
            assertGrey(im, 9, 5);
            assertNotEquals(im.getRGB(2, 5), im.getRGB(5, 5));
        }));
        rows.add(row(PntOverFilt.class, im -> {
            assertPixel(PAINT, im, 2, 5);
            // Row 11 is transparent in the source, and the paint covers it too.
            assertPixel(PAINT, im, 3, 11);
        }));
        rows.add(row(PntBhindFilt.class, im -> {
            // Paint behind shows where the image was transparent and leaves opaque pixels as they
            // were.
            assertPixel(PAINT, im, 3, 11);
            assertPixel(DARK, im, 2, 5);
        }));
        // With a value typed into their controls; those without an Apply button apply on it.
        // Gamma e (slider 25 of 75 is e^(3 * 25 / 75)) on every channel: 255 * (c / 255) ^ (1 / e).
        rows.add(row(GammaFilt.class, im -> assertClose(gamma(DARK, Math.exp(-1)), im.getRGB(2, 5)), 0, 25));
        // 40% of 255 is added to red.
        rows.add(row(RGBFilt.class, im -> assertPixel(0xff762030, im, 2, 5), 0, 40));
        // 50% cyan takes 128 from red.
        rows.add(row(CMYFilt.class, im -> assertPixel(0xff60c0a0, im, 9, 5), 0, 50));
        // The hue turned half way round, saturation and brightness kept.
        rows.add(row(HSBFilt.class, im -> assertPixel(0xff302010, im, 2, 5), 0, 100));
        // Dark has hue 210 degrees. At 30 degrees with the same extremes, 0x30 and 0x10, red and
        // blue swap.
        rows.add(row(HSLFilt.class, im -> assertPixel(0xff302010, im, 2, 5), 0, 100));
        rows.add(row(TrspFilt.class, im -> {
            // Alpha becomes 255 - 128 = 0x7f. Transparent pixels stay at 0 rather than going below
            // it.
            assertPixel(0x7f102030, im, 2, 5);
            assertEquals(0, im.getRGB(3, 11) >>> 24);
        }, 0, -128));
        // All of blue mixed into red.
        rows.add(row(ChMixFilt.class, im -> assertPixel(0xff302030, im, 2, 5), 1, 255));
        rows.add(row(ContrastFilt.class, im -> {
            assertChannels(im.getRGB(2, 5), DARK, -1);
            assertChannels(im.getRGB(9, 5), LIGHT, 1);
        }, 0, 127));
        // A gain above the middle pulls every channel towards mid grey.
        rows.add(row(GainFilt.class, im -> {
            assertChannels(im.getRGB(2, 5), DARK, 1);
            assertChannels(im.getRGB(9, 5), LIGHT, -1);
        }, 0, 75));
        rows.add(row(SharpFilt.class, im -> {
            assertChannels(im.getRGB(5, 5), DARK, -1);
            assertChannels(im.getRGB(6, 5), LIGHT, 1);
            assertPixel(DARK, im, 2, 5);
        }, 0, 100));
        // Through the control labelled Amount, which must add contrast at the edge.
        rows.add(row(UnsharpFilt.class, im -> {
            assertChannels(im.getRGB(5, 5), DARK, -1);
            assertChannels(im.getRGB(6, 5), LIGHT, 1);
        }, Lang.strings.amount, 200));
        // A 3 by 3 box at the edge: two dark columns and one light, 0x55 in every channel.
        rows.add(row(BlurFilt.class, im -> {
            // (2 * 0x10 + 0xe0) / 3 = 85 = 0x55, and the same holds for green and blue.
            assertClose(0xff555555, im.getRGB(5, 5));
            assertPixel(DARK, im, 2, 5);
        }, 0, 1));
        // Fully dissolved: only the background colour is left.
        rows.add(row(DissFilt.class, im -> {
            assertPixel(0xffffffff, im, 2, 5);
            assertPixel(0xffffffff, im, 9, 5);
        }, 0, 200));
        // Two levels per channel.
        rows.add(row(PostrFilt.class, im -> {
            assertPixel(0xff000000, im, 2, 5);
            assertPixel(0xffffffff, im, 9, 5);
        }, 0, 255));
        // The lone speck is taken out as noise.
        rows.add(row(NoiseRedFilt.class, im -> {
            assertPixel(DARK, im, 2, 2);
            assertPixel(DARK, im, 2, 5);
        }, 0, 200));
        // Shifted 3 pixels right, wrapping round at the edge.
        rows.add(row(EdgeWrpFilt.class, im -> {
            // x 1 shows old x 10, x 8 shows old x 5, and x 9 shows old x 6.
            assertPixel(LIGHT, im, 1, 5);
            assertPixel(DARK, im, 8, 5);
            assertPixel(LIGHT, im, 9, 5);
        }, 0, 3));
        // Feathered 2 pixels into the paint: 2/3 of it on the border, 1/3 next to it, none further in.
        rows.add(row(EdgeFthFilt.class, im -> {
            assertClose(mix(DARK, PAINT, 2 / 3.0), im.getRGB(0, 5));
            assertClose(mix(DARK, PAINT, 1 / 3.0), im.getRGB(1, 5));
            assertPixel(DARK, im, 2, 5);
        }, 0, 2));
        return rows;
    }

    /**
     * The controls are pairs: which control (its index among the filter's spinners, or the text of
     * the label in front of it) and the value typed into it.
     */
    private static Object[] row(Class<? extends Filt> type, Consumer<BufferedImage> check, Object... controls) {
        // The order matches the constructor. The simple name comes first so that "{0}" names each
        // run.
        return new Object[] {type.getSimpleName(), type, controls, check};
    }

    private final Class<? extends Filt> type;
    private final Object[] controls;
    private final Consumer<BufferedImage> check;
    private HFrm frame;

    /**
     * name serves only as the run's label.
     */
    public FiltersTest(String name, Class<? extends Filt> type, Object[] controls, Consumer<BufferedImage> check) {
        this.type = type;
        this.controls = controls;
        this.check = check;
    }

    @After
    public void closeFrame() {
        frame.dispose();
    }

    @Test
    public void filterDoesItsWorkAndUndoRestores() throws Exception {
        BufferedImage original = image();
        frame = Frames.start(original);
        frame.canvas.setColour(new Color(PAINT, true), false);
        Frames.select(frame, ColEffTl.class);
        // The filter combo is taken to be the first showing combo in the options bar.
        JComboBox combo = visible(frame.optionsBar, JComboBox.class).get(0);
        // There is no break, so the last matching item wins. The assertion below fails if nothing
        // matches.
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (type.isInstance(combo.getItemAt(i))) {
                combo.setSelectedIndex(i);
            }
        }
        assertTrue(type.isInstance(combo.getSelectedItem()));
        // Read after the filter is picked, since only showing spinners count.
        List<JSpinner> spinners = visible(frame.optionsBar, JSpinner.class);
        for (int i = 0; i < controls.length; i += 2) {
            JSpinner spinner = controls[i] instanceof String ? spinnerAfter(frame.optionsBar, (String) controls[i])
                    : spinners.get((Integer) controls[i]);
            Number value = (Number) controls[i + 1];
            // The value is set in the type the spinner already holds, Integer or Double.
            spinner.setValue(spinner.getValue() instanceof Integer ? (Object) value.intValue() : (Object) value.doubleValue());
        }
        AbstractButton apply = button(Lang.strings.apply);
        // Filters with no Apply button have already applied on the value change.
        if (apply != null) {
            apply.doClick();
        }

        check.accept(frame.canvas.getImage());

        button(Lang.strings.undo).doClick();
        // Undo must restore every pixel, transparent rows included.
        assertArrayEquals(pixels(original), pixels(frame.canvas.getImage()));
    }

    /** The first visible button of the options with the text, or null. */
    private AbstractButton button(String text) {
        // This needs an exact text match. It gives null when no showing button has the text.
        return visible(frame.optionsBar, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElse(null);
    }

    /** The spinner of the control that follows the label starting with the text. */
    private static JSpinner spinnerAfter(Container container, String label) {
        for (JLabel found : visible(container, JLabel.class)) {
            // The match is by prefix, so a label with more text after the string still counts.
            if (found.getText() != null && found.getText().startsWith(label)) {
                List<Component> siblings = Arrays.asList(found.getParent().getComponents());
                // The spinner sits in the component laid out right after the label. A label that
                // is last in its parent throws IndexOutOfBoundsException here.
                return visible((Container) siblings.get(siblings.indexOf(found) + 1), JSpinner.class).get(0);
            }
        }
        throw new AssertionError("no control labelled " + label);
    }

    /** The components of the type shown on screen, in the order they are laid out. */
    private static <T extends Component> List<T> visible(Container container, Class<T> type) {
        // Hidden components, and those of a frame not on screen, are left out.
        return Frames.components(container, type).stream().filter(Component::isShowing).collect(Collectors.toList());
    }

    /**
     * For dark red 0x10 and exponent 1 / e, 255 * (16 / 255)^0.368 comes to about 92.
     */
    private static int gamma(int rgb, double gamma) {
        // Alpha is kept. The loop covers blue, green and red.
        int result = rgb & 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            result |= (int) Math.round(255 * Math.pow((rgb >> shift & 0xff) / 255.0, gamma)) << shift;
        }
        return result;
    }

    /** The colour the fraction of the way from one colour to the other. */
    private static int mix(int from, int to, double fraction) {
        // The result is always opaque, whatever the alphas of the two colours.
        int result = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            result |= (int) Math.round(a + ((to >> shift & 0xff) - a) * fraction) << shift;
        }
        return result;
    }

    private static void assertPixel(int expected, BufferedImage image, int x, int y) {
        assertEquals("(" + x + "," + y + ")", Integer.toHexString(expected), Integer.toHexString(image.getRGB(x, y)));
    }

    /** Each channel, alpha included, within 1 of the expected one. */
    private static void assertClose(int expected, int actual) {
        // A difference of 1 allows for rounding in the filter.
        for (int shift = 0; shift <= 24; shift += 8) {
            assertTrue(Integer.toHexString(actual) + " for " + Integer.toHexString(expected),
                    Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 1);
        }
    }

    private static void assertGrey(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) == (rgb >> 8 & 0xff) && (rgb >> 8 & 0xff) == (rgb & 0xff));
    }

    /** Each colour channel of actual above (sign 1) or below (sign -1) that of the reference. */
    private static void assertChannels(int actual, int reference, int sign) {
        for (int shift = 0; shift <= 16; shift += 8) {
            // The comparison is strict, so an unchanged channel fails either way.
            int difference = (actual >> shift & 0xff) - (reference >> shift & 0xff);
            assertTrue(Integer.toHexString(actual) + " vs " + Integer.toHexString(reference), difference * sign > 0);
        }
        // Alpha must be unchanged.
        assertEquals(reference >>> 24, actual >>> 24);
    }
}
