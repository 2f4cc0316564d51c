/*
 * Shows a paged RecyclerView list of pet show results, and the row at position 0 also hosts a
 * horizontal nested list of the most awarded pets. onCreateItemViewHolder inflates
 * item_petshow_result, and onBindViewHolder first calls the network-aware base class and then
 * ItemViewHolder.bind with getItem(position). bind resets views that recycled holders may still
 * carry, applies one of three theme styles, then fills the date and the three winner slots.
 * mostAwardedList is state shared by the adapter and every holder; assigning it rebinds row 0 so
 * the nested widget picks up the new list.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.MostAwarded
import com.dradavia.zoopix.android.model.PetShowResult
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.GlideApp
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.adapter.diff.PetShowResultDiffCallback

import kotlinx.android.synthetic.main.item_petshow_result.view.*

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.withAlpha

import timber.log.Timber

/**
 * The retry lambda and a PetShowResultDiffCallback are handed straight to
 * NetworkAwarePagedAdapter; this class does not call retry itself.
 */
class BestInShowListAdapter(retry: () -> Unit) : NetworkAwarePagedAdapter<PetShowResult>(retry, PetShowResultDiffCallback()) {
    /**
     * Read only by the holder bound at position 0; while it is null, the widget container is shown
     * but its nested list is left as it was.
     */
    var mostAwardedList: PagedList<MostAwarded>? = null
        /**
         * The JVM name is changed so the generated setter does not clash with the explicit
         * setMostAwardedList below, which has the same signature; notifying item 0 makes row 0 run
         * bind again.
         */
        @JvmName("changeMostAwardedList") set(value) {
            field = value
            notifyItemChanged(0)
        }

    // The screens call this setter by name.
    fun setMostAwardedList(mostAwardedList: PagedList<MostAwarded>?) {
        // Assigns through the property, so notifyItemChanged(0) still fires.
        this.mostAwardedList = mostAwardedList
    }

    /**
     * Declared inner so bind can read the adapter's mostAwardedList.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Both lateinit fields are assigned in bindWidget before their only use, and they are
         * replaced on every call that has a non-null list.
         */
        private lateinit var mostAwardedViewAdapter: MostAwardedListAdapter
        private lateinit var mostAwardedViewManager: RecyclerView.LayoutManager

