package djbo.hlpt;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Codec for PGM (grayscale) and PPM (RGB) file formats.
 */

final class PED {

    /**
     * Output stream with a helper for the text header; the header is only ASCII letters, digits
     * and newlines, encoded with the platform default charset.
     */
    private static final class PnmWriter extends FileOutputStream {
        PnmWriter (File pnmfile) throws FileNotFoundException { super (pnmfile); }

        private void writeString (String str) throws IOException {
            write (str.getBytes());
        }
    }

    private static final class PnmReader extends FileInputStream {
        private char current;

        PnmReader (File pnmfile) throws FileNotFoundException { super (pnmfile); }

        /**
         * Always consumes str.length() bytes, whether or not they match, so "P6\r\n" or "P6 "
         * fails against "P6\n".
         */
        private boolean matches (String str) throws IOException {
            byte[] testStr = new byte[str.length()];
            read (testStr, 0, str.length());

            if (str.compareTo (new String (testStr)) == 0)
                return true;

            return false;
        }

        private void advance() throws IOException {
            current = (char)read();
        }

        /**
         * Starts from the byte already in current, skips leading spaces and collects up to the
         * next space or newline without consuming it. For "640 480\n", the first call returns 640
         * and the second returns 480, leaving current at '\n'. An empty or non-numeric token
         * throws NumberFormatException.
         */
        private int readInt() throws IOException {
            String number = "";

            while (current != '\n' && Character.isSpaceChar (current))
                advance();

            while (current != '\n' && !Character.isSpaceChar (current)) {
                number += current;
                advance();
            }

            return Integer.parseInt (number);
        }

        private void skipLine() throws IOException {
            while (current != '\n')
                advance();
        }

        /**
         * Advances before testing, so on return current holds the first byte of the first line
         * that does not start with the comment char.
         */
        private void skipComments (char comment) throws IOException {
            for (;;) {
                advance();

                if (current != comment)
                    break;

                skipLine();
            }
        }
        
        private byte[] readBytes (int numBytes) throws IOException {
            byte data[] = new byte[numBytes];
            read (data, 0, numBytes);
            return data;
        }

        @Override
        public void close() {
            try { super.close(); }
            catch (IOException e) {}
        }
    }
    
    /** Picks every third byte, starting at the given colour component, from interleaved RGB data. */
    private static byte[] extractChannel (int colorComponent, byte data[], int numOutputBytes) {
        // From interleaved RGB data, component 1 of "RGBRGB" yields "GG". numOutputBytes must be
        // at least data.length / 3.
        byte outputData[] = new byte[numOutputBytes];

        for (int i=colorComponent, n=0; i<data.length; i+=3, ++n)
            outputData[n] = data[i];

        return outputData;
    }

    /**
     * Same as b & 0xFF, so -1 becomes 255.
     */
    private static int unsignedByte (byte b) {
        if (b < 0) return b + 256;
        return b;
    }

    /** Returns the pixel count for the given header dimensions, rejecting negative or oversized values. */
    private static int pixelCount (final int w, final int h, final File pnmfile) throws IOException {
        // Multiplies in long and includes the factor 3 so the RGB buffer size fits an int. For
        // example, 30000 x 30000 x 3 = 2.7e9 is rejected.
        if (w < 0 || h < 0 || (long) w * h * 3 > Integer.MAX_VALUE)
            throw new IOException (pnmfile.getAbsolutePath() + ": invalid image dimensions " + w + " x " + h);
        return w * h;
    }

