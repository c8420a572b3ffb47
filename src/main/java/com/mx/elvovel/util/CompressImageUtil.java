/*
 * Prepares photos: getSmallBitmap scales and rotates a bitmap in one matrix pass,
 * readPictureDegree turns a saved file's EXIF orientation tag into a degree count that can be
 * passed as getSmallBitmap's degree, and clearSdcardCache deletes the camera temporary file. No
 * state is kept beyond that fixed file name.
 */
package com.mx.elvovel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

/**
 * Shrinks and rotates pictures before upload or QR decoding.
 */
public class CompressImageUtil {

	// 拍照临时文件, as read by ORightFragment
	private static final String CAMERA_FILE = "/dm_head.jpg";

	/**
	 * Returns a new bitmap rotated by degree whose longer side is at most the screen width (and at
	 * least 480 px is kept). src is left as it is.
	 */
	public static Bitmap getSmallBitmap(Bitmap src, int degree, Context ctx) {
		int max = Math.max(ctx.getResources().getDisplayMetrics().widthPixels, 480);
		// Scale never exceeds 1, so small pictures are not enlarged; with a 1080 px screen and a
		// 4000x3000 photo, scale = 1080/4000 = 0.27, giving 1080x810 before rotation.
		float scale = Math.min(1f, (float) max / Math.max(src.getWidth(), src.getHeight()));
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(degree);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	/**
	 * 读取图片EXIF旋转角度: 0, 90, 180 or 270.
	 */
	public static int readPictureDegree(String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			LogUtil.e("readPictureDegree() e:" + e.toString());
			// A missing or unreadable file counts as unrotated.
			return 0;
		}
	}

	/**
	 * 删除拍照临时文件
	 */
	public static void clearSdcardCache() {
		new File(FileUtils.getSDCardPath() + CAMERA_FILE).delete();
	}
}
