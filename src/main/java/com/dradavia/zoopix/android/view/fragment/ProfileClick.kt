/*
 * Click listener that opens the poster's profile for the given post through NavigatorUtils,
 * casting the stored activity to AppCompatActivity for that call.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class ProfileClick(private val activity: FragmentActivity?, private val context: Context, private val parent: PostDetailFragmentObserver<*>, private val post: Post) : View.OnClickListener {
    override fun onClick(p0: View?) {
        NavigatorUtils.navigateToProfile(activity as AppCompatActivity, post)
    }
}
