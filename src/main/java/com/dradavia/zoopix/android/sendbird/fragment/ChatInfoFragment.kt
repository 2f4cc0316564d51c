/*
 * Builds a help screen for group chat. It inflates a fixed layout and then, only when the host is
 * a GroupChannelActivity, hides two of that activity's header buttons. It also makes the feedback
 * line tappable and gives three description strings their icon and colour spans. Every view is
 * looked up through the host activity, not through the fragment's own view. The options menu
 * offers an exit item that runs the activity's back handling.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.sendFeedback
import com.dradavia.zoopix.android.extension.setImageSpan
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

import java.util.regex.Pattern

class ChatInfoFragment : ZoopixFragment() {

    companion object {

        /**
         * Takes no arguments, so the fragment carries no state from its creator.
         */
        fun newInstance(): ChatInfoFragment = ChatInfoFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_chat_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? GroupChannelActivity)?.also { groupActivity ->
            setHasOptionsMenu(true)
            // The ?. calls skip a button if the activity has no view with that id.
            groupActivity.findViewById<ImageView>(R.id.img_add_chat_button)?.gone()
            groupActivity.findViewById<ImageButton>(R.id.img_info_chat)?.gone()

            // Tapping first logs the "send us feedback" analytics event, then hands the
            // zoochat_feedback string to sendFeedback on the activity.
            val feedbackClickable = object : ClickableSpan() {
                override fun onClick(view: View) {
                    AnalyticsUtils.trackCustomEvent("send us feedback")
                    activity?.sendFeedback(groupActivity.getString(R.string.zoochat_feedback))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Keeps the link styling from the superclass but removes the underline.
                    ds.isUnderlineText = false
                }
            }
            val feedbackTextStr = groupActivity.getString(R.string.send_us_feedback)
            val feedbackTxt = SpannableString(feedbackTextStr).apply {
                // The span runs from 0 to the full length, so a tap anywhere on the feedback text
                // fires it.
                setSpan(
                    feedbackClickable,
                    0,
                    feedbackTextStr.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            groupActivity.findViewById<TextView>(R.id.txt_feedback).also {
                // Without a LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                it.movementMethod = LinkMovementMethod()
            }.text = feedbackTxt

            val firstTimeTextStr = groupActivity.getString(R.string.the_first_time_you_receive)
            SpannableString(firstTimeTextStr).apply {
                // Each setImageSpan call pairs a placeholder token with a drawable for the same
                // TextView, so the two tokens in this string get separate icons.
                setImageSpan(
                    groupActivity,
                    groupActivity.findViewById(
                        R.id.txt_all_new_chat
                    ),
                    ":decline:",
                    R.drawable.ic_chatrequestdetail_deny
                )
                setImageSpan(
                    groupActivity,
                    groupActivity.findViewById(
                        R.id.txt_all_new_chat
                    ),
                    ":accept:",
                    R.drawable.ic_chatrequestdetail_accept
                )
                // Color the link text in the primary color
                Pattern.compile("View all ZooChat requests >").matcher(firstTimeTextStr)
                    .apply {
                        // Colours every match of the literal phrase. If the translated string
                        // lacks that exact phrase, nothing is coloured and no error occurs.
                        while (find()) {
                            setSpan(
                                ForegroundColorSpan(groupActivity.getColor(R.color.primary)),
                                start(),
                                end(),
                                0
                            )
                        }
                    }
            }.also {
                // The text is assigned only after all spans are set, so the view receives the
                // finished string.
                groupActivity.findViewById<TextView>(R.id.txt_all_new_chat).text = it
            }

            val howToBlockStr = groupActivity.getString(R.string.how_to_block_description)
            SpannableString(howToBlockStr).apply {
                // Both calls target txt_how_to_block and insert the block and unblock icons at
                // their tokens.
                setImageSpan(
                    groupActivity,
                    groupActivity.findViewById<TextView>(R.id.txt_how_to_block),
                    ":block:",
                    R.drawable.ic_blockchat
                )
                setImageSpan(
                    groupActivity,
                    groupActivity.findViewById<TextView>(R.id.txt_how_to_block),
                    ":unblock:",
                    R.drawable.ic_unblockchat
                )
            }.also {
                groupActivity.findViewById<TextView>(R.id.txt_how_to_block).text = it
            }

            val howToDisableStr = groupActivity.getString(R.string.how_to_disable_chat_description)
            SpannableString(howToDisableStr).apply {
                // This string has only one placeholder, for the settings icon.
                setImageSpan(
                    groupActivity,
                    groupActivity.findViewById<TextView>(R.id.txt_how_to_disable),
                    ":settings:",
                    R.drawable.ic_settings_profile
                )
            }.also {
                groupActivity.findViewById<TextView>(R.id.txt_how_to_disable).text = it
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Exit runs the activity's back handling, so it behaves like the back button, and returns
        // true to consume the event. Any other item returns false so it passes on to other
        // handlers.
        when (item?.itemId) {
            R.id.option_exit -> {
                (activity as? AppCompatActivity)?.apply {
                    onBackPressed()
                }
                return true
            }
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds the items from chat_info_options to the menu that onOptionsItemSelected handles.
        inflater?.inflate(R.menu.chat_info_options, menu) ?: super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The screen name this fragment reports to its ZoopixFragment base.
     */
    override fun getContentName() = "chat_info"
}
