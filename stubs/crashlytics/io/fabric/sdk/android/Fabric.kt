/*
 * Stands in for Fabric (io.fabric.sdk.android): crash reporting is an outside service, so
 * Fabric.with(context, kits) only keeps the kits it is given; nothing is sent anywhere.
 */
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Kit>) {

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun with(context: Context, vararg kits: Kit): Fabric = Fabric(kits.toList())
    }
}
