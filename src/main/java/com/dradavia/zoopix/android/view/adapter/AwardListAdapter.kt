/*
 * Shows paged awards, each row with a post image, an award badge and an end date. It plugs into
 * NetworkAwarePagedAdapter by supplying the item view holder and an AwardDiffCallback, and it
 * passes the retry callback up to that base class. Award rows are filled in only after the base
 * class has bound each position.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Award
import com.dradavia.zoopix.android.model.AwardType
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.view.adapter.diff.AwardDiffCallback

class AwardListAdapter(
    retry: () -> Unit
) : NetworkAwarePagedAdapter<Award>(retry, AwardDiffCallback()) {

  override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_award, parent, false)
    return ItemViewHolder(view)
  }

  /**
   * super runs first for every holder. After that, only ItemViewHolder instances are filled from
   * getItem, and other holder types get nothing more here.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    super.onBindViewHolder(holder, position)
    (holder as? ItemViewHolder)?.bind(getItem(position))
  }

  class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * When the item is null, no view is changed and bind returns null; otherwise it returns Unit.
     */
    fun bind(item: Award?): Unit? {
      return item?.let {
        // ImageUtils.loadImgPostWithThumb loads item.image into img_post and asks for
        // ImageSize.LARGE.
        ImageUtils.loadImgPostWithThumb(
            itemView.context,
            item.image,
            itemView.findViewById(R.id.img_post),
            ImageSize.LARGE
        )
        // Gold, Silver and Bronze each show their own trophy drawable and hide the ribbon. Top10
        // hides the trophy and shows the ribbon instead. Any other award value changes neither
        // view.
        when (item.award) {
          AwardType.Gold -> {
            itemView.findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_gold)
            itemView.findViewById<ImageView>(R.id.img_award).visible()
            itemView.findViewById<ImageView>(R.id.img_ribbon).invisible()
          }
          AwardType.Silver -> {
            itemView.findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_silver)
            itemView.findViewById<ImageView>(R.id.img_award).visible()
            itemView.findViewById<ImageView>(R.id.img_ribbon).invisible()
          }
          AwardType.Bronze -> {
            itemView.findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_bronze)
            itemView.findViewById<ImageView>(R.id.img_award).visible()
            itemView.findViewById<ImageView>(R.id.img_ribbon).invisible()
          }
          AwardType.Top10 -> {
            itemView.findViewById<ImageView>(R.id.img_award).invisible()
            itemView.findViewById<ImageView>(R.id.img_ribbon).visible()
          }
          else -> {
          }
        }

        // The date line shows item.endAt as formatted by DateTimeUtils.formatPetShowTime, and it
        // is set for every non-null item whatever its award type.
        itemView.findViewById<TextView>(R.id.txt_date).text = DateTimeUtils.formatPetShowTime(item.endAt)
      }

    }
  }

}
