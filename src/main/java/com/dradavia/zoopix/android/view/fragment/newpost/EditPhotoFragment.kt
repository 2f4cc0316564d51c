/*
 * Lets the user adjust the brightness, contrast and saturation of a thumbnail held in an
 * activity-scoped MediaViewModel, with a live preview of each change. The committed values live in
 * the view model's brightnessFinal, contrastFinal and saturationFinal. This fragment keeps pending
 * copies of them, which the seek bars update and from which the Filter sub filters are built.
 * Tapping a tool icon opens that tool's panel and hides the toolbar's forward button, and moving a
 * seek bar redraws the preview. Done writes the pending values back to the view model, and Cancel
 * reloads them from it. Each redraw copies the source thumbnail and applies all three current
 * values together, so one adjustment never drops the others.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter

/**
 * Acts as the listener for all three seek bars, and onProgressChanged tells them apart by view id.
 */
class EditPhotoFragment : ZoopixFragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Holds the panel opened by the last tool tap, which Done and Cancel hide; it stays null until
     * the first tap.
     */
    private var currentEditView: View? = null
    /**
     * Holds the seek bar of the open panel, which Cancel moves back to currentProgress.
     */
    private var currentSeekBar: SeekBar? = null
    /**
     * Holds the mutable working copy made in onProgressChanged; each call recycles the previous
     * copy before making a new one, so only one is held at a time.
     */
    private var mutableBitmap: Bitmap? = null
    private lateinit var viewModel: MediaViewModel
    /**
     * Pending brightness as an offset from neutral 0, from -100 to 100 on a 0..200 bar;
     * onViewCreated replaces these starting values with the committed ones.
     */
    private var brightness = 0
    private var saturation: Float = 0f
    private var contrast: Float = 0f
    /**
     * Progress of the open panel's bar when the panel opened or was last confirmed; Cancel resets
     * the bar to it, which undoes the drag.
     */
    private var currentProgress: Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity shares one MediaViewModel with the activity's other fragments,
        // which is where the thumbnail and the committed values come from.
        activity?.let { viewModel = ViewModelProviders.of(it).get(MediaViewModel::class.java) }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The committed values are loaded before the seek bars are positioned below, because each
        // bar's progress is derived from these fields.
        contrast = viewModel.contrastFinal
        saturation = viewModel.saturationFinal
        brightness = viewModel.brightnessFinal

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_edit_image))
        requireView().findViewById<Toolbar>(R.id.toolbar_edit_image).title = ""
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Forward action to the publish screen; the tool handlers hide this button while a panel
        // is open, so it can be reached only after Done or Cancel.
        requireView().findViewById<Toolbar>(R.id.toolbar_edit_image).findViewById<ImageButton>(R.id.btn_edit_image_toolbar_right).setOnClickListener {
            NavigatorUtils.navigateToPublish(activity as AppCompatActivity)
        }

        context?.let {
            // The first preview already shows the thumbnail with the committed adjustments
            // applied.
            Glide.with(it).load(
                getEditedBitmap()

            ).into(requireView().findViewById(R.id.img_edit_image_preview))
        }

        // Each progress value is restored from the committed value before its listener is
        // attached, so this does not trigger onProgressChanged.
        requireView().findViewById<SeekBar>(R.id.seekbar_brightness).max = 200
        // A committed brightness of 30 gives progress 130.
        requireView().findViewById<SeekBar>(R.id.seekbar_brightness).progress = brightness + 100
        requireView().findViewById<SeekBar>(R.id.seekbar_brightness).setOnSeekBarChangeListener(this)

        // Progress 50 maps to the neutral contrast of 1.0.
        requireView().findViewById<SeekBar>(R.id.seekbar_contrast).max = 100
        // A committed contrast of 1.25 gives round(25) + 50 = 75.
        requireView().findViewById<SeekBar>(R.id.seekbar_contrast).progress =
            Math.round((contrast - 1f) * 100) + 50
        requireView().findViewById<SeekBar>(R.id.seekbar_contrast).setOnSeekBarChangeListener(this)

        // Progress 150 maps to the neutral saturation of 1.5.
        requireView().findViewById<SeekBar>(R.id.seekbar_saturation).max = 300
        // A saturation of 2.0 gives round(50) + 150 = 200, and 0.0 gives 0, the bar's lower end.
        requireView().findViewById<SeekBar>(R.id.seekbar_saturation).progress =
            Math.round((saturation - 1.5f) * 100) + 150
        requireView().findViewById<SeekBar>(R.id.seekbar_saturation).setOnSeekBarChangeListener(this)


        // The handler returns true for every event, so it consumes the whole gesture, but only
        // ACTION_DOWN opens the panel; other motion events do nothing.
        requireView().findViewById<ImageView>(R.id.btn_brightness).setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener true
            requireView().findViewById<LinearLayout>(R.id.buttons_edit_layout)?.invisible()
            requireView().findViewById<ImageButton>(R.id.btn_edit_image_toolbar_right)?.invisible()
            requireView().findViewById<LinearLayout>(R.id.saturation_layout).invisible()
            requireView().findViewById<LinearLayout>(R.id.contrast_layout).invisible()
            requireView().findViewById<SeekBar>(R.id.seekbar_brightness)?.let {
                // The pending value is read back from the bar, so the label, the field and the bar
                // agree when the panel opens; after Done or Cancel the bar holds the committed
                // position.
                brightness = requireView().findViewById<SeekBar>(R.id.seekbar_brightness).progress - 100
                requireView().findViewById<TextView>(R.id.txt_brightness_progress).text =
                    context?.getString(R.string.brightness, brightness)
                requireView().findViewById<LinearLayout>(R.id.brightness_layout).visible()
                requireView().findViewById<ConstraintLayout>(R.id.buttons_confirm_layout).visible()
                // Remembered so that Cancel can put the bar back here.
                currentProgress =
                    requireView().findViewById<SeekBar>(R.id.seekbar_brightness).progress
                currentEditView =
                    requireView().findViewById<LinearLayout>(R.id.brightness_layout)
                currentSeekBar =
                    requireView().findViewById<SeekBar>(R.id.seekbar_brightness)

                AnalyticsUtils.trackCustomEventEditPhoto("brightnees")
            }
            return@setOnTouchListener true
        }

        requireView().findViewById<ImageView>(R.id.btn_saturation).setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener true
            requireView().findViewById<LinearLayout>(R.id.buttons_edit_layout)?.invisible()
            requireView().findViewById<ImageButton>(R.id.btn_edit_image_toolbar_right)?.invisible()
            requireView().findViewById<LinearLayout>(R.id.brightness_layout).invisible()
            requireView().findViewById<LinearLayout>(R.id.contrast_layout).invisible()
            requireView().findViewById<SeekBar>(R.id.seekbar_saturation)?.let {
                // Progress 200 gives (200 - 150) * 0.01 + 1.5 = 2.0, which the label shows as 0.5
                // because it subtracts the neutral 1.5.
                saturation = (requireView().findViewById<SeekBar>(R.id.seekbar_saturation).progress
                        - 150) * .01f + 1.5f
                requireView().findViewById<TextView>(R.id.txt_saturation_progress).text =
                    context?.getString(R.string.saturation, saturation - 1.5f)
                requireView().findViewById<LinearLayout>(R.id.saturation_layout).visible()
                requireView().findViewById<ConstraintLayout>(R.id.buttons_confirm_layout).visible()
                currentProgress =
                    requireView().findViewById<SeekBar>(R.id.seekbar_saturation).progress
                currentEditView =
                    requireView().findViewById<LinearLayout>(R.id.saturation_layout)
                currentSeekBar =
                    requireView().findViewById<SeekBar>(R.id.seekbar_saturation)

                AnalyticsUtils.trackCustomEventEditPhoto("saturation")
            }
            return@setOnTouchListener true
        }

        requireView().findViewById<ImageView>(R.id.btn_contrast).setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener true
            requireView().findViewById<LinearLayout>(R.id.buttons_edit_layout)?.invisible()
            requireView().findViewById<ImageButton>(R.id.btn_edit_image_toolbar_right)?.invisible()
            requireView().findViewById<LinearLayout>(R.id.saturation_layout).invisible()
            requireView().findViewById<LinearLayout>(R.id.brightness_layout).invisible()
            requireView().findViewById<SeekBar>(R.id.seekbar_contrast)?.let {
                // Progress 75 gives 1.25, shown in the label as 0.25; the bar's 0..100 range
                // covers contrast from 0.5 to 1.5.
                contrast = (requireView().findViewById<SeekBar>(R.id.seekbar_contrast).progress
                        - 50) * .01f + 1
                requireView().findViewById<TextView>(R.id.txt_contrast_progress).text =
                    context?.getString(R.string.contrast, contrast - 1.0f)
                requireView().findViewById<LinearLayout>(R.id.contrast_layout).visible()
                requireView().findViewById<ConstraintLayout>(R.id.buttons_confirm_layout).visible()
                currentProgress =
                    requireView().findViewById<SeekBar>(R.id.seekbar_contrast).progress
                currentEditView = requireView().findViewById<LinearLayout>(R.id.contrast_layout)
                currentSeekBar =
                    requireView().findViewById<SeekBar>(R.id.seekbar_contrast)

                AnalyticsUtils.trackCustomEventEditPhoto("contrast")
            }
            return@setOnTouchListener true
        }

        // Cancel hides the panel, brings back the tool buttons and the forward button, then
        // reverts all three pending values to the committed ones.
        requireView().findViewById<Button>(R.id.btn_cancel_edit).setOnClickListener {
            requireView().findViewById<ImageButton>(R.id.btn_edit_image_toolbar_right).apply {
                visible()
            }
            requireView().findViewById<LinearLayout>(R.id.buttons_edit_layout).apply {
                visible()
            }
            currentEditView?.invisible()
            requireView().findViewById<ConstraintLayout>(R.id.buttons_confirm_layout).invisible()
            brightness = viewModel.brightnessFinal
            contrast = viewModel.contrastFinal
            saturation = viewModel.saturationFinal
            // The listener is attached, so this change of progress calls onProgressChanged, which
            // derives the active field again from the restored position; the full redraw below
            // then shows the committed look.
            currentSeekBar?.progress = currentProgress
            // The isRecycled check keeps a recycled bitmap from being set on the preview.
            getEditedBitmap()?.let { bitmap ->
                if (!bitmap.isRecycled) {
                    requireView().findViewById<ImageView>(R.id.img_edit_image_preview).apply {
                        setImageBitmap(bitmap)
                    }
                }
            }
            AnalyticsUtils.trackCustomEventEditPhoto("edit_photo_cancelled")
        }

        // Done writes all three pending fields to the view model, not only the one for the open
        // tool.
        requireView().findViewById<Button>(R.id.btn_done_edit).setOnClickListener {
            requireView().findViewById<ImageButton>(R.id.btn_edit_image_toolbar_right).apply {
                visible()
            }
            requireView().findViewById<LinearLayout>(R.id.buttons_edit_layout).apply {
                visible()
            }
            currentEditView?.invisible()
            requireView().findViewById<ConstraintLayout>(R.id.buttons_confirm_layout).invisible()
            viewModel.apply {
                brightnessFinal = brightness
                saturationFinal = saturation
                contrastFinal = contrast
            }
            // The bar's final position becomes the baseline that a later Cancel returns to.
            currentSeekBar?.progress?.let {
                currentProgress = it
            }

            getEditedBitmap()?.let { bitmap ->
                if (!bitmap.isRecycled) {
                    requireView().findViewById<ImageView>(R.id.img_edit_image_preview).apply {
                        setImageBitmap(bitmap)
                    }
                }
            }
            AnalyticsUtils.trackCustomEventEditPhoto("edit_photo_done")
        }
    }

    /**
     * Runs for user drags and for the reset in Cancel, since both change progress while the
     * listener is attached. Each call filters a fresh copy of the source, so effects do not stack
     * from one move to the next.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        mutableBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            mutableBitmap = null
        }
        // Filtering works on this copy rather than on the view model's bitmap; if there is no
        // source thumbnail, the copy is null and nothing below runs.
        mutableBitmap = getFilteredBitMap()?.copy(Bitmap.Config.ARGB_8888, true)
        mutableBitmap?.let {
            if(!it.isRecycled) {
                // Each seek bar is centred on the neutral value of its adjustment
                when (seekBar?.id) {
                    R.id.seekbar_brightness -> {
                        // Progress 0 gives -100, and progress 200 gives 100.
                        brightness = progress - 100
                        requireView().findViewById<TextView>(R.id.txt_brightness_progress).text =
                            context?.getString(R.string.brightness, brightness)
                        // A new Filter gets sub filters for all three current values, so
                        // previewing one change keeps the other two adjustments.
                        val filter = Filter()
                        setSubfilters(filter)
                        requireView().findViewById<ImageView>(R.id.img_edit_image_preview)
                            .apply {
                            setImageBitmap(filter.processFilter(it))
                        }

                    }
                    R.id.seekbar_contrast -> {
                        contrast = (progress - 50) * .01f + 1
                        requireView().findViewById<TextView>(R.id.txt_contrast_progress).text =
                            context?.getString(
                                R.string.contrast,
                                contrast - 1.0f
                            )
                        val filter = Filter()
                        setSubfilters(filter)
                        requireView().findViewById<ImageView>(R.id.img_edit_image_preview)
                            .apply {
                            setImageBitmap(filter.processFilter(it))
                        }
                    }
                    R.id.seekbar_saturation -> {
                        saturation = (progress - 150) * .01f + 1.5f
                        requireView().findViewById<TextView>(R.id.txt_saturation_progress).text =
                            context?.getString(
                                R.string.saturation,
                                saturation - 1.5f
                            )
                        val filter = Filter()
                        setSubfilters(filter)
                        requireView().findViewById<ImageView>(R.id.img_edit_image_preview)
                            .apply {
                            setImageBitmap(filter.processFilter(it))
                        }

                    }

                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    // Neutral values add no sub filter
    private fun setSubfilters(filter: Filter) {
        // Sub filters are added in the order brightness, contrast, saturation; when every value is
        // neutral, the filter gets none.
        if (brightness != 0) {
            filter.addSubFilter(
                BrightnessSubFilter(
                    brightness
                )
            )
        }
        // The exact float comparison works because a bar at its centre gives an exact result:
        // progress 50 gives (50 - 50) * 0.01 + 1 = 1.0, and progress 150 likewise gives 1.5.
        if (contrast != 1.0f) {
            filter.addSubFilter(
                ContrastSubFilter(
                    contrast
                )
            )
        }

        if (saturation != 1.5f) {
            filter.addSubFilter(
                SaturationSubfilter(
                    saturation
                )
            )
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Applies the current pending values to a fresh copy of the source; it is used for the first
     * preview and after Done or Cancel, and unlike onProgressChanged it neither keeps nor recycles
     * the copy.
     */
    private fun getEditedBitmap(): Bitmap? {
        val bitmap = getFilteredBitMap()?.copy(Bitmap.Config.ARGB_8888, true)
        val filter = Filter()
        setSubfilters(filter)
        return filter.processFilter(bitmap)
    }

    private fun getFilteredBitMap(): Bitmap? {
        // Prefers the view model's filtered thumbnail and falls back to the value of the plain
        // thumbnail LiveData; it returns null when neither is set.
        var bitmap = viewModel.filteredBitmapThumbnail
        if (bitmap == null) {
            bitmap = viewModel.bitmapThumbnail.value
        }
        return bitmap
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.apply {
            showBottomBar(false)
            setShowNavBottom(false)
        }
    }

    override fun getContentName(): String {
        return "edit_photo"
    }
}
