/*
 * Takes a photo when the inherited capture button is first pressed, using the camera view that
 * lives in the parent fragment's layout. Each onResume installs a touch listener on the button. A
 * press runs only while the button is clickable, and the press itself clears that flag, so one
 * press yields one captureImage call.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.dradavia.zoopix.android.R
import com.wonderkiln.camerakit.CameraView
import timber.log.Timber

class CameraPhotoFragment : CameraFragment() {

    override fun onResume() {
        super.onResume()

        if (Timber.treeCount() > 0) Timber.d("cameraKit CameraPhotoFragment onResume")
        // The listener is installed again on every resume. Returning true from onTouch consumes
        // the whole gesture, so the button's own click handling never runs.
        requireView().findViewById<ImageView>(R.id.btn_capture)?.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val button = requireView().findViewById<ImageView>(R.id.btn_capture)
                if (button.isClickable) {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        if (Timber.treeCount() > 0) Timber.d("cameraKit btn_capture touch event")

                        disableUIElements()
                        // After this line, later touches fail the isClickable check above, so
                        // repeated presses cannot queue extra captures.
                        requireView().findViewById<ImageView>(R.id.btn_capture)?.isClickable = false
                        parentFragment?.requireView()?.findViewById<CameraView>(R.id.camera_kit_view)?.captureImage()
                    }
                }
                return true
            }
        })
    }

    override fun getContentName() = "photo"

    companion object {
        fun newInstance(): CameraPhotoFragment {
            return CameraPhotoFragment()
        }
    }
}
