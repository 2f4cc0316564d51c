/*
 * Draws the pet show podium and the current-leaders button from the standings list. Each update
 * first hides all three place slots and resets their medal colour, place text and trophy. Then it
 * fills the slots whose ranking is 1, 2 or 3. A non-empty list enables the button, which opens a
 * dialog with the full standings. An empty list greys the button out. Before the first greying,
 * the button's original icon state and text colours are saved in the two fields, so a later
 * non-empty list can restore them. A null list only hides the title and disables the button.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.PetShowWinner
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.fragment.dialog.CurrentLeadersDialog
import org.jetbrains.anko.textColor

internal class PetShowLeadersObserver<T>(val fragment: PetShowFeedFragment) : Observer<List<PetShowWinner>> {
    /**
     * This holds a snapshot of the leaders icon taken before its first grey tint. It stays null
     * until an empty list arrives, and it is never cleared afterwards.
     */
    private var leadersIconState: Drawable.ConstantState? = null
    /**
     * This holds the leaders label's colours from before the first greying. It is null until then.
     */
    private var leadersTextColors: ColorStateList? = null
    override fun onChanged(list: List<PetShowWinner>?) {
        // All slots are hidden first so that a slot filled by an earlier, longer list does not
        // stay visible. For example, three leaders followed by one leader shows only place 1.
        fragment.requireView().findViewById<View>(R.id.leader_1_place).gone()
        fragment.requireView().findViewById<View>(R.id.leader_2_place).gone()
        fragment.requireView().findViewById<View>(R.id.leader_3_place).gone()

        // This requires the fragment to be attached to an AppCompatActivity, because the cast is
        // not nullable.
        val activity = fragment.activity as AppCompatActivity
        fragment.requireView().findViewById<View>(R.id.leader_1_place).findViewById<TextView>(R.id.txt_place).textColor = ContextCompat.getColor(activity, R.color.gold)
        fragment.requireView().findViewById<View>(R.id.leader_1_place).findViewById<TextView>(R.id.txt_place).text = activity.getString(R.string.first_place)
        fragment.requireView().findViewById<View>(R.id.leader_1_place).findViewById<ImageView>(R.id.img_award).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_trophy_awards_gold))

        fragment.requireView().findViewById<View>(R.id.leader_2_place).findViewById<TextView>(R.id.txt_place).textColor = ContextCompat.getColor(activity, R.color.silver)
        fragment.requireView().findViewById<View>(R.id.leader_2_place).findViewById<TextView>(R.id.txt_place).text = activity.getString(R.string.second_place)
        fragment.requireView().findViewById<View>(R.id.leader_2_place).findViewById<ImageView>(R.id.img_award).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_trophy_awards_silver))

        fragment.requireView().findViewById<View>(R.id.leader_3_place).findViewById<TextView>(R.id.txt_place).textColor = ContextCompat.getColor(activity, R.color.bronze)
        fragment.requireView().findViewById<View>(R.id.leader_3_place).findViewById<TextView>(R.id.txt_place).text = activity.getString(R.string.third_place)
        fragment.requireView().findViewById<View>(R.id.leader_3_place).findViewById<ImageView>(R.id.img_award).setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_trophy_awards_bronze))

        if (list != null) {
            list.forEach { leader ->
                val leaderPlaceView: View? = when (leader.ranking) {
                    1 -> fragment.requireView().findViewById(R.id.leader_1_place)
                    2 -> fragment.requireView().findViewById(R.id.leader_2_place)
                    3 -> fragment.requireView().findViewById(R.id.leader_3_place)
                    else -> null
                }

                if (leaderPlaceView != null) {
                    // The container is shown once any entry lands in a slot. It is never hidden in
                    // this method.
                    fragment.requireView().findViewById<LinearLayout>(R.id.linear_leaders)?.visible()

                    leaderPlaceView.visible()
                    ImageUtils.loadImgPostWithThumb(activity, leader.image, leaderPlaceView.findViewById(R.id.img_post), ImageSize.MEDIUM)
                    // The click builds a minimal Post with only the id and the image size, which
                    // is what this navigation call is given.
                    leaderPlaceView.findViewById<ImageView>(R.id.img_post).setOnClickListener {
                        val post = Post(leader.id)
                        post.imageWidth = leader.imageWidth
                        post.imageHeight = leader.imageHeight
                        NavigatorUtils.navigateToPetShowPostDetail(activity, post, false, true)
                    }
                    leaderPlaceView.findViewById<TextView>(R.id.txt_username).text = leader.pet?.username
                }
            }
            // This checks whether the list is empty, not whether any slot was filled. A list
            // holding only rank 4 and lower still shows the title and enables the button, while
            // the podium stays hidden.
            if (!list.isEmpty()) {
                fragment.requireView().findViewById<TextView>(R.id.txt_title).visible()
                fragment.requireView().findViewById<TextView>(R.id.txt_title).text = fragment.getString(R.string.current_ranking)
                fragment.requireView().findViewById<LinearLayout>(R.id.btn_leaders).isEnabled = true
                // The icon and colours are restored only if they were saved by an earlier empty
                // list. newDrawable builds a fresh, untinted drawable from the snapshot on each
                // call.
                leadersIconState?.let { fragment.requireView().findViewById<ImageView>(R.id.btn_leaders_icon).setImageDrawable(it.newDrawable(activity.resources)) }
                leadersTextColors?.let { fragment.requireView().findViewById<TextView>(R.id.txt_leaders).setTextColor(it) }
                fragment.requireView().findViewById<LinearLayout>(R.id.btn_leaders).setOnClickListener {
                    val dialog = CurrentLeadersDialog()

                    val args = Bundle()
                    // The dialog reads the view model's standings when the button is clicked. That
                    // value can be newer than the list drawn by this call.
                    args.putSerializable("leaders", fragment.viewModel.currentStandingsLiveData.value as ArrayList<PetShowWinner>)
                    dialog.arguments = args
                    dialog.show(fragment.fragmentManager, "leaders dialog")
                    AnalyticsUtils.trackCustomEvent("petshow - current leaders")
                }
            } else {
                fragment.requireView().findViewById<TextView>(R.id.txt_title).gone()
                // A private copy, since the grey tint below can write into the icon's own state.
                if (leadersIconState == null) leadersIconState = fragment.requireView().findViewById<ImageView>(R.id.btn_leaders_icon).drawable.constantState?.newDrawable(activity.resources)?.mutate()?.constantState
                // Both originals are saved only once. Later empty lists therefore cannot overwrite
                // them with the grey already applied.
                if (leadersTextColors == null) leadersTextColors = fragment.requireView().findViewById<TextView>(R.id.txt_leaders).textColors
                fragment.requireView().findViewById<ImageView>(R.id.btn_leaders_icon).drawable.mutate().setTint(ContextCompat.getColor(activity, R.color.gray))
                fragment.requireView().findViewById<TextView>(R.id.txt_leaders).setTextColor(ContextCompat.getColor(activity, R.color.gray))
                fragment.requireView().findViewById<LinearLayout>(R.id.btn_leaders).isEnabled = false
            }
        } else {
            // Unlike the empty case, nothing is greyed or saved here. The button keeps whatever
            // colours it currently shows and is only disabled.
            fragment.requireView().findViewById<TextView>(R.id.txt_title).gone()
            fragment.requireView().findViewById<LinearLayout>(R.id.btn_leaders).isEnabled = false
        }
    }
}
