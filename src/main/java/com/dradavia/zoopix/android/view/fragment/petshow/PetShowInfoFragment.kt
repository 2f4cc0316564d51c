/*
 * Shows the pet show info screen and wires its controls once the view exists. The layout's toolbar
 * becomes the activity's support action bar, and an exit button triggers back navigation. A camera
 * icon is set, and tapping the "see more details" text reveals a details section. All of this
 * wiring runs only when the host is an AppCompatActivity; otherwise the layout is inflated but
 * left inert.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

class PetShowInfoFragment : ZoopixFragment() {

  override fun getContentName(): String = "petshow_info_modal"

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_petshow_info, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    (activity as? AppCompatActivity)?.let { appCompatActivity ->

      appCompatActivity.setSupportActionBar(requireView().findViewById(R.id.toolbar_petshow_info))
      // Cleared after setSupportActionBar, which would otherwise let the action bar fill the
      // toolbar with the activity's title.
      requireView().findViewById<Toolbar>(R.id.toolbar_petshow_info).title = ""

      // The exit button gets its listener only when an action bar is present, which after the call
      // above is this toolbar.
      if (appCompatActivity.supportActionBar != null) {
        requireView().findViewById<ImageButton>(R.id.button_exit).setOnClickListener {
          appCompatActivity.onBackPressed()
        }
      }

      requireView().findViewById<ImageView>(R.id.img_camera).setImageDrawable(AppCompatResources.getDrawable(appCompatActivity, R.drawable.ic_camera))

      // If either view is missing, the safe calls skip the wiring; the tap only shows the section
      // and never hides it again.
      requireView().findViewById<TextView>(R.id.txt_see_more_details)?.setOnClickListener {
        requireView().findViewById<LinearLayout>(R.id.section_details)?.let { detailsSection -> detailsSection.visible() }
      }
    }
  }
}
