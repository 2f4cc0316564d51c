@file:JvmName("LoggingUtilsKt")

package com.dradavia.zoopix.android.util

/**
 * Key names for a log's tag, message and priority in Crashlytics.
 */
private const val CRASHLYTICS_KEY_TAG = "tag"
private const val CRASHLYTICS_KEY_MESSAGE = "message"
private const val CRASHLYTICS_KEY_PRIORITY = "priority"
