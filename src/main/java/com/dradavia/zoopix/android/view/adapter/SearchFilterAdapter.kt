/*
 * Shows search categories as a row of chips in a RecyclerView. Any category whose searchTerm is
 * "zootivity" gets a button layout that only forwards clicks. Every other category gets a chip
 * with its name, an optional icon at the left or top, and a highlight when it is selected.
 * Clicking a chip records it in selectedCategory, calls onItemClickListener and rebinds every row,
 * so the highlight moves to the new chip. The bind code reads iconPosition and highlightColor each
 * time, so changes to them show on the next rebind.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.GlideApp

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class SearchFilterAdapter(
    categories: List<SearchCategory2>,
    var iconPosition: IconPosition? = null,
    var highlightColor: Int? = null,
    initialSelectedCategory: SearchCategory2? = null,
    var onItemClickListener: (SearchCategory2) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The JVM setter is renamed so it does not clash with the explicit setCategories below, which
     * compiles to the same signature.
     */
    @set:JvmName("changeCategories") var categories = categories

    /**
     * Only searchTerm is compared to decide highlighting. Null means no chip is highlighted unless
     * a filter's searchTerm is also null.
     */
    @set:JvmName("changeSelectedCategory") var selectedCategory: SearchCategory2? = initialSelectedCategory

    // The screens call this setter by name.
    fun setCategories(categories: List<SearchCategory2>) {
        // Neither setter notifies the adapter, so callers must trigger a refresh for the rows to
        // change.
        this.categories = categories
    }

    // The screens call this setter by name.
    fun setSelectedCategory(selectedCategory: SearchCategory2?) {
        this.selectedCategory = selectedCategory
    }

    enum class IconPosition {
        left, top
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            VIEW_TYPE_CATEGORY -> {
                val view = inflater.inflate(R.layout.item_search_filter, parent, false)
                SearchFilterViewHolder(view)
            }
            else -> {
                // Any view type other than VIEW_TYPE_CATEGORY gets the zootivities button layout.
                val view = inflater.inflate(R.layout.zootivities_button, parent, false)
                ZTButtonViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun getItemViewType(position: Int): Int {
        // This is an exact, case-sensitive match. For example, "Zootivity" still gets the normal
        // category chip.
        if (categories[position].searchTerm == "zootivity") {
            return VIEW_TYPE_ZOOTIVITIES
        } else {
            return VIEW_TYPE_CATEGORY
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val category = categories[position]
        // The holder class follows from getItemViewType, so exactly one branch matches.
        if (holder is SearchFilterViewHolder)
            holder.bind(category)
        else if (holder is ZTButtonViewHolder)
            holder.bind(category)


    }
    inner class ZTButtonViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(filter: SearchCategory2) {
            itemView.setOnClickListener {
                onItemClickListener.invoke(filter)
            }
        }
    }

    inner class SearchFilterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(filter: SearchCategory2) {

            itemView.findViewById<TextView>(R.id.txt_filter_name).text = filter.name

            // Both icons are hidden first because holders are recycled and may still show an icon
            // from an earlier category. The safe calls allow a layout that lacks one of the views.
            itemView.findViewById<ImageView>(R.id.img_filter_icon_left)?.gone()
            itemView.findViewById<ImageView>(R.id.img_filter_icon_top)?.gone()

            // Icon
            val imgIcon: ImageView? = when(iconPosition) {
                    IconPosition.left -> itemView.findViewById(R.id.img_filter_icon_left)
                    IconPosition.top -> itemView.findViewById(R.id.img_filter_icon_top)
                    else -> null
            }
            // The icon is shown only when a position is set and the category has an icon.
            // Otherwise both icon views stay hidden.
            if (imgIcon != null && filter.icon != null) {
                GlideApp.with(itemView.context)
                    .load(filter.icon)
                    .into(imgIcon)
                imgIcon.visible()
            }

            itemView.setOnClickListener {
                // The selection is stored before the listener runs, and the full rebind then
                // repaints the old chip as unselected and the new one as highlighted.
                selectedCategory = filter
                onItemClickListener.invoke(filter)
                notifyDataSetChanged()
            }

            // Update color when selected
            highlightColor?.let { color ->
                val selected = (filter.searchTerm == selectedCategory?.searchTerm)

                // If highlightColor is null, this block is skipped entirely, so recycled views
                // keep whatever colors they had before.
                if (selected) {
                    // Calling mutate keeps the tint from spreading to other chips that share the
                    // same background drawable state. Nothing is tinted if the background is not a
                    // LayerDrawable.
                    val background = itemView.findViewById<LinearLayout>(R.id
                        .name_container)?.background?.mutate()
                    val backgroundShape = (background as? LayerDrawable)?.getDrawable(0)
                    backgroundShape?.setTint(color)

                    val background2 = itemView.findViewById<LinearLayout>(R.id
                        .name_container)?.background?.mutate()
                    // Layers 0 and 1 each get the same highlight color.
                    val backgroundShape2 = (background2 as? LayerDrawable)?.getDrawable(1)
                    backgroundShape2?.setTint(color)

                    itemView.findViewById<TextView>(R.id.txt_filter_name)
                        .textColor = color
                }

                // un select all others
                else {
                    // A fresh drawable replaces the background, which undoes any tint left over
                    // from a recycled, previously selected chip.
                    itemView.findViewById<LinearLayout>(R.id.name_container)?.backgroundDrawable =
                        AppCompatResources.getDrawable(
                        itemView.context, R.drawable.background_white_gray_rounded_stroke)
                    itemView.findViewById<TextView>(R.id.txt_filter_name)
                        .textColor = ContextCompat.getColor(itemView.context, R.color.darkgray)
                }
            }
        }
    }

}
