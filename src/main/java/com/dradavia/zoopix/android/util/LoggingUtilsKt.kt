@file:JvmName("LoggingUtilsKt")

package com.dradavia.zoopix.android.util

import android.util.Log
import com.crashlytics.android.Crashlytics
import timber.log.Timber

/**
 * Key names for a log's tag, message and priority in Crashlytics.
 */
private const val CRASHLYTICS_KEY_TAG = "tag"
private const val CRASHLYTICS_KEY_MESSAGE = "message"
private const val CRASHLYTICS_KEY_PRIORITY = "priority"

/**
 * Plants the app's Timber tree. Until this runs no tree is planted, so every guarded log call
 * (Timber.treeCount() > 0) is skipped.
 */
object LoggingUtils {

    fun initLogs() {
        Timber.plant(CrashlyticsTree())
    }

    /**
     * Sends warnings and errors to Crashlytics, with the log's tag, message and priority as keys.
     * Verbose, debug and info logs are dropped.
     */
    private class CrashlyticsTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority < Log.WARN) {
                return
            }
            Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority)
            Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag)
            Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message)
            Crashlytics.logException(t ?: Exception(message))
        }
    }
}
