/*
 * Pops up a full-width menu at the bottom of the screen and, on a tap, starts the camera or the
 * gallery picker through the owning Activity. Every tap first dismisses the popup, so text3, which
 * has no branch of its own, simply closes it. The camera path needs the CAMERA permission; when it
 * is missing it only requests it, reusing 1001 as the permission request code, and the user must
 * tap again. On API 24 and above the output file is shared through a FileProvider content URI;
 * below that a plain file URI is passed.
 */
package com.mx.elvovel.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mx.elvovel.R;
import com.mx.elvovel.util.FileUtils;

import java.io.File;

/**
 * Bottom menu for the avatar: take a photo, pick one from the gallery, or cancel. The activity
 * starts the chosen intent, so the result reaches its onActivityResult: 1001 for the camera
 * (the photo is written to getSDCardPath()/dm_head.jpg) and 1002 for the gallery (data.getData()).
 */
public class PhotoPopupMenu extends PopupWindow implements View.OnClickListener {

    // The request codes ORightFragment reads.
    private static final int CAMERA_WITH_DATA = 1001;
    /**
     * The gallery result arrives with this code, and the picked image is in data.getData().
     */
    private static final int PHOTO_PICKED_WITH_DATA = 1002;

    /**
     * Used to check and request permissions and to start the intents, so results come back to this
     * Activity and not to the popup.
     */
    private Activity act;

    public PhotoPopupMenu(Activity act) {
        super(act);
        this.act = act;
        View view = LayoutInflater.from(act).inflate(R.layout.photo_popup_menu_layout, null);
        view.findViewById(R.id.text1).setOnClickListener(this);
        view.findViewById(R.id.text2).setOnClickListener(this);
        // text1 takes a photo and text2 opens the gallery; text3 has no branch in onClick and only
        // dismisses the menu.
        view.findViewById(R.id.text3).setOnClickListener(this);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the back key and outside touches dismiss the popup instead of reaching the
        // screen behind it.
        setFocusable(true);
        setOutsideTouchable(true);
        // A PopupWindow needs a background drawable for outside touches to dismiss it on older
        // platforms.
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the branches, so every option closes the menu, including when the
        // permission request returns early.
        dismiss();
        if (v.getId() == R.id.text1) {
            // Asks for the camera permission first; the user taps again once it is granted.
            if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The permission result reaches the Activity's onRequestPermissionsResult with
                // code 1001; no photo is taken on this tap.
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA}, CAMERA_WITH_DATA);
                return;
            }
            File file = new File(FileUtils.getSDCardPath() + "/dm_head.jpg");
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write the photo through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            act.startActivityForResult(intent, CAMERA_WITH_DATA);
        } else if (v.getId() == R.id.text2) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            // Picks from images on external storage; the chosen item's URI comes back as the
            // result's data.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            act.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        }
    }
}
