/*
 * Converts between PCX files and BufferedImage objects. Reading parses the 128-byte header through
 * PcxHeader and checks depth, dimensions and line length against the file size. It then decodes
 * run-length encoded scanlines plane by plane into a [x][y][plane] sample array, which is packed
 * into an opaque ARGB image. Writing fills a header from the image with setFromImage, then emits
 * each row one plane at a time as run-length encoded bytes, either as one 1-bit plane or as three
 * 8-bit planes.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Reads and writes PCX images.
final class PRW {
    
    /**
     * Holds the header fields in file order; read and write walk them identically: 4 single bytes,
     * six 16-bit values, 48 palette bytes, a reserved byte, the plane count, two 16-bit values and
     * 58 filler bytes, 128 bytes in all.
     */
    private static final class PcxHeader {
        
        int manufacturer = 0;
        int version = 0;
        int encoding = 0;
        int bitsPerPixel = 0;
        int xMin = 0;
        int yMin = 0;
        int xMax = 0;
        int yMax = 0;
        int hDpi = 0;
        int vDpi = 0;
        
        /**
         * Sixteen RGB triples; write copies it out unchanged, so a header built by setFromImage
         * writes 48 zero bytes here.
         */
        byte [] palette = new byte[3*16]; 
        
        int planes = 0;
        int bytesPerLine = 0;
        int paletteInfo = 0;
        
        byte [] filler = new byte[58];
        
        /**
         * Leaves the stream at the first byte of encoded image data; all 16-bit fields come back
         * unsigned, 0 to 65535.
         */
        private void read(DataInputStream input) throws IOException {
            manufacturer = input.readUnsignedByte();
            version = input.readUnsignedByte();
            encoding = input.readUnsignedByte();
            bitsPerPixel = input.readUnsignedByte();
            xMin = readLittleShort(input);
            yMin = readLittleShort(input);
            xMax = readLittleShort(input);
            yMax = readLittleShort(input);
            hDpi = readLittleShort(input);
            vDpi = readLittleShort(input);
            
            // The palette is read but not used.
            input.read(palette);
            
            // Skip first reserved byte.
            input.readUnsignedByte();
            
            planes = input.readUnsignedByte();
            bytesPerLine = readLittleShort(input);
            paletteInfo = readLittleShort(input);
            
            input.read(filler);
        }
        
        private void write(DataOutputStream output) throws IOException {
            output.writeByte(manufacturer);
            output.writeByte(version);
            output.writeByte(encoding);
            output.writeByte(bitsPerPixel);
            
            writeLittleShort(output, xMin);
            writeLittleShort(output, yMin);
            writeLittleShort(output, xMax);
            writeLittleShort(output, yMax);
            writeLittleShort(output, hDpi);
            writeLittleShort(output, vDpi);
            
            output.write(palette);
            
            // Reserved byte (filler).
            output.writeByte(0);
            
            output.writeByte(planes);
            writeLittleShort(output, bytesPerLine);
            writeLittleShort(output, paletteInfo);
            
            output.write(filler);
        }
        
        /**
         * Sets manufacturer 10, version 5 and encoding 1 for the run-length data that write
         * produces. When Cols.classifyImage returns 0 the image is stored as one 1-bit plane,
         * otherwise as three 8-bit planes. Coordinates start at 0, so a 640x480 image gives xMax
         * 639 and yMax 479.
         */
        private void setFromImage(BufferedImage image) {
            int imageType = Cols.classifyImage(image);
            manufacturer = 10;
            version = 5;
            encoding = 1;
            bitsPerPixel = 8;
            if (imageType == 0) bitsPerPixel = 1;
            xMin = 0;
            yMin = 0;
            xMax = image.getWidth()  - 1;
            yMax = image.getHeight() - 1;
            
            // Image DPI is always written as 300.
            hDpi = 300;
            vDpi = 300;
            
            planes = 3;
            if (imageType == 0) planes = 1;
            
            // Bytes for one plane of one row: a 1-bit image 100 pixels wide needs ceil(12.5) = 13,
            // which the next step pads to 14; at 8 bits it is one byte per pixel.
            bytesPerLine = (int)Math.ceil(image.getWidth() * (bitsPerPixel / 8.0));
            // Bytes per line should be an even number.
            if (bytesPerLine%2 == 1) ++bytesPerLine;
            
            paletteInfo = 1;
        }
    }
    
    // Reads a 16-bit little-endian value.
    private static int readLittleShort(DataInputStream input) 
            throws IOException {
        int result = 0;
        int loByte = 0;
        int hiByte = 0;
        loByte = input.readUnsignedByte();
        hiByte = input.readUnsignedByte();
        
        // The first byte read is the low half, so bytes 0x80 then 0x02 give 0x0280 = 640.
        result = (hiByte<<8) + (loByte);
        
        return result;
    }
    
    // Writes a 16-bit little-endian value.
    private static void writeLittleShort(DataOutputStream output, int value) 
            throws IOException {
        // Only the low 16 bits are stored; 639 is written as 0x7F then 0x02.
        int lowByte = value&0xFF;
        output.writeByte(lowByte);
        int hiByte = (value>>8) & 0xFF;
        output.writeByte(hiByte);
    }
    
    /**
     * Returns an opaque ARGB image or throws IOException for an unreadable or empty file, an
     * unsupported depth, bad dimensions, too few bytes per line, too little data for the stated
     * size, or fewer decoded samples than pixels.
     */
    final BufferedImage read(File file) throws IOException {
        if (!file.exists() || !file.canRead()) {
            throw new IOException("Unable to open the PCX file " + 
                    file.getAbsolutePath());
        }
        long size = file.length();
        if (size == 0) {
            throw new IOException("The file " + file.getAbsolutePath() + 
                    " contains no data");
        }
        DataInputStream input = null;
        int x = 0;
        int y = 0;
        int layer = 0;
        int count = 0;
        int color = 0;
        int repeats = 0;
        int width;
        int height;
        int layers;
        short [][][] pixels = null;
        try {
            input = new DataInputStream(new BufferedInputStream(
                new FileInputStream(file), 8192));
            PcxHeader header = new PcxHeader();
            header.read(input);
            // The header ranges are inclusive: xMin 0 and xMax 639 give a width of 640.
            width  = header.xMax - header.xMin + 1;
            height = header.yMax - header.yMin + 1;
            
            int bitsPerPixel = header.bitsPerPixel;
            switch (bitsPerPixel) {
                case 1:
                case 2:
                case 4:
                case 8:
                    break;
                default:
                    throw new IOException("PCX image header has " + 
                        bitsPerPixel + " bits per pixels. Only 1, 2, 4 and 8 " + 
                        "bits per pixel are supported");
            }
            // Pixels packed into each byte: 8 at 1 bit, 4 at 2 bits, 2 at 4 bits, 1 at 8 bits.
            int horizontalPixelsPerByte = 8/bitsPerPixel;
            layers = 1;
            if (header.planes > 1) layers = header.planes;
            if (width <= 0 || height <= 0) {
                throw new IOException("PCX image header has invalid " +
                    "dimensions " + width + "x" + height);
            }
            // One plane line must hold a whole row: at 1 bit per pixel a width of 100 needs at
            // least 13 bytes. The long cast keeps the product from overflowing.
            if ((long)header.bytesPerLine * horizontalPixelsPerByte < width) {
                throw new IOException("PCX image header has " +
                    header.bytesPerLine + " bytes per line, which is too " +
                    "few for a width of " + width + " pixels");
            }
            // Each encoded byte pair describes at most 63 bytes of a line.
            long minDataBytes = (long)height * layers *
                ((header.bytesPerLine + 62) / 63);
            // The header's 128 bytes are excluded. Example: 640 bytes per line needs ceil(640/63)
            // = 11 bytes per plane line, so 480 rows of 3 planes need at least 15840 data bytes.
            // The check runs before the sample array is allocated, so a short file claiming large
            // dimensions fails early.
            if (minDataBytes > size - 128) {
                throw new IOException("The file " + file.getAbsolutePath() +
                    " is too short for its image dimensions");
            }
            pixels = new short[width][height][layers];
            // Each row is stored as all of plane 0, then plane 1, and so on, before the next row
            // starts.
            for (y = 0; y < height; ++y) {
                for (layer = 0; layer < layers; ++layer) {
                    x = 0;
                    // x counts encoded bytes within the plane line, not pixels; padding bytes
                    // beyond the width are decoded but not stored.
                    while (x < header.bytesPerLine) {
                        short value = (short)input.readUnsignedByte();
                        // A byte with both top bits set is a run header whose low six bits repeat
                        // the following byte, so 0xC5 then 0x20 gives five bytes of 0x20; a header
                        // of exactly 192 gives zero repeats and stores nothing.
                        if (value >= 192) {
                            repeats = value - 192;
                            color = input.readUnsignedByte();
                        }
                        else {
                            repeats = 1;
                            color = value;
                        }
                        for (int n = 0; n < repeats; ++n) {
                            int sample = 0;
                            int mask = 0;
                            int offset = 0;
                            int xStart = x * horizontalPixelsPerByte;
                            if (xStart < width) {
                                switch (bitsPerPixel) {
                                    case 1:
                                        mask = 0x80;
                                        offset = 0;
                                        int shift = 7;
                                        // Bit 7 is the leftmost pixel and each bit scales to 0 or
                                        // 255; the loop stops at the right edge so padding bits in
                                        // the last byte are ignored.
                                        do {
                                            sample = (color & mask) >> shift;
                                            mask >>= 1;
                                            shift--;
                                            int px = xStart + offset;
                                            if (px < width) {
                                                pixels[px][y][layer] = (short)(255 * sample);
                                                ++count;
                                            }
                                            else {
                                                break;
                                            }
                                            ++offset;
                                        }
                                        while (mask >= 1);
                                        break;
                                    case 2:
                                        mask = 0xC0;
                                        offset = 0;
                                        shift = 6;
                                        // Two-bit samples 0 to 3 scale by 85 to 0, 85, 170 and
                                        // 255.
                                        do {
                                            sample = (color & mask) >> shift;
                                            mask >>= 2;
                                            shift -= 2;
                                            int px = xStart + offset;
                                            if (px < width) {
                                                pixels[px][y][layer] = (short)(85 * sample);
                                                ++count;
                                            }
                                            else {
                                                break;
                                            }
                                            ++offset;
                                        }
                                        while (mask >= 1);
                                        break;
                                    case 4:
                                        mask = 0xF0;
                                        offset = 0;
                                        shift = 4;
                                        // Each nibble scales by 17: byte 0xA3 gives 170 for the
                                        // left pixel and 51 for the right.
                                        do {
                                            sample = (color & mask) >> shift;
                                            mask >>= 4;
                                            shift -= 4;
                                            int px = xStart + offset;
                                            if (px < width) {
                                                pixels[px][y][layer] = (short)(17 * sample);
                                                ++count;
                                            }
                                            else {
                                                break;
                                            }
                                            ++offset;
                                        }
                                        while (mask >= 1);
                                        break;
                                    case 8:
                                        // One byte is one pixel, so x is the pixel column; the
                                        // byte is kept as is with no palette lookup.
                                        pixels[x][y][layer] = (short)color;
                                        ++count;
                                        break;
                                    default:
                                        // Already checked above that we can't
                                        // get here.
                                }
                            }
                            ++x;
                        }
                    }
                }
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {}
            }
        }
        // count adds one per stored sample across all planes, so a 100x100 image must yield at
        // least 10000 samples in total.
        if (count < (width * height)) {
            throw new IOException("Read " + count + 
                    " pixels from file but expected "
                        + (width * height));
        }
        BufferedImage finalImage = ImUtils.createArgb(width, height);
        // The first three planes become red, green and blue; further planes are ignored and alpha
        // is always opaque.
        if (layers >= 3) {
            int rgb = 0;
            for (x = 0; x < width; ++x) {
                for (y = 0; y < height; ++y) {
                    rgb = 0xFF000000 | (pixels[x][y][0] << 16) |
                        (pixels[x][y][1] << 8) | pixels[x][y][2];
                    finalImage.setRGB(x, y, rgb);
                }
            }
        }
        else if (layers < 3) {
            int rgb = 0;
            for (x = 0; x < width; ++x) {
                for (y = 0; y < height; ++y) {
                    // With one or two planes the first plane's value fills all three channels as a
                    // grey level.
                    rgb = pixels[x][y][0];
                    rgb = 0xFF000000 | (rgb << 16) | (rgb << 8) | rgb;
                    finalImage.setRGB(x, y, rgb);
                }
            }
        }
        return finalImage;
    }
    
    /**
     * Alpha is dropped: the output holds either one 1-bit plane or red, green and blue 8-bit
     * planes, depending on setFromImage.
     */
    final void write(BufferedImage image, File file) throws IOException {
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(file), 8192));
            PcxHeader header = new PcxHeader();
            header.setFromImage(image);
            int width  = header.xMax - header.xMin + 1;
            int height = header.yMax - header.yMin + 1;
            int bitsPerPixel = header.bitsPerPixel;
            int xUnits = 8/bitsPerPixel;
            int bytesPerLine = header.bytesPerLine;
            int planes = header.planes;
            int shift = 0;
            header.write(output);
            for (int y = 0; y < height; ++y) {
                short [] lineBytes = new short[bytesPerLine];
                // The shift restarts at 16 each row and drops by 8 after each plane, so planes 0,
                // 1 and 2 take red, green and blue.
                shift = 16;
                for (int layer = 0; layer < planes; ++layer) {
                    for (int x = 0; x < bytesPerLine; ++x) {
                        short value = 0;
                        int xStart = x * xUnits;
                        if (xStart < width) {
                            switch (bitsPerPixel) {
                                case 1:
                                    int offset = 0;
                                    int bit = 0x80;
                                    // Packs up to eight pixels from bit 7 down; a pixel sets its
                                    // bit when its blue channel is non-zero, and bits past the
                                    // width stay 0.
                                    do {
                                        int px = xStart + offset;
                                        if (px < width) {
                                            int rgb = image.getRGB(px, y);
                                            if ((rgb&0xFF) > 0) {
                                                value |= bit;
                                            }
                                            bit >>= 1;
                                            ++offset;
                                        }
                                        else {
                                            break;
                                        }
                                    }
                                    while (bit >= 1);
                                    break;
                                case 8:
                                    // The current plane's channel: 0xFF336699 gives 0x33, 0x66 and
                                    // 0x99 for planes 0, 1 and 2.
                                    int rgb = image.getRGB(xStart, y);
                                    value = (short)((rgb >> shift) & 0xFF);
                                    break;
                                default:
                                    // Only 1 and 8 bits per pixel are
                                    // written.
                            }
                            lineBytes[x] = value;
                        }
                        else {
                            lineBytes[x] = 0;
                        }
                    }
                    // Run-length encode the line.
                    for (int x = 0; x < bytesPerLine;) {
                        int xStart = x;
                        short value = lineBytes[x++];
                        int repeats = 1;
                        // Runs stop at 63 because the count must fit in the run header's six low
                        // bits, and they never cross into the next plane line.
                        while ((repeats < 63) && (x < bytesPerLine)) {
                            if (lineBytes[x++] == value) {
                                ++repeats;
                            }
                            else {
                                break;
                            }
                        }
                        // Runs of one or two bytes are written literally unless the byte has both
                        // top bits set, which a reader would take as a run header. Those bytes and
                        // all longer runs become 0xC0|count then the byte, so a lone 0xC8 is
                        // written as 0xC1 0xC8 and seven zeros as 0xC7 0x00.
                        if ((repeats < 3) && (value & 0xC0) != 0xC0) {
                            output.writeByte(value);
                            if (repeats > 1) {
                                output.writeByte(value);
                            }
                        }
                        else {
                            output.writeByte((short)(0xC0 | repeats));
                            output.writeByte(value);
                        }
                        // The scan reads one byte past a run that ends on a mismatch, so x
                        // restarts just after the run.
                        x = xStart + repeats;
                    }
                    shift -= 8;
                }
            }
            // Closing here lets a failure while flushing the buffered bytes reach the caller;
            // errors from the close in the finally block are ignored.
            output.close();
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                }
                catch (Exception e) {}
            }
        }
    }
}
