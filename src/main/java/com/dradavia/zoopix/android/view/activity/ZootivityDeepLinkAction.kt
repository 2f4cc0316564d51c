/*
 * Runs as an Anko doAsync block that resolves a zootivity deep link. It takes the id from the
 * link's last path segment and fetches it through the unauthenticated repository on the background
 * thread. Then, on the UI thread, it hides the progress indicator and, if the fetch returned data,
 * opens the explore filter screen with that zootivity as the search category.
 */
package com.dradavia.zoopix.android.view.activity

import androidx.navigation.NavController
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.network.api.response.ZootivityResponse
import com.dradavia.zoopix.android.repository.UnauthenticatedRepository
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.uiThread
import java.io.IOException

class ZootivityDeepLinkAction(val activity: MainActivity, val data: String, private val controller: NavController) :
        (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<MainActivity>) {
        val startIndex = data.lastIndexOf("/")
        // For example, ".../zootivity/42?ref=x" yields "42". A link with no slash uses the whole
        // string, because lastIndexOf returns -1.
        val zId = data.substring(startIndex + 1).substringBefore("?")

        // A failed or null response still runs the UI block, so showProgress(false) is always called.
        val response = try {
            UnauthenticatedRepository.getZootivity(activity, zId)
        } catch (e: IOException) {
            null
        }
        p1.uiThread {
            activity.showProgress(false)

            // An unsuccessful response, an IOException or an empty body leaves the current screen
            // unchanged.
            if (response?.isSuccessful == true) {
                val data = (response.body() as ZootivityResponse?)?.data

                data?.let {
                    val cat = SearchCategory2(0, "ZOOTIVITIES", "zootivity", "DAILY EVENTS & CHALLENGES", "show your skills & make new friends!")

                    val args = bundleOf("search_category" to data,
                            "parent_search_category" to cat,
                            "fromDeepLink" to true)

                    controller.navigate(R.id.explore_filter_dest, args)
                }
            }
        }
    }
}
