package com.dradavia.zoopix.android.view.fragment.newpost

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.MyViewPager
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.google.android.material.tabs.TabLayout

/**
 * Base of the camera pages of the new post pager. The page holds only the capture button; the
 * CameraView itself belongs to the parent NewPostFragment.
 */
abstract class CameraFragment : ZoopixFragment() {

    /**
     * True between the start and the stop of a video recording.
     */
    var capturingVideo = false

    override fun getShouldTrackContentViewOnResume() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * The capture button takes presses again whenever the page comes back.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<ImageView>(R.id.btn_capture)?.isClickable = true
    }

    /**
     * While a capture runs, the pager does not page and the tabs are hidden.
     */
    fun disableUIElements() {
        parentFragment?.view?.findViewById<MyViewPager>(R.id.viewpager_new_post)?.setPagingEnabled(false)
        parentFragment?.view?.findViewById<TabLayout>(R.id.tab_layout)?.invisible()
    }

    fun enableUIElements() {
        parentFragment?.view?.findViewById<MyViewPager>(R.id.viewpager_new_post)?.setPagingEnabled(true)
        parentFragment?.view?.findViewById<TabLayout>(R.id.tab_layout)?.visible()
    }
}
