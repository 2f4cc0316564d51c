/*
 * Provides a blank placeholder fragment that inflates an empty layout, reports an empty content
 * name and opts out of content-view tracking on resume.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dradavia.zoopix.android.R

open class EmptyFragment : ZoopixFragment() {

    /**
     * Returning false skips the content-view analytics event for this blank screen.
     */
    override fun getShouldTrackContentViewOnResume() = false

    override fun getContentName(): String {
        return ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.empty_fragment, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance() = EmptyFragment()
    }
}
