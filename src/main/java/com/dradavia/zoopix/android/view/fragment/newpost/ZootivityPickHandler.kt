/*
 * Handles a picked zootivity by inserting its name, followed by a space, at the cursor of the
 * publish title. It then hides the zootivity list and brings back the publish options.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory2

class ZootivityPickHandler(private val listener: ZootivitySearchClickListener) : (SearchCategory2) -> Unit {

    override fun invoke(zootivity: SearchCategory2) {
        listener.fragment.requireView().findViewById<EditText>(R.id.txt_publish_title)?.let {
            val publishTitle = listener.fragment.requireView().findViewById<EditText>(R.id.txt_publish_title)
            // selectionStart is the cursor position: with "Walk " and the cursor at 5, picking
            // "Fetch" gives "Walk Fetch ".
            it.text?.insert(publishTitle.selectionStart, "${zootivity.name} ")
        }
        listener.fragment.requireView().findViewById<RecyclerView>(R.id.zootivities_list)?.gone()
        listener.fragment.requireView().findViewById<LinearLayout>(R.id.publish_options_container)?.visible()
    }
}
