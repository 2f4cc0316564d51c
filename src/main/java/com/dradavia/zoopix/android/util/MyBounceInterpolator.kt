package com.dradavia.zoopix.android.util

import android.view.animation.Interpolator

/**
 * A bounce that overshoots and settles: the amplitude sets how slowly the swing dies out and the
 * frequency how many swings there are before the animation ends.
 */
class MyBounceInterpolator(private val amplitude: Double, private val frequency: Double) : Interpolator {

    override fun getInterpolation(time: Float): Float {
        return (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1).toFloat()
    }
}
