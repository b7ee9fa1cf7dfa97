package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//Writes image data to a TIFF file.

final class TEn {
    private BufferedImage image; //Image data to be stored.
    private int width; //Image width in pixels.
    private int height; //Image height in pixels.
    private int photometric; //Photometric interpretation tag.
    private int samplesPerPixel; //Number of samples per pixel tag
    private int entryCount; //Number of 12 byte directory entries.
    private int ifdLength; //Length of the Image File Directory in bytes.
    private long stripOffset; //Offset of the pixel data.
    private int stripByteCount; //Length of the pixel data in bytes.

    TEn(BufferedImage image) {
        this.image = image;
    }

    //Write image to the specified file in TIFF format.
    final void write(File file) throws IOException {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new
                    FileOutputStream(file), 2048));
            writeTiff(out);
            out.close();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception ignored) {
                }
        }
    }

    //Write the image as an uncompressed RGB TIFF.
    private void writeTiff(DataOutputStream out) throws IOException {
        width = image.getWidth();
        height = image.getHeight();
        int[] pixels = new int[width * height];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            grabber.grabPixels();
        } catch (InterruptedException ignored) {
        }
        // Photometric 2 is RGB; with 3 samples each pixel takes 3 bytes and alpha is dropped.
        photometric = 2;
        samplesPerPixel = 3;
        entryCount = 9;
        stripByteCount = width * height * samplesPerPixel;
        // Layout: 8-byte header, directory at offset 8, three bit-depth shorts, then pixels. With
        // 9 entries the directory is 2 + 108 + 4 = 114 bytes, so the bit depths start at 122 and
        // the pixels at 128.
        ifdLength = 2 + entryCount * 12 + 4;
        stripOffset = 8 + ifdLength + 6;
        // The write order below must match the offsets computed above.
        writeHeader(out);
        writeDirectory(out, (int) stripOffset, 0);
        writeBitDepths(out);
        writeRgb(out, pixels);
        // The image is released, so a second write on this instance has no image to write.
        image = null;
    }

    //Write the red, green and blue pixel values to an OutputStream.
    private void writeRgb(OutputStream out, int[] pixels) throws IOException {
        int num = width * height * 3;
        // Chunks of 8 rows; n stays a multiple of 3, so i / 3 is the first pixel of the chunk. For
        // width 10, n is 240 bytes (80 pixels); the last chunk is cut to what remains.
        int n = width * 8 * 3;
        byte[] buffer = new byte[n];
        for (int i = 0; i < num;) {
            if (i + n > num) n = num - i;
            int k = i / 3;
            for (int j = 0; j < n; j += 3, k++) {
                buffer[j] = (byte) (pixels[k] >> 16); //red
                buffer[j + 1] = (byte) (pixels[k] >> 8); //green
                buffer[j + 2] = (byte) pixels[k]; //blue
            }
            out.write(buffer, 0, n);
            i += n;
        }
    }

    //Write 8-byte file header.
    private static void writeHeader(DataOutputStream out) throws IOException {
        byte[] header = new byte[8];
        // 'MM' declares big-endian, which matches DataOutputStream's byte order.
        header[0] = (byte) 'M'; //big-endian
        header[1] = (byte) 'M';
        header[2] = 0; //42
        header[3] = (byte) 42;
        header[4] = 0; //offset to directory = 8
        header[5] = 0;
        header[6] = 0;
        header[7] = (byte) 8;
        out.write(header);
    }

    //Write a 12-byte directory entry.
    private static void writeEntry(DataOutputStream out, int tag, int fieldType, int count, int value) throws IOException {
        out.writeShort(tag);
        out.writeShort(fieldType);
        out.writeInt(count);
        // A single SHORT fills only the first 2 bytes of the 4-byte value field, so it is shifted
        // into the high half.
        if (count == 1 && fieldType == 3) out.writeInt(value << 16);
        else out.writeInt(value);
    }

    //Write the Image File Directory.
    private void writeDirectory(DataOutputStream out, int stripOffset, int nextDirectoryOffset) throws IOException {
        // Three 2-byte bit depths do not fit in the 4-byte value field, so tag 258 points just
        // past the directory.
        int tagDataOffset = 8 + ifdLength;
        // Must equal the number of writeEntry calls below.
        out.writeShort(entryCount);
        writeEntry(out, 254, 4, 1, 0);
        writeEntry(out, 256, 3, 1, width);
        writeEntry(out, 257, 3, 1, height);
        writeEntry(out, 258, 3, 3, tagDataOffset);
        writeEntry(out, 262, 3, 1, photometric);
        writeEntry(out, 273, 4, 1, stripOffset);
        writeEntry(out, 277, 3, 1, samplesPerPixel);
        // Rows per strip equals height, so the whole image is one strip.
        writeEntry(out, 278, 3, 1, height);
        writeEntry(out, 279, 4, 1, stripByteCount);
        // This int is the next-directory offset; the caller passes 0, which ends the chain.
        out.writeInt(nextDirectoryOffset);
    }

    //Write the bits per sample values referenced by tag 258.
    private static void writeBitDepths(DataOutputStream out) throws IOException {
        out.writeShort(8);
        out.writeShort(8);
        out.writeShort(8);
    }
}
