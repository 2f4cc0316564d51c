/*
 * Stands in for Crashlytics (com.crashlytics.android): a crash reporting service, here a plain Kit
 * for Fabric.with that reports nothing; the static key and exception calls LoggingUtils makes are
 * accepted and dropped.
 */
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {

    companion object {
        @JvmStatic
        fun setInt(key: String, value: Int) {
        }

        @JvmStatic
        fun setString(key: String, value: String?) {
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
        }
    }
}
