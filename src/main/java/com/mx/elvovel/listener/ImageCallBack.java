/*
 * Lets an image loader report a finished load to either a plain ImageView or a RoundImageView,
 * passing back the target view and the name it was asked to load.
 */
package com.mx.elvovel.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mx.elvovel.widget.RoundImageView;

/**
 * bitmap is null when the download failed; the callback then loads the file by name.
 */
public interface ImageCallBack {

	void imageLoad(ImageView imageView, String name, Bitmap bitmap);

	void imageLoad(RoundImageView imageView, String name, Bitmap bitmap);
}
