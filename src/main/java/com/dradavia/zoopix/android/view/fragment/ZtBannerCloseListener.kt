/*
 * Closes the zootivities banner on tap. It logs a close event for the current pet's owner, hides
 * the banner view and stores the close time in preferences.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.UserUtils
import java.util.Date

/**
 * Click listener that closes the zootivities banner in the feed.
 */
internal class ZtBannerCloseListener (
    private val context: Context?,
    private val observer: PetShowStatusObserver,
    private val status: PetShowStatus?
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The context!! throws if the listener was built with a null context. A null current pet
        // only skips the analytics event, and the banner is still hidden.
        val pet = UserUtils.getCurrentPet(this.context!!)
        pet?.let {
            AnalyticsUtils.trackCustomEventCloseZTBanner(
                userId = it.ownerId,
                deviceId = PreferenceUtils.deviceId ?: "Unknown",
                timeStamp = DateTimeUtils.getUTCTime()
            )
        }
        observer.fragment.requireView().findViewById<View>(R.id.zt_banner)?.gone()
        // The close time is saved as epoch milliseconds from the device clock, while the analytics
        // event takes its time from DateTimeUtils.getUTCTime().
        PreferenceUtils.closedZTBannerOnFeedTime = Date().time
    }

}
