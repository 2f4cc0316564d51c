package com.dradavia.zoopix.android.view.activity

import android.widget.RelativeLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import pl.droidsonroids.gif.GifDrawable

class GifWaitAction(private val gif: GifDrawable?, val activity: MainActivity) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<MainActivity>) {
        // Busy-wait until the GIF has stopped playing
        while (gif == null || gif.isRunning) {

        }

        // Once playback has ended, hides the GIF container and loads unread notifications on the
        // UI thread.
        p1.uiThread {
            activity.findViewById<RelativeLayout>(R.id.gif_container)?.gone()
            activity.viewModel.loadUnreadNotifications(activity)
        }
    }
}
