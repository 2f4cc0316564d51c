/*
 * Handles taps on the past-results link by opening the best-in-show screen with its flag set to
 * true and then logging a pet show analytics event.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class BestInShowClickListener(private val activity: AppCompatActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        NavigatorUtils.navigateToBestInShow(activity, true)
        AnalyticsUtils.trackCustomEvent("petshow - best in show")
    }
}
