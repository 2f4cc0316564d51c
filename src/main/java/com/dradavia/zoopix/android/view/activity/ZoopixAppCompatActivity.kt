/*
 * A base activity that, on each resume, reports a screen view to analytics and registers itself as
 * the application's currentActivity. Subclasses supply the screen name and extras through
 * getContentName and getEventExtras. onPause and onDestroy clear that reference only while it
 * still points to this instance. It also offers shared helpers for an error dialog and a progress
 * overlay.
 */
package com.dradavia.zoopix.android.view.activity

import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ZoopixAnalyticsInfo
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.ZoopixApplication

import timber.log.Timber

abstract class ZoopixAppCompatActivity : AppCompatActivity(),
    ZoopixAnalyticsInfo {

    override fun onResume() {
        super.onResume()
        if (Timber.treeCount() > 0) {
            Timber.d("onResume activity $this")
        }
        // The default is true; subclasses override the hook to skip tracking.
        if (getShouldTrackContentViewOnResume()) {
            AnalyticsUtils.trackContentView(this, getContentName(), contentType = "screen", extras = getEventExtras())
        }

        (applicationContext as? ZoopixApplication)?.apply {
            // Nothing is recorded when the application object is not a ZoopixApplication.
            this.currentActivity = this@ZoopixAppCompatActivity
        }
    }

    /*
        The current activity reference is cleared in both onPause and onDestroy.
     */
    override fun onPause() {
        if (Timber.treeCount() > 0) {
            Timber.d("onPause activity $this")
        }
        clearReferences()
        super.onPause()
    }

    override fun onDestroy() {
        if (Timber.treeCount() > 0) {
            Timber.d("onDestroy activity $this")
        }
        clearReferences()
        super.onDestroy()
    }

    private fun clearReferences() {
        (applicationContext as? ZoopixApplication).let {
            // The identity check matters because an old activity's onDestroy can run after a newer
            // one's onResume; without it, the new reference would be wiped.
            if (this.equals(it?.currentActivity)) {
                (applicationContext as? ZoopixApplication)?.apply {
                    this.currentActivity = null
                }
            }
        }
    }

    /**
     * Defaults to no extra analytics fields.
     */
    open fun getEventExtras(): HashMap<String, String> {
        return hashMapOf()
    }

    override fun getShouldTrackContentViewOnResume(): Boolean {
        return true
    }

    protected fun showErrorDialog(error: String, message: String) {
        AlertDialogBuilderCustom(this).apply {
            setTitle(error)
            setMessage(message)
            // The OK button only dismisses the dialog.
            setPositiveButton(getString(R.string.ok)) { dialog, which -> }
        }.create().show()
    }

    /**
     * The current layout must contain progress_container and progress_bar; a missing id makes
     * these calls throw.
     */
    open fun showProgress(show: Boolean) {
        val progressContainer =
            findViewById<ConstraintLayout>(R.id.progress_container)
        // The container switches visibility at once, while the bar's alpha fades over the system
        // short animation time.
        progressContainer.visibility = if (show) View.VISIBLE else View.GONE

        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)

        progressBar.animate().setDuration(shortAnimTime).alpha(
            (if (show) 1 else 0).toFloat()
        ).setListener(object : AnimatorListenerAdapter() {
        })
    }
}
