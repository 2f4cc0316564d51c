/*
 * Click handler that hands its post to the profile navigator, using the activity given at
 * construction rather than the observer's.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils

/**
 * Opens the poster's profile.
 */
class ProfileClickListener(
    private val activity: FragmentActivity?,
    private val post: Post,
    private val observer: PostDetailObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Hard cast: throws if the activity is null or not an AppCompatActivity.
        val mActivity = activity as AppCompatActivity
        NavigatorUtils.navigateToProfile(mActivity, post)
    }
}
