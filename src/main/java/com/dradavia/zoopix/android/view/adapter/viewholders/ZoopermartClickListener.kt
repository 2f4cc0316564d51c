/*
 * Opens the url in an external viewer when the view is clicked, but only if the holder's view
 * belongs to an AppCompatActivity; any other context ignores the click.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity

internal class ZoopermartClickListener(private val url: String, private val holder: PostViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val context = holder.itemView.context
        if (context is AppCompatActivity) {
            val intent = Intent(Intent.ACTION_VIEW)
            // guessUrl adds a scheme to a bare address, so the parsed Uri can be routed by
            // ACTION_VIEW.
            intent.data = Uri.parse(URLUtil.guessUrl(url))
            context.startActivity(intent)
        }
    }
}
