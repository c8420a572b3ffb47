/*
 * Converts an Android Bitmap into one luminance byte per pixel, once, in the constructor. getRow
 * and getMatrix then serve zxing's binarizers from that array when a still image is decoded.
 */
package com.mx.elvovel.zxing.decoding;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance of a picked image, for decoding a QR code from a picture rather than the camera.
 */
public final class RGBLuminanceSource extends LuminanceSource {

	private final byte[] luminances;

	public RGBLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Holds width×height ints at once, so memory grows with the picture's pixel count.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		luminances = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xff;
			int g = (p >> 8) & 0xff;
			int b = p & 0xff;
			// Green counts double, as the eye sees it brightest.
			luminances[i] = (byte) ((r + 2 * g + b) >> 2);
		}
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		int width = getWidth();
		// Reuses the caller's buffer when it is long enough, and otherwise allocates a new one.
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		// Row y starts at y×width in the flat array. A y outside the image makes arraycopy throw.
		System.arraycopy(luminances, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		// Returns the internal array itself, so callers must not modify it.
		return luminances;
	}
}
