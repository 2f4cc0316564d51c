/*
 * Turns the shared capture button into a start/stop toggle for video recording, with a 60-second
 * cap, on the camera view held by the parent fragment. A press while idle does several things: it
 * swaps in the stop icon, shows a progress bar animated linearly over the limit, changes the flash
 * value, starts capture and schedules an automatic stop. A press while recording reverses those
 * steps. The inherited capturingVideo flag decides which branch runs and whether the timed stop
 * still acts. stopHandler holds that pending stop, so both a manual stop and onPause can cancel
 * it.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.wonderkiln.camerakit.CameraView
import timber.log.Timber

/**
 * Milliseconds, because it is used as both the animator duration and the postDelayed delay. 60,000
 * ms is 60 s, and it is also the progress bar's max, so progress climbs about 1,000 per second.
 */
private const val VIDEO_LIMIT = 60_000L

class CameraVideoFragment : CameraFragment() {

    /**
     * Bound to the looper of the thread that constructs the fragment. Its only posted work is the
     * timed stop.
     */
    private val stopHandler = Handler()

    /**
     * Kept so that a manual stop can end the bar animation started by the earlier press.
     */
    private var progressAnimator: ObjectAnimator? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            requireView().findViewById<ImageView>(R.id.btn_capture)?.setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.record_button))
        }
        // Only ACTION_DOWN on a clickable button acts. Returning true consumes every event, so no
        // click listener on the button fires.
        requireView().findViewById<ImageView>(R.id.btn_capture).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val captureButton = requireView().findViewById<ImageView>(R.id.btn_capture)
                if (captureButton.isClickable) {
                    if (event.action == MotionEvent.ACTION_DOWN) {

                        // Drives ProgressBar.setProgress through the "progress" property from 0 up
                        // to 60000. It is built on every press but only started in the recording
                        // branch.
                        val animator = ObjectAnimator.ofInt(requireView().findViewById<ProgressBar>(R.id.btn_capture_progress), "progress", 0, VIDEO_LIMIT.toInt())
                        // true means a recording is running, so this press stops it.
                        if (capturingVideo) {
                            requireView().findViewById<ProgressBar>(R.id.btn_capture_progress)?.let {
                                it.gone()
                            }
                            context?.let {
                                requireView().findViewById<ImageView>(R.id.btn_capture)?.setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.record_button))
                            }
                            if (Timber.treeCount() > 0) Timber.d("prueba de video -> termina de grabar")
                            // end() jumps the animation to its final value before the bar stays
                            // hidden.
                            progressAnimator?.end()
                            if (parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view) != null) {
                                // Undoes the 1→3 flash change made when recording started; other
                                // flash values are left alone.
                                if (parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.flash == 3) {
                                    parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.flash = 1
                                }
                                if (Timber.treeCount() > 0) Timber.d("prueba de video -> setting capturingVideo = false and stop video.")
                                capturingVideo = false
                                // Drops the pending 60-second stop so it cannot run after this
                                // manual stop.
                                stopHandler.removeCallbacksAndMessages(null)
                                parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.stopVideo()
                                enableUIElements()
                            }
                        } else {
                            context?.let {
                                requireView().findViewById<ImageView>(R.id.btn_capture)?.setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.stop_record_button))
                            }
                            // The max must match the animator's end value so a full 60 s fills the
                            // bar exactly.
                            requireView().findViewById<ProgressBar>(R.id.btn_capture_progress).max = VIDEO_LIMIT.toInt()
                            animator.duration = VIDEO_LIMIT
                            animator.interpolator = LinearInterpolator()
                            requireView().findViewById<ProgressBar>(R.id.btn_capture_progress)?.let {
                                it.visible()
                            }

                            if (Timber.treeCount() > 0) Timber.d("prueba de video -> comienza a grabar")
                            disableUIElements()
                            if (Timber.treeCount() > 0) Timber.d("prueba de video -> setting capturingVideo = true. camera_kit_view: ${parentFragment}?.camera_kit_view")
                            capturingVideo = true
                            if (parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view) != null) {
                                // Flash value 1 is switched to 3 for the recording and restored to
                                // 1 by the stop branch.
                                if (parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.flash == 1) {
                                    parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.flash = 3
                                }
                                progressAnimator = animator
                                animator.start()
                                if(Timber.treeCount() > 0) Timber.d("prueba de video -> Start animation and capture video. camera_kit_view: ${parentFragment}?.camera_kit_view")
                                parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.captureVideo(null, VIDEO_LIMIT.toInt(), null)
                            }
                            // After 60,000 ms, this stops the video only if the flag is still set.
                            // A manual stop or onPause has already cleared the flag or removed
                            // this runnable, so stopVideo is not called twice.
                            stopHandler.postDelayed(object : Runnable {
                                override fun run() {
                                    if (Timber.treeCount() > 0) Timber.d("prueba de video -> stopHandler capturingVideo: $capturingVideo")
                                    if (capturingVideo) {
                                        if (Timber.treeCount() > 0) Timber.d("prueba de video -> setting capturingVideo = false and stop video. camera_kit_view: ${parentFragment}?.camera_kit_view")
                                        capturingVideo = false
                                        parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.stopVideo()
                                    }
                                }
                            }, VIDEO_LIMIT)
                        }
                    }
                }
                return true
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Cancels a pending timed stop so it cannot run on a paused fragment. It also leaves the
        // button unclickable, so touches are ignored until something makes it clickable again.
        stopHandler.removeCallbacksAndMessages(null)
        requireView().findViewById<ImageView>(R.id.btn_capture)?.isClickable = false
    }

    override fun getContentName() = "video"

    companion object {
        fun newInstance(): CameraVideoFragment {
            return CameraVideoFragment()
        }
    }
}
