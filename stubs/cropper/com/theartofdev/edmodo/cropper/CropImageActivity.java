/*
 * Stands in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): loads
 * the image at the uri CropImage.activity(uri) gave (turned upright by its EXIF orientation, at most
 * MAX_SIDE pixels a side), lets the user place the crop window, and on "Crop" writes the cut-out
 * to a file in the cache directory (PNG for an oval, so outside it stays transparent; JPEG
 * otherwise) and returns its file uri. "Cancel" and back return RESULT_CANCELED; a failure
 * returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int MAX_SIDE = 2048;

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cropImageView = new CropImageView(this);
        cropImageView.setOptions(
                CropImageView.CropShape.valueOf(intent.getStringExtra(CropImage.EXTRA_SHAPE)),
                CropImageView.Guidelines.valueOf(intent.getStringExtra(CropImage.EXTRA_GUIDELINES)),
                intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> cropAndFinish());

        // This activity offers only Cancel and Crop buttons; the library's activity also lets the
        // user rotate the image from its menu.
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        try {
            // This activity decodes the image right here on the main thread before the view shows,
            // unlike the library's activity, which loads the uri in a background task; any failure
            // ends the activity at once with the error code.
            cropImageView.setImageBitmap(loadBitmap((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE)));
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private Bitmap loadBitmap(Uri uri) throws IOException {
        if (uri == null) throw new IOException("No image to crop");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Cannot decode image " + uri);
        int degrees;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        }
        if (degrees == 0) return bitmap;
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
    }

    private void cropAndFinish() {
        try {
            Bitmap cropped = cropImageView.getCroppedImage();
            if (cropped == null) throw new IOException("No image to crop");
            boolean png = cropImageView.isOval();
            File file = File.createTempFile("cropped", png ? ".png" : ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        finish();
    }
}
