/*
 * Opens a post's link text in whatever app handles a view intent, started from the observer's
 * fragment.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post

internal class ObserveOpenUrlClickListener(
    private val url: String,
    private val context: Context,
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The click does nothing unless the stored context is an AppCompatActivity; the cast
        // result is used only for that check.
        val activity = context as? AppCompatActivity
        if (activity != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            // guessUrl normalises the raw text before parsing, e.g. adding an http scheme when the
            // text has none.
            intent.data = Uri.parse(URLUtil.guessUrl(url))
            observer.fragment.startActivity(intent)
        }
    }
}
