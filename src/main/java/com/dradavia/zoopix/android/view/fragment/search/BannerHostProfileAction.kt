/*
 * Opens the profile of a zootivity's host pet, first recording a visit-host analytics event under
 * the fragment's content name. It returns null and neither tracks nor navigates when the
 * fragment's activity is not an AppCompatActivity or hostPet is null.
 */
package com.dradavia.zoopix.android.view.fragment.search

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class BannerHostProfileAction(private val zootivity: SearchCategory2,
                                       private val fragment: ExploreFilterFragment) : () -> Unit? {
    override fun invoke(): Unit? {
        return (fragment.activity as? AppCompatActivity)?.let { activity ->
            zootivity.hostPet?.let {
                AnalyticsUtils.trackCustomEventVisitZootivityHost(fragment.contentName)
                NavigatorUtils.navigateToProfile(activity, it)
            }
        }
    }
}
