/*
 * Encodes text with zxing's QRCodeWriter into a BitMatrix, then copies it pixel by pixel into an
 * ARGB bitmap shown by an ImageView.
 */
package com.mx.elvovel.zxing.decoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mx.elvovel.util.LogUtil;

import java.util.Hashtable;

/**
 * Draws a QR code for a text into an ImageView.
 */
public class CreateCodeImage {

	/**
	 * Encodes content (UTF-8) as a square black-on-white QR bitmap the width of target (400 px
	 * before layout) and sets it on target. Encoding errors leave target unchanged.
	 */
	public static void createQRImage(String content, ImageView target) {
		// Before layout the view's width is 0, so the 400 px size is used instead.
		int size = target.getWidth() > 0 ? target.getWidth() : 400;
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Keeps the quiet zone around the code to one module.
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			// Pixels are stored row by row: for size 400, module (x=3, y=2) lands at index 2×400+3
			// = 803.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bmp = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
			target.setImageBitmap(bmp);
		} catch (Exception e) {
			LogUtil.e("createQRImage() e:" + e.toString());
		}
	}
}