        /**
         * Builds a fresh MostAwardedListAdapter and horizontal LinearLayoutManager on each bind of
         * row 0, then hands the nested list the current items; a null list skips all of it.
         */
        private fun bindWidget() {
            mostAwardedList?.let {
                // Most Pet Awarded RecyclerView
                mostAwardedViewAdapter = MostAwardedListAdapter()
                mostAwardedViewManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)

                itemView.list_most_awarded.apply {
                    // use a linear layout manager
                    layoutManager = mostAwardedViewManager

                    // specify an viewAdapter
                    adapter = mostAwardedViewAdapter

                    // To disable Scrolling
                    isNestedScrollingEnabled = false
                }
                // An empty paged list hides textView, and any item shows it, e.g. size 0 gives
                // gone and size 3 gives visible.
                if (it.size == 0) {
                    itemView.textView.gone()
                } else {
                    itemView.textView.visible()
                }
                // snapshot() passes the items the PagedList currently holds as a plain List, which
                // is the type mostAwardedPets takes.
                mostAwardedViewAdapter.mostAwardedPets = it.snapshot()
            }
        }

        fun bind(item: PetShowResult?): Boolean {
            // Hidden first because holders are recycled: a holder once bound at position 0 would
            // otherwise keep the widget when reused at position 5.
            itemView.widget_most_awarded_pets?.gone()
            if (adapterPosition == 0) {
                itemView.widget_most_awarded_pets?.visible()
                bindWidget()
            }

            // For a null item, only the widget handling above runs.
            if (item != null) {
                item.petShow?.let {
                    // These resets come before the theme branch so a recycled holder drops the
                    // banner, gradient, theme image and date colour of the row it showed before.
                    itemView.banner_background?.gone()
                    itemView.view_gradient?.gone()
                    itemView.img_theme?.gone()
                    itemView.txt_date?.textColor = ContextCompat.getColor(itemView.context, R.color.darkest_gray)

                    // usingNewCustomTheme is tested first, so it wins when both theme flags are
                    // true.
                    when {
                        // Defaults are set first, so any optional image or colour missing from
                        // newTheme leaves these values in place.
                        it.usingNewCustomTheme -> {
                            itemView.petshow_result_container.backgroundColor = ContextCompat.getColor(itemView.context, R.color.colorPrimary)
                            itemView.txt_view_petshow.backgroundColor = ContextCompat.getColor(itemView.context, R.color.primary)
                            itemView.txt_petshow.textColor = ContextCompat.getColor(itemView.context, R.color.darkest_gray)
                            it.newTheme?.let {
                                it.headerBackground?.let {
                                    // Only the small header image is loaded, and the banner and
                                    // gradient become visible only when that URL is non-null.
                                    it.small?.let {
                                        GlideApp.with(itemView.context)
                                                .load(it)
                                                .into(itemView.banner_background)
                                        itemView.banner_background?.visible()
                                        itemView.view_gradient?.visible()
                                    }
                                }
                                // Each colour is parsed on its own. Color.parseColor throws
                                // IllegalArgumentException on bad input, e.g. "#1A2B3C" parses but
                                // "#12" throws, so one bad value leaves only that view on its
                                // default colour.
                                it.textColors?.let { itemTextColors ->
                                    itemTextColors.colorThe?.let {
                                        try {
                                            itemView.txt_date?.textColor = Color.parseColor(it)
                                        } catch (e: Exception) {
                                            // Logs only when a Timber tree has been planted.
                                            if (Timber.treeCount() > 0) {
                                                Timber.e(e, "Failed to parse colorThe: $it on BestInShowListAdapter")
                                            }
                                        }
                                    }
                                    itemTextColors.colorPetShowTitle?.let {
                                        try {
                                            // A single parse colours both the theme title text and
                                            // the background of txt_view_petshow.
                                            val color = Color.parseColor(it)
                                            itemView.txt_petshow_theme_title?.textColor = color
                                            itemView.txt_view_petshow.backgroundColor = color
                                        } catch (e: Exception) {
                                            if (Timber.treeCount() > 0) {
                                                Timber.e(e, "Failed to parse colorPetShowTitle: $it on BestInShowListAdapter")
                                            }
                                        }
                                    }
                                    itemTextColors.colorPetShowLogo?.let {
                                        try {
                                            itemView.txt_petshow?.textColor = Color.parseColor(it)
                                        } catch (e: Exception) {
                                            if (Timber.treeCount() > 0) {
                                                Timber.e(e, "Failed to parse colorPetShowLogo: $it on BestInShowListAdapter")
                                            }
                                        }
                                    }
                                }
                                // Blank covers "" and whitespace, so "  " hides the title,
                                // "Spring" shows it, and null falls to the else branch and hides
                                // it too.
                                val themeTitle = it.title
                                when {
                                    themeTitle?.isBlank() == true -> itemView.txt_petshow_theme_title?.gone()
                                    themeTitle?.isNotEmpty() == true -> {
                                        itemView.txt_petshow_theme_title?.text = themeTitle
                                        itemView.txt_petshow_theme_title?.visible()
                                    }
                                    else -> {
                                        itemView.txt_petshow_theme_title?.gone()
                                    }
                                }
                            }
                        }
                        // The older theme style: tertiaryColor tints the container and
                        // secondaryColor colours both the view button background and the logo
                        // text.
                        it.usingCustomTheme -> {
                            it.theme?.let {
                                if (it.tertiaryColor != null) {
                                    try {
                                        // withAlpha(128) replaces the alpha byte, so "#336699"
                                        // becomes about 50% opaque over whatever lies behind the
                                        // container.
                                        itemView.petshow_result_container.backgroundColor = Color.parseColor(it.tertiaryColor).withAlpha(128)
                                    } catch (e: Exception) {
                                        if (Timber.treeCount() > 0) {
                                            Timber.e(e, "Failed to parse tertiaryColor: ${it.tertiaryColor} on BestInShowListAdapter")
                                        }
                                    }
                                }
                                if (it.secondaryColor != null) {
                                    try {
                                        val color = Color.parseColor(it.secondaryColor)
                                        itemView.txt_view_petshow.backgroundColor = color
                                        itemView.txt_petshow.textColor = color
                                    } catch (e: Exception) {
                                        if (Timber.treeCount() > 0) {
                                            Timber.e(e, "Failed to parse secondaryColor: ${it.secondaryColor} on BestInShowListAdapter")
                                        }
                                    }
                                }
                                // A null or empty feedHeaderTitle hides the title; a shown title
                                // is forced to darkest_gray.
                                if (it.feedHeaderTitle?.isNotEmpty() == true) {
                                    itemView.txt_petshow_theme_title?.textColor = ContextCompat.getColor(itemView.context, R.color.darkest_gray)
                                    itemView.txt_petshow_theme_title.text = it.feedHeaderTitle
                                    itemView.txt_petshow_theme_title.visible()
                                } else {
                                    itemView.txt_petshow_theme_title?.gone()
                                }
                                // The theme image is made visible and loaded with headerDecoLeft
                                // without any null check on that value.
                                itemView.img_theme.visible()
                                GlideApp.with(itemView)
                                        .load(it.headerDecoLeft)
                                        .into(itemView.img_theme)
                            }
                        }
                        else -> {
                            // Without any custom theme, the row gets the default colours and the
                            // theme title and image are hidden.
                            itemView.petshow_result_container.backgroundColor = ContextCompat.getColor(itemView.context, R.color.colorPrimary)
                            itemView.txt_view_petshow.backgroundColor = ContextCompat.getColor(itemView.context, R.color.primary)
                            itemView.txt_petshow.textColor = ContextCompat.getColor(itemView.context, R.color.darkest_gray)

                            itemView.txt_petshow_theme_title.gone()
                            itemView.img_theme.gone()
                        }
                    }
                }
                // item.createdAt is formatted by DateTimeUtils.formatPetShowTime.
                itemView.txt_date.text = DateTimeUtils.formatPetShowTime(item.createdAt)
                // The gold trophy is set again on every bind.
                itemView.img_award_1_place.setImageResource(R.drawable.ic_trophy_awards_gold)

                // Winner 1
                itemView.txt_username_1_place.text = ""
                // The name is cleared, the overlay made invisible and the image emptied before
                // loading, so a recycled holder never shows the previous row's winner. First place
                // uses the large image size.
                itemView.img_deleted_post_1?.invisible()
                itemView.img_post_1_place?.setImageDrawable(null)
                item.petShowPost1Place?.image?.large?.let {
                    // The lambda hides the deleted-post overlay whenever loadBestInShowImgPost
                    // invokes it.
                    ImageUtils.loadBestInShowImgPost(itemView.context, it, itemView.img_post_1_place) {
                        itemView.img_deleted_post_1?.gone()
                    }
                }
                // With no large image, only the overlay icon is shown; unlike places 2 and 3, the
                // post view stays empty instead of getting deleted_image.
                if (item.petShowPost1Place?.image?.large == null) {
                    itemView.img_deleted_post_1?.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_deletedpost))
                    itemView.img_deleted_post_1?.visible()
                }
                item.petShowPost1Place?.pet?.let { pet ->
                    itemView.txt_username_1_place.text = pet.username
                }

                // Winner 2
                itemView.txt_2_winner_username.text = ""
                itemView.img_deleted_post_2?.invisible()
                itemView.img_post_2_place?.setImageDrawable(null)
                // Second and third place load the medium image size, not the large one.
                item.petShowPost2Place?.image?.medium?.let {
                    ImageUtils.loadBestInShowImgPost(itemView.context, it, itemView.img_post_2_place) {
                        itemView.img_deleted_post_2?.gone()
                    }
                }
                if (item.petShowPost2Place?.image?.medium == null) {
                    // A missing medium image puts the deleted_image drawable in the post view and
                    // shows the deleted-post icon over it.
                    itemView.img_post_2_place?.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.deleted_image))
                    itemView.img_deleted_post_2?.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_deletedpost))
                    itemView.img_deleted_post_2?.visible()
                }
                item.petShowPost2Place?.pet?.let { pet ->
                    itemView.txt_2_winner_username.text = pet.username
                }

                // Winner 3
                itemView.txt_3_winner_username.text = ""
                itemView.img_deleted_post_3?.invisible()
                itemView.img_post_3_place?.setImageDrawable(null)
                item.petShowPost3Place?.image?.medium?.let {
                    ImageUtils.loadBestInShowImgPost(itemView.context, it, itemView.img_post_3_place) {
                        itemView.img_deleted_post_3?.gone()
                    }
                }
                if (item.petShowPost3Place?.image?.medium == null) {
                    itemView.img_post_3_place?.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.deleted_image))
                    itemView.img_deleted_post_3?.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_deletedpost))
                    itemView.img_deleted_post_3?.visible()
                }
                item.petShowPost3Place?.pet?.let { pet ->
                    itemView.txt_3_winner_username.text = pet.username
                }

                // The listener is replaced on each bind, so it always captures this item's
                // petShowId. The cast requires the row's context to be an AppCompatActivity, and
                // throws otherwise.
                itemView.petshow_result_container.setOnClickListener {
                    NavigatorUtils.navigateToPetShowHistory(itemView.context as AppCompatActivity, item.petShowId)
                }
            }

            // Always returns true; onBindViewHolder ignores the result.
            return true
        }
    }

    /**
     * Inflating with the parent but not attaching lets the row take the parent's layout params
     * while RecyclerView attaches it itself.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int):
            ItemViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_petshow_result, parent, false)
        return ItemViewHolder(v)
    }

    /**
     * The base class binds first; holders of any other type are left to that call alone.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is ItemViewHolder) {
            // getItem can return null, and bind handles that by only setting up the position 0
            // widget.
            holder.bind(getItem(position))
        }
    }
}
