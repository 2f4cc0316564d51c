/*
 * Stands in for zoomy (com.ablanco.zoomy): Zoomy.Builder(activity).target(view)...register() makes
 * the view pinch-zoomable (it scales about the pinch point while two fingers are down and springs
 * back when they lift) and reports single and double taps to the listeners.
 */
package com.ablanco.zoomy;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class Zoomy {
    private static final float MAX_SCALE = 4f;

    private Zoomy() {
    }

    public static final class Builder {
        private final Activity activity;
        private View target;
        private TapListener tapListener;
        private DoubleTapListener doubleTapListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder tapListener(TapListener listener) {
            this.tapListener = listener;
            return this;
        }

        /**
         * The builder here takes only tap and double tap listeners; zoomy's also takes a
         * ZoomListener for zoom start and end and a LongPressListener.
         */
        public Builder doubleTapListener(DoubleTapListener listener) {
            this.doubleTapListener = listener;
            return this;
        }

        public void register() {
            if (target == null) throw new IllegalStateException("Target view must not be null");
            // This stub scales the target view itself in place. Zoomy instead draws a copy of the
            // view above the activity's window while the pinch lasts and leaves the target where
            // it is.
            target.setOnTouchListener(new ZoomTouchListener(activity, target, tapListener, doubleTapListener));
        }
    }

    private static final class ZoomTouchListener implements View.OnTouchListener {
        private final View target;
        private final GestureDetector gestures;
        private final ScaleGestureDetector scaling;
        private float scale = 1f;

        ZoomTouchListener(Activity activity, View target, TapListener tap, DoubleTapListener doubleTap) {
            this.target = target;
            gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (tap != null) tap.onTap(ZoomTouchListener.this.target);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTap != null) doubleTap.onDoubleTap(ZoomTouchListener.this.target);
                    return true;
                }
            });
            scaling = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    if (ZoomTouchListener.this.target.getParent() != null) {
                        ZoomTouchListener.this.target.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    ZoomTouchListener.this.target.setPivotX(detector.getFocusX());
                    ZoomTouchListener.this.target.setPivotY(detector.getFocusY());
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                    ZoomTouchListener.this.target.setScaleX(scale);
                    ZoomTouchListener.this.target.setScaleY(scale);
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scaling.onTouchEvent(event);
            gestures.onTouchEvent(event);
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scale != 1f) {
                scale = 1f;
                target.animate().scaleX(1f).scaleY(1f).start();
                if (target.getParent() != null) target.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
    }
}
