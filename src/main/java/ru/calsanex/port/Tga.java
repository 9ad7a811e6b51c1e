/*
 * Turns image bytes into an ARGB bitmap. PNG data goes to the platform decoder; anything else is
 * read as a TGA with an 18-byte header, raw or run-length encoded, at 8, 24 or 32 bits per pixel.
 * TGA pixels are unpacked into an int array, rows are turned over when needed, and the array
 * becomes the bitmap. Short, unsupported or truncated input yields null.
 */
package ru.calsanex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decoder for true-colour and greyscale TGA images, raw or RLE, with PNG passthrough. */
public class Tga {
	public static Bitmap decode(byte[] d) { return decode(d, false); }

	private static void makeOpaque(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xff000000;
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/** Decodes the image; with opaque set, every pixel's alpha is forced to full. */
	public static Bitmap decode(byte[] d, boolean opaque) {
		// 18 bytes is the fixed TGA header, so shorter input cannot hold one.
		if (d == null || d.length < 18) return null;
		// PNG passthrough
		if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length);
			// The copy is mutable ARGB_8888, which setPixels in makeOpaque requires.
			if (b != null && opaque) { Bitmap o = b.copy(Bitmap.Config.ARGB_8888, true); b.recycle(); makeOpaque(o); return o; }
			return b;
		}
		int idLen = d[0] & 0xff, type = d[2] & 0xff;
		// Little-endian: header bytes 0x40, 0x01 give a width of 320.
		int w = (d[12] & 0xff) | ((d[13] & 0xff) << 8);
		int h = (d[14] & 0xff) | ((d[15] & 0xff) << 8);
		int bpp = d[16] & 0xff;
		if (w <= 0 || h <= 0 || (bpp != 32 && bpp != 24 && bpp != 8)) return null;
		if (type != 2 && type != 10 && type != 3 && type != 11) return null; // true-colour/greyscale, raw/RLE
		boolean rle = type == 10 || type == 11;
		int bytes = bpp / 8;
		// Pixel data follows the header and the image ID field of idLen bytes.
		int p = 18 + idLen, count = w * h;
		int[] px = new int[count];
		try {
			if (rle) for (int i = 0; i < count;) {
				// A head of 0x83 has the high bit set, so one pixel repeats 3+1 = 4 times; without
				// it, 4 literal pixels follow.
				int head = d[p++] & 0xff, run = (head & 0x7f) + 1;
				if ((head & 0x80) != 0) {
					int c = opaque ? opaquePixel(d, p, bytes) : pixel(d, p, bytes); p += bytes;
					for (int k = 0; k < run && i < count; k++) px[i++] = c;
				} else {
					for (int k = 0; k < run && i < count; k++, i++) {
						px[i] = opaque ? opaquePixel(d, p, bytes) : pixel(d, p, bytes); p += bytes;
					}
				}
			} else for (int i = 0; i < count; i++, p += bytes)
				px[i] = opaque ? opaquePixel(d, p, bytes) : pixel(d, p, bytes);
		} catch (ArrayIndexOutOfBoundsException e) { return null; } // truncated data
		// Bit 5 of the descriptor clear is the format's default bottom-left origin: the rows came
		// bottom first and are turned over.
		if ((d[17] & 0x20) == 0) for (int y = 0, row[] = new int[w]; y < h / 2; y++) {
			System.arraycopy(px, y * w, row, 0, w);
			// Swaps row y with its mirror row h-1-y through the row buffer.
			System.arraycopy(px, (h - 1 - y) * w, px, y * w, w);
			System.arraycopy(row, 0, px, (h - 1 - y) * w, w);
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int pixel(byte[] d, int p, int bytes) {
		if (bytes == 1) { int v = d[p] & 0xff; return 0xff000000 | v << 16 | v << 8 | v; }
		// TGA stores each pixel as blue, green, red, then alpha.
		int b = d[p] & 0xff, g = d[p + 1] & 0xff, r = d[p + 2] & 0xff;
		int a = bytes == 4 ? d[p + 3] & 0xff : 0xff;
		return a << 24 | r << 16 | g << 8 | b;
	}

	private static int opaquePixel(byte[] d, int p, int bytes) {
		return pixel(d, p, bytes) | 0xff000000;
	}
}
