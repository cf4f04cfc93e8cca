/*
 * Offers a bottom sheet with camera, gallery and cancel buttons, and turns the chosen image into a
 * base64 string handed to the registered callback. The hosting fragment launches every camera,
 * gallery and crop activity, so it must forward its results to onActivityResult, and
 * setWebFragment must be called before any button is tapped. The fields imagePath, imageUri and
 * cropFile carry state from each launch to its result. A camera shot is first checked for EXIF
 * rotation in correctImage; then, like a gallery pick, it goes to the crop activity when cropping
 * is enabled or else to Luban compression, and each path ends by calling the callback and closing
 * the dialog.
 */
package com.milevia.cityparking.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.milevia.cityparking.R;
import com.milevia.cityparking.configs.Utils;
import com.milevia.cityparking.fragment.BaseWebFragment;
import com.milevia.cityparking.utils.compress.Luban;
import com.milevia.cityparking.utils.compress.OnCompressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "CaptureDialog";
    private Button btn_capture;
    private Button btn_gallery;
    private Button btn_cancel;

    /**
     * Request codes passed to the fragment's startActivityForResult; onActivityResult switches on
     * them, so they must not clash with other codes routed to the same handler.
     */
    private final int REQUSET_CODE_CAPTURE = 1000;
    private final int REQUSET_CODE_GALLERY = 1001;
    private final int REQUSET_CODE_CROP = 1002;
    /**
     * Width and height in pixels asked of the crop activity, which also gets a 1:1 aspect ratio.
     */
    private final int IMAGE_SIZE = 200;
    /**
     * File the camera writes into; set in toCaptrue and read again in correctImage, so it must
     * survive until the capture result arrives.
     */
    private File imagePath;
    /**
     * Source image for crop and compression: the capture target after toCaptrue, or the picked
     * item once a gallery result arrives.
     */
    private Uri imageUri = null;
    private BaseWebFragment webFragment;
    private OnCaptrueCallback callback;
    /**
     * When true, each accepted image goes to the crop activity instead of straight to compression.
     */
    private boolean crop = false;

    public interface OnCaptrueCallback {
        void onResult(String base64);
    }

    public CaptureDialog(@NonNull Context context) {
        super(context, R.style.bottomDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_capture);
        // A transparent background, bottom gravity and full width make the layout show as a sheet
        // along the bottom edge; the changed attributes take effect only when written back with
        // setAttributes.
        Window win = getWindow();
        win.setBackgroundDrawableResource(android.R.color.transparent);
        win.setGravity(Gravity.BOTTOM);//显示在底部
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;//铺满屏幕
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(params);
        initView();
    }

    private void initView() {
        btn_capture = findViewById(R.id.btn_capture);
        btn_gallery = findViewById(R.id.btn_gallery);
        btn_cancel = findViewById(R.id.btn_cancel);

        btn_capture.setOnClickListener(this);
        btn_gallery.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_capture:
                toCaptrue();
                break;
            case R.id.btn_gallery:
                toGallery();
                break;
            case R.id.btn_cancel:
                cancel();
                break;
        }
    }

    private void toCaptrue() {
        imagePath = new File(Utils.getImagePath(getContext()), Utils.getCurrentTime() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", imagePath);
        } else {
            imageUri = Uri.fromFile(imagePath);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Launched through the fragment, so the result reaches the fragment rather than this
        // dialog.
        webFragment.startActivityForResult(intent, REQUSET_CODE_CAPTURE);
    }

    private void toGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        webFragment.startActivityForResult(intent, REQUSET_CODE_GALLERY);
    }

    public void setWebFragment(BaseWebFragment fragment) {
        this.webFragment = fragment;
    }

    public void setCropAble(boolean crop) {
        this.crop = crop;
    }

    /**
     * Must be called by the hosting fragment with its activity results. A result other than
     * RESULT_OK is ignored and leaves the dialog open. For a gallery pick, data supplies the
     * chosen URI, which replaces imageUri before crop or compression.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUSET_CODE_CAPTURE:
                    correctImage();
                    break;
                case REQUSET_CODE_GALLERY:
                    imageUri = data.getData();
                    if (crop) {
                        toCrop();
                    } else {
                        compressImage(null);
                    }
                    break;
                case REQUSET_CODE_CROP:
                    if (callback != null) {
                        // Decodes the file the crop activity wrote to cropFile; the file is
                        // deleted only when a callback received it.
                        callback.onResult(Utils.bitmapToBase64(BitmapFactory.decodeFile(cropFile.getPath())));
                        cropFile.delete();
                    }
                    // cancel ends in dismiss, which also hides the loading dialog.
                    cancel();
                    break;
            }
        }
    }

    /**
     * Compresses imageUri, or path when one is given, into the app image directory through Luban,
     * showing the loading dialog while it runs. The camera flow passes the captured file's path;
     * the gallery flow passes null.
     */
    private void compressImage(String path) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        Luban.with(webFragment.requireContext())
                .load(imageUri,path)
                .setTargetDir(Utils.getImagePath(getContext()).getPath())
                .filter(file -> {
                    // Returns false for an empty name and for any name ending in .gif, whatever
                    // its case.
                    if (TextUtils.isEmpty(file) || file.toLowerCase().endsWith(".gif")) {
                        return false;
                    }
                    return true;
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        loadingDialog.show();
                    }

                    @Override
                    public void onSuccess(File file) {
                        loadingDialog.cancel();
                        if (callback != null) {
                            callback.onResult(Utils.bitmapToBase64(BitmapFactory.decodeFile(file.getPath())));
                            file.delete();
                        }
                        cancel();
                    }

                    @Override
                    public void onError(Throwable e, String path) {
                        loadingDialog.cancel();
                        if (callback != null) {
                            // An empty path means no source image was found, so the user gets a
                            // toast instead of a result; otherwise the file at path is decoded and
                            // sent.
                            if (TextUtils.isEmpty(path)) {
                                Toast.makeText(webFragment.requireContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                            } else {
                                callback.onResult(Utils.bitmapToBase64(BitmapFactory.decodeFile(path)));
                            }
                        }
                        cancel();
                    }
                }).launch();
    }

    /**
     * Output file for the crop activity; set in toCrop, then read and deleted when the crop result
     * arrives.
     */
    private File cropFile;

    /**
     * Asks the crop activity for a square 200×200 JPEG from imageUri, written to cropFile instead
     * of returned in the intent. The read-permission flag lets the crop app open a content URI
     * from Android N on.
     */
    private void toCrop() {
        cropFile = new File(Utils.getImagePath(getContext()), Utils.getCurrentTime() + "_crop.jpg");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", IMAGE_SIZE);
        intent.putExtra("outputY", IMAGE_SIZE);
        intent.putExtra("scale ", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        webFragment.startActivityForResult(intent, REQUSET_CODE_CROP);
    }

    /**
     * 纠正照片,部分手机拍照出来图片有旋转问题,这里强制旋转正
     */
    private void correctImage() {
        // An angle of 0, which also results when EXIF cannot be read, means the captured file is
        // used as it is.
        int degress = getPictureDegress(imagePath.getPath());
        if (degress == 0) {
            if (crop){
                toCrop();
            }else{
                compressImage(imagePath.getPath());
            }
            return;
        }
        // The loading dialog stays up while Glide decodes the photo.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        loadingDialog.show();
        // The bitmap is loaded asynchronously from the capture URI. Every outcome (null, rotated,
        // exception, failed load) still goes on to crop or compress, so the flow never stalls.
        // The boolean from roateBitmap is not checked, so if rotation fails the unrotated file is
        // used.
        Glide.with(getContext()).asBitmap().load(imageUri).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                try {
                    if (resource == null) {
                        loadingDialog.cancel();
                        if (crop){
                            toCrop();
                        }else{
                            compressImage(imagePath.getPath());
                        }
                    } else {
                        // Glide applies the EXIF rotation as it decodes, so the bitmap is
                        // already upright: turning it by degress again would lay it sideways.
                        // This overwrites imagePath in place, so the later steps read the
                        // corrected file.
                        roateBitmap(resource, 0);
                        loadingDialog.cancel();
                        if (crop){
                            toCrop();
                        }else{
                            compressImage(imagePath.getPath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.cancel();
                    if (crop){
                        toCrop();
                    }else{
                        compressImage(imagePath.getPath());
                    }
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                loadingDialog.cancel();
                if (crop){
                    toCrop();
                }else{
                    compressImage(imagePath.getPath());
                }
            }

            // Nothing is held outside onResourceReady, so there is nothing to release.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    /**
     * 获取照片旋转角度
     *
     * @param path 照片路径
     * @return 角度
     */
    private int getPictureDegress(String path) {
        // Maps the EXIF orientation tag to a clockwise angle; for example ORIENTATION_ROTATE_90
        // gives 90. Normal, missing, flipped and transposed tags, and any IOException while
        // reading, all give 0.
        int degress = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degress = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degress = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degress = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degress;
    }

    /**
     * Rotates picture through a Matrix and writes the result over imagePath with saveBitmap.
     * Returns false if the copy runs out of memory or the save fails, and true otherwise.
     */
    private boolean roateBitmap(Bitmap picture, int degress) {
        //纠正照片旋转
        Matrix matrix = new Matrix();
        matrix.postRotate(degress);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(),
                    picture.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
        if (bitmap != null) {
            return saveBitmap(bitmap);
        }
        return true;
    }

    private boolean saveBitmap(Bitmap bmp) {
        //保存旋转后的照片
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imagePath);
            // Re-encodes as JPEG at quality 60 of 100. The finally block closes the stream and
            // recycles bmp whether or not the write succeeded, so bmp must not be used afterwards.
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bmp.recycle();
        }
        return true;
    }

    public void setCallback(OnCaptrueCallback callback) {
        this.callback = callback;
    }

    private LoadingDialog loadingDialog;

    @Override
    public void dismiss() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        }
        super.dismiss();
    }
}