    /**
     * Writes a PPM image (RGB image space) to the given file
     * @param img Buffered image
     * @param pnmFile Destination file where image is saved
     * @throws IOException Typically, if file permissions do not allow writing
     */
    static void writePpm (final BufferedImage img, final File pnmFile) throws IOException {
        final int w = img.getWidth(), h = img.getHeight();
        final byte data[] = new byte[w * h * 3];
        
        final int[] inputData = img.getRGB (0, 0, w, h, null, 0, w);
        
        int size = inputData.length;
        for (int i = 0, j = 0; i < size; ++i) {
            // Alpha is dropped and each pixel becomes three bytes, R then G then B, so 0x80FF8000
            // becomes FF 80 00.
            data[j++] = (byte)((inputData[i] >> 16) & 0x000000FF);
            data[j++] = (byte)((inputData[i] >> 8) & 0x000000FF);
            data[j++] = (byte)(inputData[i] & 0x000000FF);
        }
        
        PnmWriter pnm = null;
        try {
            pnm = new PnmWriter (pnmFile);
            pnm.writeString ("P6\n");
            // Writes an empty comment line, which the readers pass over with skipComments.
            pnm.writeString ("#\n");
            pnm.writeString (w + " " + h + "\n");
            pnm.writeString ("255\n");
            pnm.write (data);
        }
        finally {
            if (pnm != null) {
                try { pnm.close(); }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Writes a PGM image (grayscale) to the given file
     * @param img Buffered image, every pixel grey
     * @param pnmFile Destination file where image is saved
     * @throws IOException Typically, if file permissions do not allow writing
     * @throws NotGrayscaleEx If a pixel is not grey
     */
    static void writePgm (final BufferedImage img, final File pnmFile) throws IOException, NotGrayscaleEx {
        final int w = img.getWidth(), h = img.getHeight();
        int[] inputData = img.getRGB (0, 0, w, h, null, 0, w);
        final byte data[] = new byte[inputData.length];
        
        for (int i = 0, j = 0, size = inputData.length; i < size; ++i) {
            if (!Cols.isGray (inputData[i]))
                throw new NotGrayscaleEx (pnmFile + ": not a greyscale image");
            data[j++] = (byte)((inputData[i]) & 0x000000FF);
        }
        
        PnmWriter pnm = null;
        try {
            pnm = new PnmWriter (pnmFile);
            pnm.writeString ("P5\n");
            pnm.writeString ("#\n");
            pnm.writeString (w + " " + h + "\n");
            pnm.writeString ("255\n");
            pnm.write (data);
        }
        finally {
            if (pnm != null) {
                try { pnm.close(); }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Reads a PPM image (RGB image space) from a file at the given location
     * @return Image
     * @throws IOException If the header is not a PPM header or reading fails
     */
    static Image readPpm (final File pnmfile) throws IOException {

        PnmReader pnm = null;
        int[] imagePixels = null;
        byte r[] = null, g[] = null, b[] = null;
        int w = 0, h = 0, datasize = 0;

        try {
            pnm = new PnmReader (pnmfile);
            if (!pnm.matches ("P6\n")) 
                throw new IOException ((pnmfile.getAbsolutePath()) + ": unexpected number in header for PPM");
            pnm.skipComments ('#');
            w = pnm.readInt();
            h = pnm.readInt();
            datasize = pixelCount (w, h, pnmfile);
            // Ends the size line. The following skipComments reads into the maxval line and
            // skipLine discards it, so pixel data begins right after it. Maxval is never parsed,
            // and samples are taken as one byte each.
            pnm.skipLine();
            pnm.skipComments ('#');
            pnm.skipLine();
            // Three bytes per pixel; pixelCount already ensured datasize * 3 fits an int.
            final byte data[] = pnm.readBytes(datasize*3);
            r = extractChannel (0, data, datasize);
            g = extractChannel (1, data, datasize);
            b = extractChannel (2, data, datasize);
        }
        finally {
            if (pnm != null) {
                try { pnm.close(); }
                catch (Exception e) {}
            }
        }

        imagePixels = new int[datasize];

        for (int i = 0; i < imagePixels.length; ++i) {
            // Opaque alpha is added. The RGB part is below 2^24, so the sum cannot carry into
            // alpha.
            imagePixels[i] = 0xff000000 + (((unsignedByte (r[i])) << 16) | ((unsignedByte (g[i])) << 8) | (unsignedByte (b[i])));
        }

        // Scan width w, matching row-major pixels with no padding.
        final MemoryImageSource mis = new MemoryImageSource (w, h, imagePixels, 0, w);
        return Toolkit.getDefaultToolkit().createImage (mis);
    }

    /**
     * Reads a PGM image (grayscale) from a file at the given location.
     * @return Image
     * @throws IOException If the header is not a PGM header or reading fails
     */
    static Image readPgm (final File pnmfile) throws IOException {
        // PNM images can have a comment after the magic word.
        PnmReader pnm = null;
        int[] imagePixels = null;
        byte gray[] = null;
        int w = 0, h = 0, datasize = 0;

        try {
            pnm = new PnmReader (pnmfile);
            if (!pnm.matches ("P5\n"))
                throw new IOException ((pnmfile)+" : unexpected number in header for PGM");
            pnm.skipComments ('#');
            w = pnm.readInt();
            h = pnm.readInt();
            datasize = pixelCount (w, h, pnmfile);
            pnm.skipLine();
            pnm.skipComments ('#');
            pnm.skipLine();
            gray = pnm.readBytes (datasize * 3);
        }
        finally {
            if (pnm != null) {
                try { pnm.close(); }
                catch (Exception e) {}
            }
        }

        imagePixels = new int[datasize];

        for (int i = 0; i < imagePixels.length; ++i) {
            // 65793 is 0x010101, which copies the gray level into R, G and B, so 0x40 becomes
            // 0x404040.
            imagePixels[i] = 0xff000000 + (unsignedByte (gray[i]) * 65793);
        }

        MemoryImageSource mis = new MemoryImageSource (w, h, imagePixels, 0, w);
        return Toolkit.getDefaultToolkit().createImage (mis);
    }
}
