/*
 * Stand-in for the text metrics of the host's renderer: Robolectric's default (legacy) graphics
 * give every font fixed metrics (ShadowPaint's font metrics: ascent -28, descent 7) but leave
 * Paint.ascent() and descent() at 0, so an icon sized from the text's ascent (the chat list's and
 * chat info's image spans) has no size. This shadow answers them with the same metrics. Robolectric's
 * native graphics would measure real fonts, but its native runtime has no Linux Arm build.
 */
package com.dradavia.zoopix.android

import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint

@Implements(Paint::class)
class TextMetricsStandIn : ShadowPaint() {
    companion object {
        @JvmStatic
        @Implementation
        fun nAscent(paintPtr: Long): Float = -28f

        @JvmStatic
        @Implementation
        fun nDescent(paintPtr: Long): Float = 7f
    }
}
