/*
 * Shows the community promise screen in settings. It sets up the toolbar, a faded background and
 * the title font, offers an agree button, and turns fixed phrases inside several string resources
 * into underlined text or tappable links. Agreement is kept in two places: a local flag read
 * through UserUtils and the server, updated through MyUserRepository. Here the local flag is
 * written only after the server call succeeds, and on later visits that flag alone decides whether
 * the button or the thank-you text is shown. Every link tap records an analytics event before it
 * opens a website, the dialer, an e-mail composer or the problem report flow.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.extension.visitWebsite
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

import java.util.regex.Pattern

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.email
import org.jetbrains.anko.uiThread

/**
 * The class is open and all of its setup happens in onViewCreated. The companion constants are
 * used twice: once as format arguments for the string resources, and again as the regex patterns
 * that find the same text so spans can be attached to it.
 */
open class SettingsZoopixPromiseFragment : ZoopixFragment() {

    companion object {
        const val CRISIS_URL = "http://www.crisistextline.org/"

        const val SELF_INJURY_URL = "http://us.reachout.com/facts/self-harm"
        const val SELF_INJURY_NUMBER = "1-800-448-3000"

        const val SUICIDE_PREVENTION_URL = "http://suicidepreventionlifeline.org/"
        const val SUICIDE_PREVENTION_NUMBER = "1-800-273-8255"

        const val TREVOR_PROJECT_URL = "https://www.thetrevorproject.org/"
        const val TREVOR_PROJECT_NUMBER = "1-866-488-7386"

        const val EATING_DISORDER_URL = "www.NationalEatingDisorders.org"
        const val EATING_DISORDER_NUMBER = "1-800-931-2237"
        const val EATING_DISORDER_MAIL = "info@myneda.org"

        @JvmStatic
        fun newInstance(): SettingsZoopixPromiseFragment {
            return SettingsZoopixPromiseFragment()
        }
    }

    override fun getContentName(): String = "zoopix_promise"

