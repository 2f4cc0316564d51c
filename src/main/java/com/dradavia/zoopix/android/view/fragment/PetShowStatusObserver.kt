/*
 * Rebuilds the feed header from each pet show status: a welcome banner for a first pet, the themed
 * show widget in expanded and collapsed forms, and a weekly banner. While the fragment's
 * bannerClosed flag is unset and a current show is open, the widget is themed, shown and wired
 * with tap, close and app bar offset listeners that get this observer and the status. Otherwise
 * the fragment's closed handler runs, or the widget is hidden if bannerClosed is set. The weekly
 * banner is hidden first on each update and shown again only when no show is open and the stored
 * close time and the clock allow it.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.PetShowThemeUtil
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PetShowStatusObserver(val fragment: FeedFollowingFragment) : Observer<PetShowStatus> {
    /**
     * Keeps the listener added by the previous update so it can be removed before a new one is
     * added; without this each status change would stack another offset listener on the app bar.
     */
    private var offsetListener: AppBarOffsetListener<AppBarLayout>? = null
    override fun onChanged(status: PetShowStatus?) {
        // Returns without touching any view when the fragment is not attached to a context.
        val context: Context = fragment.context ?: return

        if (UserUtils.getFirstPet(context)) {
            // Logged on every update while the first-pet check holds, not once per showing.
            AnalyticsUtils.trackCustomEvent("feed first pet welcome banner")
            fragment.requireView().findViewById<TextView>(R.id.banner_new_user)?.visible()
        } else {
            fragment.requireView().findViewById<TextView>(R.id.banner_new_user)?.gone()
        }

        if (!fragment.bannerClosed) {
            // Petshow theme
            if (status != null && status.current != null) {
                if (status.current!!.isOpen) {
                    // Apply new theme
                    PetShowThemeUtil.applyThemeToWidget(context, status.current!!.newTheme, fragment.requireView().findViewById(R.id.petshow_widget))
                    PetShowThemeUtil.applyThemeToWidget(context, status.current!!.newTheme, fragment.requireView().findViewById(R.id.petshow_widget_collapsed))

                    // Show widget and free space for it
                    fragment.requireView().findViewById<View>(R.id.petshow_widget)?.visible()
                    fragment.requireView().findViewById<Toolbar>(R.id.feed_toolbar).visible()
                    fragment.requireView().findViewById<CollapsingToolbarLayout>(R.id.toolbar).visible()

                    (fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
                        // Makes the swipe container lay out below the app bar and scroll with it,
                        // giving the now visible widget room; the requestLayout below applies the
                        // changed behavior.
                        behavior = AppBarLayout.ScrollingViewBehavior()
                    }
                    fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).requestLayout()

                    // Open/Close logic
                    val action: (() -> Unit) = PetShowFeedNavigationAction(context, this, status)
                    // Both forms of the widget run the same navigation action, through different
                    // tap listener classes.
                    fragment.requireView().findViewById<View>(R.id.petshow_widget)?.findViewById<ImageView>(R.id.img_background)?.setOnClickListener(WidgetButtonTapListener(action))
                    fragment.requireView().findViewById<View>(R.id.petshow_widget_collapsed)?.findViewById<ImageView>(R.id.img_background)?.setOnClickListener(WidgetButtonTapAltListener(action))

                    // Close button
                    fragment.requireView().findViewById<View>(R.id.petshow_widget)?.findViewById<ImageView>(R.id.img_close)?.setOnClickListener(WidgetCloseClickListener(context, this, status))
                    fragment.requireView().findViewById<View>(R.id.petshow_widget_collapsed)?.findViewById<ImageView>(R.id.img_close)?.setOnClickListener(WidgetDismissClickListener(context, this, status))

                    // Status change listener
                    val appBar = fragment.requireView().findViewById<AppBarLayout>(R.id.appbar_feed)
                    offsetListener?.let { appBar.removeOnOffsetChangedListener(it) }
                    offsetListener = AppBarOffsetListener<AppBarLayout>(context, this, status)
                    appBar.addOnOffsetChangedListener(offsetListener)
                } else {
                    // A current show that is closed is handled the same way as a status with no
                    // current show.
                    fragment.onWidgetClosedListener()
                }
            } else {
                fragment.onWidgetClosedListener()
            }
        } else {
            fragment.requireView().findViewById<View>(R.id.petshow_widget)?.gone()
            fragment.requireView().findViewById<Toolbar>(R.id.feed_toolbar)?.gone()
        }

        // Hide Z.T. Banner
        fragment.requireView().findViewById<View>(R.id.zt_banner)?.gone()

        // Show Z.T. Banner
        if (!(status?.current?.isOpen ?: false)) {
            // End of the hiding period after the banner was closed: the stored close time is moved
            // to Monday of its week (Locale.US weeks start on Sunday) at 9:00:00, then one week
            // later. A close on a Wednesday gives 9:00 on the following Monday; a close on a
            // Sunday gives 9:00 on the Monday eight days later. Milliseconds are kept from the
            // stored time.
            val endTime: Long = Calendar.getInstance(Locale.US).apply {
                time = Date(PreferenceUtils.getClosedZTBannerOnFeedTime())
                set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                set(Calendar.HOUR_OF_DAY, 9)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                add(Calendar.DAY_OF_MONTH, 7)
            }.time.time

            fun today(): Int { return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) }
            fun nowHour(): Int { return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
            // Shown when the banner was never closed (stored time 0) or its hiding period has
            // ended, and today is neither Sunday nor Monday before 9:00; Monday at 8:30 fails,
            // Monday at 9:05 passes.
            if ((PreferenceUtils.getClosedZTBannerOnFeedTime() == 0L || Calendar.getInstance().time.time > endTime) &&
                today() != Calendar.SUNDAY &&
                (today() != Calendar.MONDAY || today() == Calendar.MONDAY && nowHour() >= 9)
            ) {
                // Banner image
                if (SystemUtils.isTablet(context)) {
                    // The tablet check decides which one of the two banner images is visible.
                    fragment.requireView().findViewById<View>(R.id.zt_banner)?.findViewById<ImageView>(R.id.img_banner_small)?.gone()
                    fragment.requireView().findViewById<View>(R.id.zt_banner)?.findViewById<ImageView>(R.id.img_banner_tablet)?.visible()
                } else {
                    fragment.requireView().findViewById<View>(R.id.zt_banner)?.findViewById<ImageView>(R.id.img_banner_small)?.visible()
                    fragment.requireView().findViewById<View>(R.id.zt_banner)?.findViewById<ImageView>(R.id.img_banner_tablet)?.gone()
                }

                // Show banner
                fragment.requireView().findViewById<View>(R.id.zt_banner)?.visible()

                // Action
                fragment.requireView().findViewById<View>(R.id.zt_banner)?.setOnClickListener(ZtBannerFeedClickListener(this, status))

                // Close action
                fragment.requireView().findViewById<View>(R.id.zt_banner)?.findViewById<ImageView>(R.id.img_close_zt_banner)?.setOnClickListener(ZtBannerCloseListener(context, this, status))
            }
        }
    }
}
