/*
 * Reacts to each new list of gallery albums: it fills the album spinner with the albums' folder
 * names, makes the fragment the spinner's selection listener, selects the first album in the view
 * model and logs analytics events about the list's state. The spinner's adapter disables and greys
 * out the entry that is currently selected. It looks the spinner up again on every call, so it
 * always compares against the live selection. A null list or a missing context skips the spinner
 * setup, but the analytics checks below still run.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.Observer
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Album
import com.dradavia.zoopix.android.util.AnalyticsUtils
import timber.log.Timber

internal class AlbumsObserver(private val fragment: GalleryFragment) :
    Observer<ArrayList<Album>> {
    override fun onChanged(albums: ArrayList<Album>?) {
        if (Timber.treeCount() > 0) {
            Timber.d("gallery albums onChanged")
        }
        // When albums is null this chain yields null and the outer run logs the event; when the
        // fragment has no context, the inner run logs the same text.
        albums?.map { it.folderName }?.let { albumNames ->
            fragment.context?.let { context ->
                val arrayAdapter: ArrayAdapter<String?> = object : ArrayAdapter<String?>(
                    context,
                    R.layout.item_albums_other,
                    R.id.text_item,
                    albumNames
                ) {
                    // The album that is already selected can't be picked again
                    override fun isEnabled(position: Int): Boolean {
                        val spinner =
                            fragment.requireView().findViewById<Spinner>(R.id.spinner_album_selector)
                        // If the spinner can't be found, every row stays enabled.
                        return spinner == null || position != spinner.selectedItemPosition
                    }

                    override fun getDropDownView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup
                    ): View {
                        val dropDownView = super.getDropDownView(position, convertView, parent)
                        // This expects the row layout to be a LinearLayout whose first child is a
                        // LinearLayout whose first child is the TextView; any other structure
                        // leaves textView null, and the colour is left unchanged.
                        val textView =
                            ((dropDownView as? LinearLayout?)?.getChildAt(0) as? LinearLayout?)?.getChildAt(
                                0
                            ) as? TextView?
                        val spinner = fragment.requireView().findViewById<Spinner>(
                            R.id.spinner_album_selector
                        )
                        // Both branches set a colour because convertView may be a recycled row
                        // that was greyed out earlier.
                        if (spinner != null && position == spinner.selectedItemPosition) {
                            textView?.apply {
                                setTextColor(Color.GRAY)
                            }
                        } else {
                            textView?.apply {
                                setTextColor(Color.BLACK)
                            }
                        }
                        return dropDownView
                    }
                }
                fragment.requireView().findViewById<Spinner?>(R.id.spinner_album_selector)
                    ?.let {
                        spinner ->
                        spinner.adapter = arrayAdapter
                    }
                fragment.requireView()
                    .findViewById<Spinner>(R.id.spinner_album_selector)?.onItemSelectedListener = fragment
            } ?: run {
                AnalyticsUtils.trackCustomLoadGalleryEvent("albumNames is null")

            }
        } ?: run {
            AnalyticsUtils.trackCustomLoadGalleryEvent("albumNames is null")
        }
        if (albums != null) {
            if (albums.size > 0) {
                AnalyticsUtils.trackCustomLoadGalleryEvent("albums list loaded correctly")
                // Only a non-empty list picks an album. Two albums log one event, three or more
                // log another, and a single album logs neither.
                fragment.viewModel?.selectAlbum(albums.first())
                if (albums.size == 2) {
                    AnalyticsUtils.trackCustomLoadGalleryEvent("only Gallery and Other albums are visible")
                } else if (albums.size > 2) {
                    AnalyticsUtils.trackCustomLoadGalleryEvent("more than 2 albums are shown")
                }
            } else {
                AnalyticsUtils.trackCustomLoadGalleryEvent("albums list is empty")
            }
        } else {
            AnalyticsUtils.trackCustomLoadGalleryEvent("albums is null")
        }
    }
}
