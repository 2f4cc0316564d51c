/*
 * Opens the new-post screen for the banner's zootivity, passing false and the zootivity's name to
 * the navigator. A click does nothing when the fragment's activity is not an AppCompatActivity.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class BannerNewPostClickListener(private val zootivity: SearchCategory2,
                                          private val fragment: ExploreFilterFragment)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        (fragment.activity as? AppCompatActivity)?.let {
            NavigatorUtils.navigateToNewPost(it, false, zootivity.name)
        }
    }
}
