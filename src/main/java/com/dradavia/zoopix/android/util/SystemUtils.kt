/*
 * Stateless Android helpers, each called on its own: hiding the soft keyboard, resolving the app
 * label, running a Siren version check against a remote JSON config, fetching and storing the
 * advertising ID, describing the device, and measuring the system navigation bar. Only
 * getNavBarHeight calls another member here: it uses isTablet to choose which system dimension to
 * read.
 */
package com.dradavia.zoopix.android.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import com.eggheadgames.siren.Siren
import com.eggheadgames.siren.SirenAlertType
import com.eggheadgames.siren.SirenVersionCheckType
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import timber.log.Timber

object SystemUtils {

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a fresh View stands in so that a window token can still be
        // passed on.
        val view = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        // A labelRes of 0 means the label is not a string resource, so the raw non-localized label
        // is used instead.
        return if (applicationInfo.labelRes == 0) {
            applicationInfo.nonLocalizedLabel.toString()
        } else {
            context.getString(applicationInfo.labelRes)
        }
    }

    fun checkForUpdates(activity: Activity) {
        val siren = Siren.getInstance(activity.applicationContext)
        // Each version level gets its own alert: a major update is forced, a minor one is offered,
        // a patch can be skipped and a revision shows nothing.
        siren.setMajorUpdateAlertType(SirenAlertType.FORCE)
        siren.setMinorUpdateAlertType(SirenAlertType.OPTION)
        siren.setPatchUpdateAlertType(SirenAlertType.SKIP)
        siren.setRevisionUpdateAlertType(SirenAlertType.NONE)
        siren.checkVersion(
            activity,
            SirenVersionCheckType.IMMEDIATELY,
            "https://mobile-config.example/production/siren.json"
        )
    }

    /**
     * The Play services call blocks and throws on the main thread. Any failure is logged and "" is
     * returned, and the ID is stored in preferences only on success.
     */
    fun getAdvertisingDeviceId(context: Context): String {
        var deviceId = ""
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            deviceId = adInfo.id
            PreferenceUtils.setDeviceId(deviceId)
        } catch (e: Exception) {
            if (Timber.treeCount() > 0)
                Timber.e(e, e.message.toString())
        }
        return deviceId
    }

    fun getDeviceInfoString(): String {
        // The app version is fixed in this string and is not read from the package.
        return "Android API: ${Build.VERSION.SDK_INT} - Device model: ${Build.MODEL} - ZooPix version: 2.12.6-242"
    }

    fun getNavBarHeight(context: Context): Int {
        // A permanent menu key is taken to mean there is no navigation bar, so 0 is returned.
        val hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey()
        if (!hasMenuKey) {
            val orientation = context.resources.configuration.orientation
            val isTablet = isTablet(context)
            var id: Int
            if (isTablet) {
                // On tablets the landscape height resource is read. On phones the landscape case
                // reads the bar width resource instead.
                id = context.resources.getIdentifier(
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape",
                    "dimen",
                    "android"
                )
            } else {
                id = context.resources.getIdentifier(
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_width",
                    "dimen",
                    "android"
                )
            }
            // getIdentifier returns 0 when the system has no such dimension, which falls through
            // to return 0.
            if (id > 0) {
                return context.resources.getDimensionPixelSize(id)
            }
        }
        return 0
    }

    fun isTablet(context: Context): Boolean {
        // Keeps only the screen-size bits, so LARGE and XLARGE layouts both count as tablets.
        return ((context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
    }
}
