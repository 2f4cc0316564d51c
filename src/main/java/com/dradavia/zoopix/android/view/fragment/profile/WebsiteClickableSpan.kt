/*
 * A clickable span that opens the given website in the in-app web view activity, passing the
 * address as the "url" extra.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.dradavia.zoopix.android.view.activity.WebViewActivity

import org.jetbrains.anko.internals.AnkoInternals

internal class WebsiteClickableSpan(private val website: String, private val fragment: UserProfileFragment) : ClickableSpan() {

    override fun onClick(view: View) {
        fragment.startActivity(AnkoInternals.createIntent(fragment.requireActivity(), WebViewActivity::class.java, arrayOf("url" to website)))
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Keeps the link colour set by the base class but removes the underline.
        ds.isUnderlineText = false
    }

}