    /**
     * Only inflates the layout. Views are looked up in onViewCreated, after requireView() can
     * return this root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_zoopix_promise, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_zoopix_promise) as? Toolbar)

        (requireView().findViewById<View>(R.id.toolbar_setting_zoopix_promise) as? Toolbar)?.title = ""
        // The toolbar's own title is blanked on the line above so that only this separate TextView
        // shows the screen title.
        requireView().findViewById<TextView>(R.id.txt_setting_title).text = getString(R.string.settings_list_friends_zoopix_promise)


        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // If the fragment has no context, the background, the font and the whole agree-button
        // setup are skipped. The span setup below still runs.
        context?.let { mContext ->
            val background = ContextCompat.getDrawable(mContext, R.drawable.login_background)?.mutate()
            // Alpha runs from 0 to 255, so 50 draws the background at about 20% opacity. The
            // mutate() call above gives this drawable its own state, so the alpha change does not
            // reach other users of the same resource.
            background?.alpha = 50
            requireView().findViewById<RelativeLayout>(R.id.scroll_container).background = background

            val font = ResourcesCompat.getFont(mContext, R.font.amatic_bold)
            requireView().findViewById<TextView>(R.id.txt_promise_title).typeface = font

            // A stored agreement goes straight to the finished state: the button container is
            // hidden and the thank-you lines are shown, with no click listener attached.
            if (UserUtils.getAgreedPromise(mContext)) {
                requireView().findViewById<RelativeLayout>(R.id.agree_btn_container)?.gone()
                requireView().findViewById<TextView>(R.id.txt_thank_you)?.visible()
                requireView().findViewById<TextView>(R.id.txt_the_zoopix_team)?.visible()
            } else {
                // This listener is attached only while no agreement is stored. A tap hides the
                // button with invisible(), which keeps its layout space, and shows the progress
                // bar in its place, so it cannot be tapped again while the request is in flight.
                requireView().findViewById<Button>(R.id.btn_agree).setOnClickListener {
                    context?.let { context ->
                        requireView().findViewById<Button>(R.id.btn_agree).invisible()
                        requireView().findViewById<ProgressBar>(R.id.agree_progress).visible()

                        // The repository call runs off the main thread inside doAsync. Only the
                        // uiThread block touches views, Toasts or analytics.
                        doAsync {
                            val response = MyUserRepository.updateAgreePromise(context, true)
                            uiThread {
                                // The view is fetched again rather than captured at click time,
                                // because the fragment's view can be destroyed while the request
                                // runs. Every later lookup is null-safe, so a missing view simply
                                // skips the UI update.
                                val promiseView = this@SettingsZoopixPromiseFragment.view
                                // On success the button container stays hidden and the thank-you
                                // lines appear. The local flag is stored afterwards, so the branch
                                // at the top of this method shows the finished state on the next
                                // visit.
                                if (response.isSuccessful) {
                                    AnalyticsUtils.trackCustomEvent("zoopix promise agreed")

                                    promiseView?.findViewById<RelativeLayout>(R.id.agree_btn_container)?.gone()
                                    promiseView?.findViewById<TextView>(R.id.txt_thank_you)?.visible()
                                    promiseView?.findViewById<TextView>(R.id.txt_the_zoopix_team)?.visible()

                                    this@SettingsZoopixPromiseFragment.context?.let { context ->
                                        UserUtils.putAgreedPromise(context, true)
                                    }
                                } else {
                                    // On failure nothing is stored, and the button and progress
                                    // bar are swapped back so the user can tap again.
                                    this@SettingsZoopixPromiseFragment.context?.let { context ->
                                        Toast.makeText(context, R.string.error_unexpected, Toast.LENGTH_LONG).show()
                                    }

                                    promiseView?.findViewById<Button>(R.id.btn_agree)?.visible()
                                    promiseView?.findViewById<ProgressBar>(R.id.agree_progress)?.gone()
                                }
                            }
                        }
                    }
                }
            }
        }

        // Support e-mail link
        var string = getString(R.string.we_are_working_very_hard)
        var spannable = SpannableString(string)
        // Each regex match gets its own span. If the resource text does not contain the pattern,
        // no span is added and the text shows as plain.
        var matcher = Pattern.compile("support@app.example").matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                // The tap does not build an e-mail intent itself. It hands the activity, which may
                // be null, to ModerationUtils.reportProblem.
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise email")

                    ModerationUtils.reportProblem(activity)
                }

                // super sets the link color and underline first. This override then replaces the
                // color with the primary color when a context exists, otherwise keeping the
                // default link color, and always turns the underline off.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    context?.let { ds.color = ContextCompat.getColor(it, R.color.primary) }
                    ds.isUnderlineText = false
                }
            }

            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Without a LinkMovementMethod the TextView does not route taps to ClickableSpan.onClick,
        // so the spans would draw but never respond.
        requireView().findViewById<TextView>(R.id.txt_we_are_working).movementMethod = LinkMovementMethod()
        requireView().findViewById<TextView>(R.id.txt_we_are_working).text = spannable

        // Underline the post removal notice
        string = getString(R.string.if_we_see_people_stuff)
        spannable = SpannableString(string)
        // The pattern contains a typographic apostrophe, so the resource text must use the same
        // character for the underline to appear.
        matcher = Pattern.compile("we’ll remove the post").matcher(spannable)
        while (matcher.find()) {
            // Only an UnderlineSpan is used here, with no click handling, so this TextView gets no
            // movement method.
            spannable.setSpan(UnderlineSpan() ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        requireView().findViewById<TextView>(R.id.txt_if_we_see).text = spannable

        // Underline the post removal and account deletion notice
        string = getString(R.string.if_we_think_that_your_post)
        spannable = SpannableString(string)
        // The same phrase is underlined in this string and in the next one, each in its own
        // SpannableString.
        matcher = Pattern.compile("we’ll remove the post and may delete your account").matcher(spannable)
        while (matcher.find()) {
            spannable.setSpan(UnderlineSpan() ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        requireView().findViewById<TextView>(R.id.txt_if_we_think).text = spannable

        // Underline the post removal and account deletion notice
        string = getString(R.string.if_your_post_contains)
        spannable = SpannableString(string)
        matcher = Pattern.compile("we’ll remove the post and may delete your account").matcher(spannable)
        while (matcher.find()) {
            spannable.setSpan(UnderlineSpan() ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        requireView().findViewById<TextView>(R.id.txt_if_your_post).text = spannable

        // Crisis text line website link
        string = getString(R.string.crisis_contact, CRISIS_URL)
        spannable = SpannableString(string)
        matcher = Pattern.compile(CRISIS_URL).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise visit crisis web")

                    // If the fragment is detached when the span is tapped, activity is null and
                    // nothing opens.
                    activity?.let { activity -> activity.visitWebsite(CRISIS_URL) }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    context?.let { ds.color = ContextCompat.getColor(it, R.color.primary) }
                    ds.isUnderlineText = false
                }
            }
            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        requireView().findViewById<TextView>(R.id.txt_crisis_contact).movementMethod = LinkMovementMethod()
        requireView().findViewById<TextView>(R.id.txt_crisis_contact).text = spannable

        // Suicide prevention website link and phone number
        string = getString(R.string.suicide_prevention_contact, SUICIDE_PREVENTION_URL, SUICIDE_PREVENTION_NUMBER)
        spannable = SpannableString(string)
        // The phone number is formatted into the same string and gets a second, separate pass over
        // the same SpannableString after this one.
        matcher = Pattern.compile(SUICIDE_PREVENTION_URL).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise visit suicide prevention web")

                    activity?.let { activity -> activity.visitWebsite(SUICIDE_PREVENTION_URL) }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    context?.let { ds.color = ContextCompat.getColor(it, R.color.primary) }
                    ds.isUnderlineText = false
                }
            }
            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The pattern is compiled from the constant text. For example, "1-800-273-8255" matches
        // that exact sequence wherever it occurs in the formatted string.
        matcher = Pattern.compile(SUICIDE_PREVENTION_NUMBER).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise call suicide prevention")

                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call, so no call permission is involved. The URI is "tel:" followed by
                    // the constant, hyphens included.
                    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$SUICIDE_PREVENTION_NUMBER"))
                    startActivity(dialIntent)
                }

                // This override changes no color, so the number keeps the link color that super
                // sets. The URL spans in the same text use the primary color instead.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        requireView().findViewById<TextView>(R.id.txt_suicide_prevention_contact).movementMethod = LinkMovementMethod()
        requireView().findViewById<TextView>(R.id.txt_suicide_prevention_contact).text = spannable

        // Trevor Project website link and phone number
        string = getString(R.string.the_trevor_project_contact, TREVOR_PROJECT_URL, TREVOR_PROJECT_NUMBER)
        spannable = SpannableString(string)
        // The same URL-then-number sequence as the block above, applied to this organization's
        // constants.
        matcher = Pattern.compile(TREVOR_PROJECT_URL).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise visit trevor project web")

                    activity?.let { activity -> activity.visitWebsite(TREVOR_PROJECT_URL) }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    context?.let { ds.color = ContextCompat.getColor(it, R.color.primary) }
                    ds.isUnderlineText = false
                }
            }
            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // This runs on the spannable that already carries the URL span. The number and the URL are
        // different text, so their spans sit side by side.
        matcher = Pattern.compile(TREVOR_PROJECT_NUMBER).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise call trevor project")

                    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$TREVOR_PROJECT_NUMBER"))
                    startActivity(dialIntent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            // Both spans are EXCLUSIVE_EXCLUSIVE. The text is never edited after this point, so
            // the flag only matters if the spannable is changed later.
            spannable.setSpan(clickable, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        requireView().findViewById<TextView>(R.id.txt_trevor_project_contact).movementMethod = LinkMovementMethod()
        requireView().findViewById<TextView>(R.id.txt_trevor_project_contact).text = spannable

        // Eating disorders website link, phone number and e-mail
        string = getString(R.string.eating_disorders_contact, EATING_DISORDER_URL, EATING_DISORDER_NUMBER, EATING_DISORDER_MAIL)
        spannable = SpannableString(string)
        matcher = Pattern.compile(EATING_DISORDER_URL).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise visit eating disorders web")

                    // This constant is passed to visitWebsite exactly as written, in the same form
                    // it takes in the displayed text.
                    activity?.let { activity -> activity.visitWebsite(EATING_DISORDER_URL) }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    context?.let { ds.color = ContextCompat.getColor(it, R.color.primary) }
                    ds.isUnderlineText = false
                }
            }
            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        matcher = Pattern.compile(EATING_DISORDER_NUMBER).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise call eating disorders")

                    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$EATING_DISORDER_NUMBER"))
                    startActivity(dialIntent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        matcher = Pattern.compile(EATING_DISORDER_MAIL).matcher(spannable)
        while (matcher.find()) {
            val clickable = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    AnalyticsUtils.trackCustomEvent("zoopix promise eating disorders email")

                    // Anko's email() builds a mail intent addressed to this constant and starts it
                    // from the fragment.
                    email(EATING_DISORDER_MAIL)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            spannable.setSpan(clickable ,matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The movement method is set once, after all three passes. It applies to every span in the
        // text assigned on the next line.
        requireView().findViewById<TextView>(R.id.txt_eating_disorders_contact).movementMethod = LinkMovementMethod()
        requireView().findViewById<TextView>(R.id.txt_eating_disorders_contact).text = spannable
    }
}
