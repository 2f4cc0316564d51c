/*
 * Shows a not-found screen whose toolbar title and message come from string resource ids passed in
 * the arguments, with an up button in the toolbar. onCreate copies the arguments into fields, and
 * onViewCreated applies them to the views. doBack uses the deep-link flag to decide where back
 * navigation goes, and content-view tracking on resume is turned off.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.NavigatorUtils

open class NotFoundFragment : ZoopixFragment() {

    /**
     * String resource ids read in onCreate and resolved in onViewCreated; they stay 0 when no
     * arguments are given, as with newInstance().
     */
    private var titleId: Int = 0
    private var messageId: Int = 0
    private var fromDeepLink: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            titleId = it.getInt(ARG_TITLE_ID, 0)
            messageId = it.getInt(ARG_MESSAGE_ID, 0)
            // With no default given, a missing key reads as false, which gives ordinary back
            // navigation.
            fromDeepLink = it.getBoolean(ARG_FROM_DEEP_LINK)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_not_found, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_back)
        // The title goes into the toolbar's own TextView instead of Toolbar.title.
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = resources.getString(titleId)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_back))
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
        requireView().findViewById<TextView>(R.id.post_not_found).text = getString(messageId)
    }

    override fun getContentName(): String {
        return ""
    }

    override fun getShouldTrackContentViewOnResume(): Boolean {
        return false
    }

    override fun doBack() {
        // Opened from a deep link: go back to the feed instead of the previous screen
        if (fromDeepLink) {
            // Passing false keeps feed_dest on the stack and pops everything above it; when no
            // controller is current, the safe call does nothing.
            NavigatorUtils.currentController?.popBackStack(R.id.feed_dest, false)
        } else {
            super.doBack()
        }
    }


    companion object {
        const val ARG_FROM_DEEP_LINK = "fromDeepLink"
        const val ARG_TITLE_ID = "title"
        const val ARG_MESSAGE_ID = "message"

        /**
         * Lets Java callers use NotFoundFragment.newInstance(); the fragment it returns has no
         * arguments.
         */
        @JvmStatic
        fun newInstance(): NotFoundFragment {
            return NotFoundFragment()
        }
    }
}
