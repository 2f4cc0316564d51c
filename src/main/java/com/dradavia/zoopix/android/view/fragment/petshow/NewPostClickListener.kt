/*
 * Handles the post button for non-business pets. It opens the new-post screen marked as coming
 * from the pet show, hides the main bottom bar and logs an analytics event.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity

internal class NewPostClickListener(private val activity: AppCompatActivity, private val fragment: PetShowFeedFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        NavigatorUtils.navigateToNewPost(context = activity, fromPetShow = true)
        (fragment.activity as MainActivity).showBottomBar(false)
        AnalyticsUtils.trackCustomEvent("petshow - post")
    }
}
