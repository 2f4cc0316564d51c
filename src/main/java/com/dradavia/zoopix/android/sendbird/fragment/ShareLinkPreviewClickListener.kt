/*
 * Dismisses the share-link preview. It hides the card, cancels the task with interruption, and
 * posts that the link is handled, which the send button state reads.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.os.AsyncTask
import android.view.View
import androidx.cardview.widget.CardView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone

internal class ShareLinkPreviewClickListener(private val task: AsyncTask<*, *, *>, private val fragment: GroupChatFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.requireView().findViewById<CardView>(R.id.share_preview).gone()

        task.cancel(true)

        fragment.zooChatViewModel?.shareLinkHandled?.postValue(true)
    }
}
