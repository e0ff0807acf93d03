/*
 * Shows a full-screen popup over the attached activity with camera, album and cancel choices, and
 * turns the chosen source into a local image path. attach must run first, since togglePopup,
 * onClick and saveBitmap all use the activity and popup it sets; the shared instance keeps only
 * the latest activity and callback. Requests go out through PickerCallback.startActivityForResult,
 * so the results land in the host screen, which passes them back here. The request code then
 * decides how each result is read.
 */
package com.duowan.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.duowan.bbs.activity.SelectPicActivity;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.dwegame.R;
import com.duowan.login.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 选择头像: a bottom popup offering the camera or the album. The camera's photo (its small
 * picture, enough for an avatar) is saved as a JPEG in the cache dir; the album is the picture
 * picker in single mode (cropped where a crop app exists). Either way the file path goes to
 * PickerCallback.onImagePicked. One screen at a time: attach replaces the last one, and that
 * screen hands its activity results to onActivityResult.
 */
public class AvatarPickerPopup implements View.OnClickListener {
    /**
     * These codes route onActivityResult; a host screen that forwards all its results here must
     * not use 2001 or 2002 for other requests.
     */
    private static final int REQUEST_CAMERA = 2001;
    private static final int REQUEST_ALBUM = 2002;

    private static AvatarPickerPopup instance;

    private Activity activity;
    private PickerCallback callback;
    private PopupWindow popup;

    public static AvatarPickerPopup getInstance() {
        if (instance == null) {
            instance = new AvatarPickerPopup();
        }
        return instance;
    }

    public void attach(Activity activity, PickerCallback callback) {
        this.activity = activity;
        this.callback = callback;
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_avatar_picker, null);
        // The root view fills the screen, so a tap outside the three choices also reaches onClick,
        // where it only dismisses the popup.
        view.setOnClickListener(this);
        view.findViewById(R.id.tv_avatar_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_avatar_album).setOnClickListener(this);
        view.findViewById(R.id.tv_avatar_cancel).setOnClickListener(this);
        // The last argument makes the popup focusable, so it takes touches and the back key while
        // it is shown.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0x33000000));
    }

    public void togglePopup() {
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissed before anything else, so the popup closes whether the user picks a source,
        // cancels or taps the backdrop.
        popup.dismiss();
        if (v.getId() == R.id.tv_avatar_camera) {
            // No output file is passed, so the camera returns its picture as the "data" extra that
            // onActivityResult reads.
            callback.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else if (v.getId() == R.id.tv_avatar_album) {
            // The picker reads the device's pictures, which needs the storage permission.
            PermissionHelper.getInstance(activity).requestPermissions(new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(boolean granted, boolean never) {
                    // Only a grant opens the picker; a refusal, including one marked never ask
                    // again, just shows a toast.
                    if (granted) {
                        callback.startActivityForResult(new Intent(activity, SelectPicActivity.class), REQUEST_ALBUM);
                    } else {
                        Toast.makeText(activity, R.string.avatar_no_permission, Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result ends here, and the callback is not called.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            Bitmap bitmap = data.getParcelableExtra("data");
            String path = bitmap != null ? saveBitmap(bitmap) : null;
            if (path != null) {
                callback.onImagePicked(path);
            }
        } else if (requestCode == REQUEST_ALBUM) {
            ArrayList<ImageItem> pics = (ArrayList<ImageItem>) data.getSerializableExtra("selected_pic");
            if (pics != null && pics.size() > 0) {
                // Only the first picture's path is handed on; a missing or empty list calls
                // nothing.
                callback.onImagePicked(pics.get(0).path);
            }
        }
    }

    private String saveBitmap(Bitmap bitmap) {
        // The timestamp gives each capture its own file in the cache dir, so an earlier picture is
        // not overwritten.
        File file = new File(activity.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface PickerCallback {
        void startActivityForResult(Intent intent, int requestCode);

        void onImagePicked(String filePath);
    }
}
