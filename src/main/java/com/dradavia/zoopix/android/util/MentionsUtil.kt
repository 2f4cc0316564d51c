/*
 * Builds a styled, clickable SpannableString from a post's text and installs it on a TextView. The
 * single public method optionally prefixes an author name, then layers spans for the author,
 * @mentions, #hashtags, link placeholders and a font over that combined body string, using the
 * private regex helper for mention and hashtag ranges. Mention taps look up the profile by
 * username in the background before navigating, hashtag taps route to an explore filter or hashtag
 * posts, and link taps open an external app or a web view. Taps that the TextView reports with no
 * selection go to the optional listener, or else expand an ExpandableTextView.
 */
package com.dradavia.zoopix.android.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Link
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.repository.PetsRepository
import com.dradavia.zoopix.android.view.ExpandableTextView
import com.dradavia.zoopix.android.view.activity.WebViewActivity

import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread

import timber.log.Timber

/**
 * Holds no state of its own; all per-text state lives in the span objects created for each call.
 */
object MentionsUtil {

    /**
     * Mention and author taps cast context to AppCompatActivity. When textView is null, the method
     * does nothing at all.
     */
    fun setTextWithMentionsAndHashTags(
        context: Context,
        textView: TextView?,
        text: String,
        author: Pet? = null,
        onNormalTextClickListener: (() -> Unit)? = null,
        isTextExpanded: Boolean = false,
        links: ArrayList<Link>? = null
    ) {
        textView?.setOnClickListener {
            if (textView.selectionStart == -1 && textView.selectionEnd == -1) {
                // invoke() returns Unit when a listener was given and null when it was not, so the
                // view expands only when no listener is set.
                if (onNormalTextClickListener?.invoke() == null && textView is ExpandableTextView) {
                    textView.onExpand()
                }
            }
        }

        if (textView != null) {
            // All span indices are taken from this combined body: with username "rex" and text "hi
            // @bob", the body is "rex hi @bob", the author span covers 0..3 and the mention covers
            // 7..11.
            val textBody = if (author != null) "${author.username} $text" else text
            val spannableText = SpannableString(textBody)
            if (author != null) {
                spannableText.setSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        view.invalidate()
                        NavigatorUtils.navigateToProfile(context as AppCompatActivity, author)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.BLACK
                        ds.isFakeBoldText = true
                        ds.isUnderlineText = false
                    }}, 0, author.username.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            val color = ContextCompat.getColor(context, R.color.primary)
            val clickedColor = ContextCompat.getColor(context, R.color.lightBlue)

            // Mentions.
            val mentionsList = getSpansIndicesList(textBody,'@')
            mentionsList.forEach {
                spannableText.setSpan(object : ClickableSpan() {
                    // Holds the username of the lookup in progress so updateDrawState can paint
                    // this mention in clickedColor; it is cleared when a response arrives or the
                    // lookup fails.
                    var mentionedPet = ""

                    override fun onClick(view: View) {
                        view.invalidate()

                        doAsync {
                            // it[0] is the '@' itself, so the name starts one character later; for
                            // a match at 7..11 in "rex hi @bob" this yields "bob".
                            mentionedPet = textBody.substring(it[0] + 1, it[1])

                            PetsRepository.getProfileByUsername(context, mentionedPet, { response ->
                                if (response != null) {
                                    mentionedPet = ""

                                    if (response.isSuccessful) {
                                        response.body()?.profile?.pet?.let {
                                            NavigatorUtils.navigateToProfile(context as AppCompatActivity, it)
                                        }
                                    } else {
                                        // Shows this toast through the doAsync block's uiThread.
                                        uiThread {
                                            Toast.makeText(context, context.getString(R.string.profile_not_found), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }, {
                                mentionedPet = ""
                                Toast.makeText(context, context.getString(R.string.page_load_error_title), Toast.LENGTH_SHORT).show()
                            })
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        // Picks clickedColor only while this span's own name matches the pending
                        // lookup.
                        ds.color = if (mentionedPet == textBody.substring(it[0] + 1, it[1])) { clickedColor } else { color }
                        ds.isUnderlineText = false
                        textView.invalidate()
                    }
                }, it[0], it[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            // Hashtags.
            val hashtagList = getSpansIndicesList(textBody,'#')
            hashtagList.forEach {
                spannableText.setSpan(object : ClickableSpan() {

                    // Set on tap and never reset, so the last tapped hashtag in this text keeps
                    // clickedColor.
                    private var hashTag = ""

                    override fun onClick(view: View) {
                        view.invalidate()

                        hashTag = textBody.substring(it[0] + 1, it[1])

                        // Each category's searchTerm is treated as a comma list with spaces
                        // removed: "dog walk, fetch" becomes ["dogwalk","fetch"], so #Fetch
                        // matches it after lowercasing.
                        val category = PreferenceUtils.getZootivities()?.firstOrNull { searchCategory ->
                            searchCategory.searchTerm.replace(" ", "").split(",").contains(hashTag.toLowerCase())
                        }

                        (context as? AppCompatActivity)?.apply {
                            // "zootivities" or "zootivity" in any case always opens the fixed
                            // ZOOTIVITIES category, whether or not a category matched above.
                            if (hashTag.toLowerCase(Locale.US) ==  "zootivities" || hashTag.toLowerCase(Locale.US) == "zootivity"){
                                NavigatorUtils.navigateToExploreFilter(this, SearchCategory2(
                                    0,
                                    "ZOOTIVITIES",
                                    "zootivity",
                                    "DAILY EVENTS & CHALLENGES",
                                    "show your skills & make new friends!"
                                ))
                            } else {
                                // A matched category opens the explore filter with the ZOOTIVITIES
                                // parent. With no match, the tag opens its hashtag post list.
                                category?.let { zootivityCategory ->
                                    NavigatorUtils.navigateToExploreFilter(this, zootivityCategory, SearchCategory2(
                                        0,
                                        "ZOOTIVITIES",
                                        "zootivity",
                                        "DAILY EVENTS & CHALLENGES",
                                        "show your skills & make new friends!"
                                    ))
                                } ?: NavigatorUtils.navigateToHashtagPosts(this, hashTag)
                            }
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = if (hashTag == textBody.substring(it[0] + 1, it[1])) { clickedColor } else { color }
                        ds.isUnderlineText = false
                        textView.invalidate()
                    }
                }, it[0], it[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            // Links.
            links?.let {
                for (link in it) {
                    // Placeholders that are absent from the body are skipped, so no span is
                    // created for them.
                    if (textBody.contains(link.placeholder)) {
                        val clickableSpan: ClickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {

                                val url = link.url
                                // Etsy short links get their own handling.
                                if (url.contains("etsy.me")) {
                                    // Starts as the raw URL so the catch blocks still have a value
                                    // to log and open if guessUrl throws.
                                    var validURL: String = url
                                    try {
                                        // guessUrl fills in a missing scheme so ACTION_VIEW
                                        // receives a complete URL.
                                        validURL = URLUtil.guessUrl(url)
                                        // Try to open the link in an external app.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(validURL)))
                                    } catch (e: ActivityNotFoundException) {
                                        // Logs only when a Timber tree is planted.
                                        if (Timber.treeCount() > 0) Timber.e(e, "MentionsUtils - No activity found to handle link: $validURL")
                                        // If no app can open it, open a web view.
                                        context.startActivity(context.intentFor<WebViewActivity>("url" to validURL))
                                    } catch (e: Exception) {
                                        // Any other failure also falls back to the in-app
                                        // WebViewActivity with the same "url" extra.
                                        if (Timber.treeCount() > 0) Timber.e(e, "MentionsUtils - Error opening link: $validURL")
                                        // If any error occurs, open a web view.
                                        context.startActivity(context.intentFor<WebViewActivity>("url" to validURL))
                                    }
                                } else {
                                    // Any other link.
                                    context.startActivity(context.intentFor<WebViewActivity>("url" to url))
                                }
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = false
                            }
                        }
                        // indexOf finds only the first occurrence, so a placeholder that repeats
                        // is clickable only at its first position.
                        spannableText.setSpan(
                            clickableSpan,
                            textBody.indexOf(link.placeholder), textBody.indexOf(
                                link.placeholder
                            ) + link.placeholder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }

            // font
            val myTypeface = ResourcesCompat.getFont(context, R.font.montserrat_regular)
            if (myTypeface != null) {
                // Spans the whole body, including the author name and every clickable range, so
                // all of the text uses this font.
                spannableText.setSpan(CustomTypefaceSpan("", myTypeface), 0, textBody.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            // ClickableSpan.onClick is only dispatched when the TextView uses a
            // LinkMovementMethod.
            textView.movementMethod = LinkMovementMethod.getInstance()
            // Hides the default highlight drawn behind a tapped span.
            textView.highlightColor = Color.TRANSPARENT

            if (textView is ExpandableTextView) {
                // The expandable view also receives the expanded state to show.
                textView.setExpandableText(spannableText, TextView.BufferType.SPANNABLE, isTextExpanded)
            } else {
                textView.setText(spannableText, TextView.BufferType.SPANNABLE)
            }
        }
    }

    /**
     * Returns [start, end) pairs where start is the prefix character and end is exclusive,
     * matching both setSpan and the substring(start + 1, end) calls above.
     */
    private fun getSpansIndicesList(body: String, prefix: Char): ArrayList<IntArray> {
        val arrays: java.util.ArrayList<IntArray> = java.util.ArrayList()

        val pattern = java.util.regex.Pattern.compile(
            if (prefix == '@') {
                // Needs at least two letters, then one or more alphanumeric runs, each optionally
                // led by '.' or '_'; "@abc" and "@ab.c1" match, while "@ab" does not. A trailing
                // dot is left out, so "@bob." yields "@bob".
                prefix.toString() + "([a-zA-Z]{2,}((\\.|_)?[a-zA-Z0-9]+)+)"
            } else {
                // \w+ takes letters, digits and underscores, so "#dog_day!" yields "#dog_day".
                prefix.toString() + "\\w+"
            }
        )
        val matcher = pattern.matcher(body)

        // find() walks left to right over non-overlapping matches, so the spans it produces never
        // overlap each other.
        while (matcher.find()) {
            arrays.add(intArrayOf(matcher.start(), matcher.end()))
        }

        return arrays
    }
}
