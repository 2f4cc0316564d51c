/*
 * Stands in for Crashlytics (com.crashlytics.android): a crash reporting service, here a plain Kit
 * for Fabric.with that reports nothing.
 */
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
