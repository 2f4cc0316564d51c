/*
 * Shows the share-options bottom sheet for the banner's zootivity, tagged with the zootivity share
 * source, on the fragment's parent fragment manager. Every click creates a new dialog instance
 * under the tag "share dialog".
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.view.View
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.fragment.dialog.ShareOptionsBottomDialogFragment

internal class BannerShareClickListener(private val zootivity: SearchCategory2,
                                        private val fragment: ExploreFilterFragment)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        ShareOptionsBottomDialogFragment.newInstance(zootivity, AnalyticsUtils.ShareSource.SourceZootivity)
                .show(fragment.parentFragmentManager, "share dialog")
    }
}
