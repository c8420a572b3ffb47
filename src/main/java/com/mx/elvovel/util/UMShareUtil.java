/*
 * Saves the bitmap into the MediaStore, then shares the returned content URI through a system
 * chooser; nothing here deletes the saved copy afterwards.
 */
package com.mx.elvovel.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Picture sharing. Stands in for the third-party share panel: the picture is saved to the media
 * store and handed to Android's own ACTION_SEND chooser, where WeChat, QQ or any other app that
 * takes images can be picked.
 */
public class UMShareUtil {

	/**
	 * Shares image with title as subject and chooser title, and text as message text. Nothing is
	 * shown if the picture cannot be saved.
	 */
	public static void addWXQQPlatform(Activity act, Bitmap image, String title, String text) {
		String uri = MediaStore.Images.Media.insertImage(act.getContentResolver(), image, title, text);
		if (uri == null) {
			LogUtil.e("addWXQQPlatform() image not saved");
			return;
		}
		Intent in = new Intent(Intent.ACTION_SEND);
		in.setType("image/jpeg");
		in.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		in.putExtra(Intent.EXTRA_SUBJECT, title);
		in.putExtra(Intent.EXTRA_TEXT, text);
		// The read grant lets the chosen app open the content URI.
		in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		act.startActivity(Intent.createChooser(in, title));
	}
}
