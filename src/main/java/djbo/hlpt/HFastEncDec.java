/*
 * Raw image serialisation. writeImage grabs every pixel as default ARGB and writes the width, the
 * height, then four big-endian bytes per pixel in blocks of eight rows (width*32 bytes). readImage
 * reads the same layout back into a new ARGB image. The file methods wrap these in 2048-byte
 * buffered streams and close them in finally, ignoring any close error.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class contains functions for serialising/deserialising images using
 * an RAW format (i.e. without encoding algorithm); it extracts the pixel
 * data into a DataOutputStream or DataInputStream and writes/reads it using bulk
 * writes/reads.
 */
final class HFastEncDec {
	private HFastEncDec() {}

	// I/O methods ..................................................................................

	static void write(BufferedImage img, File dst) throws IOException {

		DataOutputStream dataOut = null;
	
		try {
			dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dst), 2048));
	
			writeImage(img, dataOut);
			// Flushing before close lets a flush failure surface as an IOException instead of
			// being lost in the ignored close.
			dataOut.flush();
		}
		finally { if (dataOut != null) { try { dataOut.close(); } catch (Exception ignored) {} } }
	}
	
	static void writeImage(BufferedImage img, DataOutputStream dataOut) throws IOException {
		int width = img.getWidth(), height = img.getHeight();
		int[] pixels = new int[width*height];
	
		PixelGrabber grabber = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
		try { grabber.grabPixels(); }
		catch (InterruptedException e) {}
	
		dataOut.writeInt(width);
		dataOut.writeInt(height);
	
		// For example, a 100x50 image is 20000 bytes written in 3200-byte blocks, with a last
		// block of 800 bytes.
		int bytes = width*height*4;
		int writeBlockSize = width*32;
		byte[] buffer = new byte[writeBlockSize];
	
		for (int i = 0, p, j; i < bytes; i += writeBlockSize) {
			// Only the final block is shortened; both values are multiples of 4, so no pixel is
			// ever split across blocks.
			if (i + writeBlockSize > bytes) writeBlockSize = bytes - i;
	
			// There are four bytes per pixel, so byte offset i starts at pixel i/4.
			p = i / 4;
			for (j = 0; j < writeBlockSize; j += 4) {
				buffer[j] = (byte)(pixels[p] >> 24);
				buffer[j+1] = (byte)(pixels[p] >> 16);
				buffer[j+2] = (byte)(pixels[p] >> 8);
				buffer[j+3] = (byte)pixels[p++];
			}
	
			dataOut.write(buffer, 0, writeBlockSize);
		}
	}
	
	static BufferedImage read(File src) throws IOException {
		DataInputStream dataIn = null;
		BufferedImage image = null;
	
		try {
			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(src), 2048));
	
			image = readImage(dataIn);
		}
		finally { if (dataIn != null) { try { dataIn.close(); } catch (Exception ignored) {} } }
	
		return image;
	}
	
	static BufferedImage readImage(DataInputStream dataIn) throws IOException {
		int width = dataIn.readInt(), height = dataIn.readInt();
		
		// Rejects dimensions whose byte total or block size would overflow int, before anything is
		// allocated.
		if (width < 1 || height < 1
				|| (long) width * height * 4 > Integer.MAX_VALUE
				|| (long) width * 32 > Integer.MAX_VALUE)
			throw new IOException("Invalid image dimensions: " + width + "x" + height);
		
		int[] pixels = new int[width*height];
	
		int bytes = width*height*4, readBlockSize = width*32;
		byte[] buffer = new byte[readBlockSize];
	
		for (int i = 0, p, j; i < bytes; i += readBlockSize) {
			if (i + readBlockSize > bytes) readBlockSize = bytes - i;
	
			// Exactly one block is read every time; the last block may be shorter than the
			// buffer.
			dataIn.readFully(buffer, 0, readBlockSize);
	
			p = i / 4;
			for (j = 0; j < readBlockSize; j += 4) {
				pixels[p] = (buffer[j]&0xFF)<<24 | (buffer[j+1]&0xFF)<<16
						| (buffer[j+2]&0xFF)<<8 | buffer[j+3]&0xFF;
				p++;
			}
		}
	
		// setRGB takes default ARGB ints, the same form PixelGrabber produced when the file was
		// written.
		BufferedImage img = ImUtils.createArgb(width, height);
		img.setRGB(0, 0, width, height, pixels, 0, width);
		
		return img;
	}
}
