/*
 * Builds the pet-show explainer dialog from an inflated layout and logs an analytics event when it
 * is created. Four text lines each get the same star marker through setImageSpan before being
 * shown. The last line carries a clickable span that logs a content view, then opens either the
 * pet-show feed or the best-in-show screen depending on the current pet-show status, and closes
 * the dialog. An exit icon also closes it.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.setImageSpan
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

class LearnMorePetShowDialog : BaseDialogFragment() {

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        AnalyticsUtils.trackCustomEvent("dialog_learn_more_petshow")

        // The activity serves as the context for the builder and the inflater, so without it no
        // dialog can be built and creation fails loudly.
        val activity = activity
            ?: throw IllegalStateException("LearnMorePetShowDialog: activity can not be null")

        val context: Context = activity
        val builder = AlertDialog.Builder(context, R.style.AlertDialogWhiteTheme)
        // The view has no parent here; the builder attaches it as the dialog's content.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_learn_more_petshow, null)

        val exitView = view.findViewById<ImageView>(R.id.img_exit)
        exitView.setOnClickListener { dialog?.dismiss() }

        // txt_all_pets
        val allPets = SpannableString(getString(R.string.all_pets_are_welcome_to_participate))
        // This block and the three after it pass the same ":star:" token and drawable, each with
        // its own target TextView, before the text is assigned.
        allPets.setImageSpan(
            context,
            view.findViewById(R.id.txt_all_pets),
            ":star:",
            R.drawable.explore_petshowstar_icon
        )
        view.findViewById<TextView>(R.id.txt_all_pets).text = allPets


        // txt_upload
        val upload = SpannableString(getString(R.string.upload_a_photo_or_video_to_enter))
        upload.setImageSpan(
            context,
            view.findViewById(R.id.txt_upload),
            ":star:",
            R.drawable.explore_petshowstar_icon
        )
        view.findViewById<TextView>(R.id.txt_upload).text = upload


        // txt_vote
        val vote = SpannableString(getString(R.string.vote_for_your_favorites_entries))
        vote.setImageSpan(
            context,
            view.findViewById(R.id.txt_vote),
            ":star:",
            R.drawable.explore_petshowstar_icon
        )
        view.findViewById<TextView>(R.id.txt_vote).text = vote


        // txt_collect
        val collect = SpannableString(getString(R.string.collect_awards_and_win_prizes))
        collect.setImageSpan(
            context,
            view.findViewById(R.id.txt_collect),
            ":star:",
            R.drawable.explore_petshowstar_icon
        )
        view.findViewById<TextView>(R.id.txt_collect).text = collect


        // txt_to_learn_more
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {

                // If the context is not an AppCompatActivity, the click does nothing and the
                // dialog stays open.
                val activity = this@LearnMorePetShowDialog.context as? AppCompatActivity ?: return

                AnalyticsUtils.trackContentView(
                    activity,
                    "visit_petshow_from_learn_more_dialog",
                    "dialog"
                )

                val status =
                    UserUtils.getPetShowStatus(this@LearnMorePetShowDialog.activity as AppCompatActivity)?.current

                val statusIsOpen = status?.isOpen

                // Only an explicit true opens the feed. A null status, a null isOpen or false all
                // lead to best-in-show.
                if (statusIsOpen == null) {
                    NavigatorUtils.navigateToBestInShow(activity, true)
                } else {
                    if (statusIsOpen) {
                        NavigatorUtils.navigateToPetShowFeed(activity, true)
                    } else {
                        NavigatorUtils.navigateToBestInShow(activity, true)

                    }
                }
                // Runs after either navigation call, but not on the early return above.
                dialog?.dismiss()

            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link keeps the text's own look, drawn bold instead of underlined.
                ds.isUnderlineText = false
                ds.isFakeBoldText = true
            }
        }

        val toLearnMore = resources.getString(R.string.to_learn_more_visit_the_petshow)
        val visitPetShowSpan = SpannableString(toLearnMore)
        // The span starts two characters past the first comma, skipping the comma and one space,
        // and runs to the end. For "A, B", the comma is at 1, so the span covers index 3 onward
        // ("B"). With no comma, indexOf gives -1 and the span starts at 1.
        visitPetShowSpan.setSpan(
            clickableSpan,
            toLearnMore.indexOf(",") + 2,
            toLearnMore.length,
            0
        )
        val txtToLearnMoreView = view.findViewById<TextView>(R.id.txt_to_learn_more)
        txtToLearnMoreView.setText(visitPetShowSpan, TextView.BufferType.SPANNABLE)
        // Without a movement method, taps on the text never reach the ClickableSpan.
        txtToLearnMoreView.movementMethod = LinkMovementMethod()


        builder.setView(view)
        return builder.create()
    }
}
