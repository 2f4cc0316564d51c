/*
 * Stands in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): shows a
 * bitmap fitted in the view with a crop window over it (rectangle or oval, square when the aspect
 * ratio is fixed) that the user drags to move and pinches to resize, and cuts that window out of
 * the bitmap (getCroppedImage; outside an oval is left transparent).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Draws the bitmap fitted and centred in the view and keeps the crop window in bitmap pixels. A
 * one-finger drag moves the window and a pinch scales it about its centre, between a 48-view-pixel
 * minimum and the bitmap's size. Unlike the library's view, which is a FrameLayout whose window is
 * resized by dragging its edges and corners, this is a plain View with no edge or corner handles.
 */
public class CropImageView extends View {

    public enum Guidelines { ON, OFF }

    public enum CropShape { RECTANGLE, OVAL }

    private static final float MIN_CROP_PX = 48f;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private CropShape cropShape = CropShape.RECTANGLE;
    private Guidelines guidelines = Guidelines.ON;
    private boolean fixAspectRatio;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0xAA000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                resizeCrop(detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * The library sets these through separate public setters (setCropShape, setGuidelines,
     * setFixedAspectRatio). This stub takes all three in one package-private call, and each call
     * resets the crop window.
     */
    void setOptions(CropShape cropShape, Guidelines guidelines, boolean fixAspectRatio) {
        this.cropShape = cropShape;
        this.guidelines = guidelines;
        this.fixAspectRatio = fixAspectRatio;
        resetCrop();
    }

    /**
     * setImageBitmap and getCroppedImage are public in the library but package-private here, so
     * only classes in this package, such as CropImageActivity, can call them.
     */
    void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCrop();
    }

    /** The part of the bitmap under the crop window, at the bitmap's resolution. */
    Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        int left = clamp(Math.round(cropRect.left), 0, bitmap.getWidth() - 1);
        int top = clamp(Math.round(cropRect.top), 0, bitmap.getHeight() - 1);
        int width = clamp(Math.round(cropRect.width()), 1, bitmap.getWidth() - left);
        int height = clamp(Math.round(cropRect.height()), 1, bitmap.getHeight() - top);
        if (fixAspectRatio) width = height = Math.min(width, height);
        if (cropShape == CropShape.RECTANGLE) return Bitmap.createBitmap(bitmap, left, top, width, height);
        Bitmap oval = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oval);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + width, top + height), new Rect(0, 0, width, height), paint);
        return oval;
    }

    boolean isOval() {
        return cropShape == CropShape.OVAL;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // The crop window is kept in bitmap pixels. It starts in the middle at 90% of the largest
    // size it can have.
    private void resetCrop() {
        cropRect.setEmpty();
        if (bitmap != null) {
            float w = bitmap.getWidth() * 0.9f;
            float h = bitmap.getHeight() * 0.9f;
            if (fixAspectRatio) w = h = Math.min(w, h);
            cropRect.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
                    (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
        }
        fitImage();
    }

    // Where the bitmap is drawn: fitted and centred in the view.
    private void fitImage() {
        imageRect.setEmpty();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float w = bitmap.getWidth() * viewScale();
            float h = bitmap.getHeight() * viewScale();
            imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        }
        invalidate();
    }

    // View pixels per bitmap pixel.
    private float viewScale() {
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    private void resizeCrop(float factor) {
        float maxW = fixAspectRatio ? Math.min(bitmap.getWidth(), bitmap.getHeight()) : bitmap.getWidth();
        float maxH = fixAspectRatio ? maxW : bitmap.getHeight();
        float min = MIN_CROP_PX / viewScale();
        float w = Math.max(Math.min(min, maxW), Math.min(maxW, cropRect.width() * factor));
        float h = Math.max(Math.min(min, maxH), Math.min(maxH, cropRect.height() * factor));
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        cropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        moveCrop(0, 0);
    }

    // Moves the window by (dx, dy) bitmap pixels, keeping it inside the bitmap.
    private void moveCrop(float dx, float dy) {
        float x = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
        float y = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
        cropRect.offset(x, y);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty()) return false;
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    moveCrop((event.getX() - lastX) / viewScale(), (event.getY() - lastY) / viewScale());
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) return;
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        float scale = viewScale();
        RectF window = new RectF(imageRect.left + cropRect.left * scale, imageRect.top + cropRect.top * scale,
                imageRect.left + cropRect.right * scale, imageRect.top + cropRect.bottom * scale);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(imageRect, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            shade.addOval(window, Path.Direction.CW);
            canvas.drawPath(shade, shadePaint);
            canvas.drawOval(window, linePaint);
        } else {
            shade.addRect(window, Path.Direction.CW);
            canvas.drawPath(shade, shadePaint);
            canvas.drawRect(window, linePaint);
        }
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, linePaint);
                canvas.drawLine(window.left, y, window.right, y, linePaint);
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
