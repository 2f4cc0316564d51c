/*
 * Shows the settings screen for editing the about-me section. The class only inflates its layout
 * and sets up the toolbar; it does no data loading and handles no input.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

class SettingsEditAboutMeFragment : ZoopixFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_edit_about_me, container, false)
    }

    /**
     * The layout's toolbar becomes the activity's action bar with an empty title and an up button,
     * and the heading goes in txt_setting_title instead. The casts require the host to be an
     * AppCompatActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_about_me) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_about_me) as? Toolbar)?.title = ""
        requireView().findViewById<TextView>(R.id.txt_setting_title).text = getString(R.string.settings_list_profile_edit_about_me)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Fixed label reported through ZoopixFragment's getContentName.
     */
    override fun getContentName(): String {
        return "edit about me"
    }
}
