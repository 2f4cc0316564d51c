/*
 * Handles a tap on the zootivities banner by logging the tap and then opening the explore filter
 * screen with a fixed zootivities search category.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

/**
 * Click listener for the zootivities banner in the feed; opens the zootivities explore filter.
 */
internal class ZtBannerFeedClickListener (
    private val observer: PetShowStatusObserver,
    private val status: PetShowStatus?
) : View.OnClickListener {

    override fun onClick(view: View) {
        (observer.fragment.activity as? AppCompatActivity?)?.let {
            AnalyticsUtils.trackCustomEvent("tapped_zt_banner_feed")
            // The category is built from fixed values on every tap and not looked up, so changing
            // its id or texts means editing them here.
            val category = SearchCategory2(
                id = 0,
                name = "ZOOTIVITIES",
                searchTerm = "zootivity",
                title = "DAILY EVENTS & CHALLENGES",
                subtitle = "show your skills & make new friends!"
            )
            NavigatorUtils.navigateToExploreFilter(it, category)
        }
    }

}
