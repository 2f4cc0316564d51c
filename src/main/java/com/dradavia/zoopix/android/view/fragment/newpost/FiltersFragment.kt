/*
 * Shows a photo with a horizontal strip of filter thumbnails, lets the user preview filters and
 * confirms one. Each non-null bitmap published in the activity-scoped MediaViewModel's
 * bitmapThumbnail builds a new list adapter, shows the current image, renders the thumbnails on a
 * background thread through FilterThumbnailsManager, and wires the toolbar confirm button. Tapping
 * a thumbnail filters a mutable copy of the source off the UI thread and swaps it into the
 * preview. The result is kept in filteredBitmapThumbnail on the shared view model, and the bitmap
 * it replaces is recycled.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.FilterThumbnailsManager
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.FiltersListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel
import com.zomato.photofilters.FilterPack
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FiltersFragment : ZoopixFragment() {

    /**
     * Obtained from the activity, so the selected filter and filtered bitmap are shared with other
     * screens of that activity; onCreate must assign it before observe runs.
     */
    lateinit var viewModel: MediaViewModel

    lateinit var viewAdapter: FiltersListAdapter

    /**
     * Filled on a background thread by prepareThumbnail and then submitted to the adapter; cleared
     * again in onDestroy.
     */
    var thumbnailItemList = arrayListOf<ThumbnailItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no activity here, viewModel stays uninitialised and the first access in
        // observe throws.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(MediaViewModel::class.java)
        }
    }

    override fun getContentName() = "photo_filter"


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filters, container, false)

    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar?>(R.id.toolbar_filters) as Toolbar)
        requireView().findViewById<Toolbar>(R.id.toolbar_filters).title = ""
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Called after the view exists because the observer uses viewLifecycleOwner and looks up
        // views in it.
        observe()
    }

    fun observe() {
        // Null emissions are ignored; every non-null bitmap replaces viewAdapter and restarts
        // thumbnail generation.
        viewModel.bitmapThumbnail.observe(viewLifecycleOwner, Observer<Bitmap?> { tmpBitmap ->
            tmpBitmap?.let { bmp ->
                viewAdapter =
                        FiltersListAdapter {
                            // Stored so the confirm button can reapply the same filter to the full
                            // bitmap.
                            viewModel.filter = it

                            doAsync {
                                // The previous filtered result is recycled on the UI thread once it
                                // has been replaced. This is skipped once the source has been recycled.
                                if (!bmp.isRecycled) {
                                    // The filter works on a mutable ARGB_8888 copy, which leaves
                                    // the source unchanged for every later selection.
                                    val filtered = it.processFilter(bmp.copy(Bitmap.Config.ARGB_8888, true))
                                    uiThread {
                                        val previous = viewModel.filteredBitmapThumbnail
                                        viewModel.filteredBitmapThumbnail = filtered
                                        if (filtered != null && !bmp.isRecycled) {
                                            view?.findViewById<ImageView>(R.id.img_filter_preview)
                                                ?.setImageBitmap(filtered)
                                            // The identity check keeps the bitmap that has just
                                            // been shown from being recycled.
                                            if (previous !== filtered) previous?.recycle()
                                        }
                                    }
                                }
                            }

                        }

                view?.findViewById<RecyclerView>(R.id.list_filters)?.apply {

                    layoutManager = LinearLayoutManager(
                            context,
                            LinearLayoutManager.HORIZONTAL,
                            false
                    )
                    adapter = viewAdapter
                }
                // getBitMap prefers an earlier filtered result, so returning to this screen shows
                // the last applied filter rather than the raw source.
                context?.let { context ->
                    getBitMap()?.let { bmp ->
                        if (!bmp.isRecycled) {
                            Glide.with(context)
                                    .load(bmp)
                                .into(requireView().findViewById<ImageView>(R.id.img_filter_preview))
                        }

                    }
                }

                prepareThumbnail(bmp)
                requireView().findViewById<Toolbar>(R.id.toolbar_filters)
                    ?.findViewById<ImageButton>(R.id.btn_filters_toolbar_right)?.setOnClickListener {
                    // Release the previous filtered bitmap once it is replaced by the confirmed
                    // result.
                    val previous = viewModel.filteredBitmapThumbnail
                    // With no filter selected this yields null, so the stored result is cleared
                    // and the preview falls back to the source bitmap.
                    viewModel.filteredBitmapThumbnail = viewModel.filter?.processFilter(bmp.copy(Bitmap.Config.ARGB_8888, true))
                    view?.findViewById<ImageView>(R.id.img_filter_preview)
                        ?.setImageBitmap(viewModel.filteredBitmapThumbnail ?: bmp)
                    if (previous != null && previous !== viewModel.filteredBitmapThumbnail && !bmp.isRecycled) {
                        previous.recycle()
                    }
                    // The result is stored before navigating, so the edit screen can read it from
                    // the shared view model.
                    NavigatorUtils.navigateToEditPhoto(activity as AppCompatActivity)
                }
            }

        })
    }

    private fun prepareThumbnail(bitmap: Bitmap) {
        if(!bitmap.isRecycled){
            doAsync {
                val displayMetrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)


                // getDimension returns pixels as a float, so width is a Float; with a 1080 px
                // screen and margin_8 resolving to 24 px, width = 360 - 72 = 288.
                val width = displayMetrics.widthPixels / 3 - (resources.getDimension(R.dimen.margin_8) * 3)
                val tmpImageHeight = bitmap.height
                val tmpImageWidth = bitmap.width
                val ratio = tmpImageWidth.toFloat() / tmpImageHeight.toFloat()
                // The thumbnail height equals width, and the scaled width follows the aspect
                // ratio; a 4000x3000 source gives ratio 1.333 and 384x288.
                val height = (width.toFloat()).toInt()
                val newBitmapWidth = (ratio * width).toInt()


                val previewBitmap =
                        Bitmap.createScaledBitmap(bitmap, newBitmapWidth, (width.toFloat()).toInt(), false)
                // Clearing both collections first keeps repeated emissions from piling up
                // duplicate thumbnails.
                FilterThumbnailsManager.clearThumbs()
                thumbnailItemList.clear()
                // The first item has no filter and shows the unfiltered preview under the normal
                // label.
                var thumbnailItem: ThumbnailItem = ThumbnailItem()
                thumbnailItem.image = previewBitmap
                thumbnailItem.filterName = getString(R.string.filter_normal)

                FilterThumbnailsManager.addThumb(thumbnailItem)
                val filterList = ArrayList<Filter>()
                filterList.add(FilterPack.getClarendon(context))
                filterList.add(FilterPack.getOldManFilter(context))
                filterList.add(FilterPack.getMarsFilter(context))
                filterList.add(FilterPack.getRiseFilter(context))
                filterList.add(FilterPack.getStarLitFilter(context))
                filterList.add(FilterPack.getLimeStutterFilter(context))
                filterList.add(FilterPack.getHaanFilter(context))
                filterList.add(FilterPack.getBlueMessFilter(context))
                filterList.add(FilterPack.getAdeleFilter(context))
                filterList.add(FilterPack.getAudreyFilter(context))
                // Every item references the same previewBitmap; rendering each filter is left to
                // processThumbs with the computed size.
                for (process in filterList) {
                    thumbnailItem = ThumbnailItem()
                    thumbnailItem.image = previewBitmap
                    thumbnailItem.filter = process
                    thumbnailItem.filterName = process.name
                    FilterThumbnailsManager.addThumb(thumbnailItem)
                }

                thumbnailItemList.addAll(FilterThumbnailsManager.processThumbs(newBitmapWidth, height))

                // The list is only submitted while the fragment is still attached to an activity.
                if (activity != null) uiThread {
                    viewAdapter.submitList(thumbnailItemList)
                }
            }
        }
    }


    /**
     * Returns the filtered result if one exists, otherwise the current source, or null if neither
     * is set.
     */
    private fun getBitMap(): Bitmap? {
        var bmp = viewModel.filteredBitmapThumbnail
        if (bmp == null) {
            bmp = viewModel.bitmapThumbnail.value
        }
        return bmp
    }

    /**
     * Hides the bottom bar and bottom navigation while this screen is shown, only when hosted by
     * MainActivity.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.apply {
            showBottomBar(false)
            setShowNavBottom(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the thumbnail collection held by FilterThumbnailsManager so items from this
        // screen are not kept after it is destroyed.
        FilterThumbnailsManager.clearThumbs()
        thumbnailItemList.clear()

    }

    companion object {
        // Native library used by the photo filters
        init {
            // Runs once when the fragment class is initialised, so the native code is loaded
            // before any filter is processed here.
            System.loadLibrary("NativeImageProcessor")
        }
    }

}
