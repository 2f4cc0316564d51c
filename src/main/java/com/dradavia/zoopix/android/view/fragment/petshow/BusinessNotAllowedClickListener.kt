/*
 * Handles the post button for business pets. It shows a dialog saying they may not post and logs
 * the same event as a normal post tap. If the fragment has no fragment manager, nothing happens
 * and no event is logged.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DialogUtils

internal class BusinessNotAllowedClickListener(private val activity: AppCompatActivity, private val fragment: PetShowFeedFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.fragmentManager?.run {
            DialogUtils.showBusinessNotAllowedToPostDialog(this, fragment.context)
            AnalyticsUtils.trackCustomEvent("petshow - post")
        }
    }
}
