package com.dradavia.zoopix.android.util

import android.content.Context
import android.view.ViewGroup
import com.github.jinatonic.confetti.ConfettiManager
import com.github.jinatonic.confetti.ConfettiSource

/**
 * Confetti for the pet show's results and winners screens.
 */
object ConfettiUtils {

    private const val EMISSION_DURATION = 3000L
    private const val EMISSION_RATE = 60f
    private const val CONFETTO_TTL = 6000L

    /**
     * Starts a shower of MyConfettoGenerator's pieces falling from just above the container's top
     * edge, across its whole width, and returns the running manager.
     */
    fun getMyConfettiManager(context: Context, container: ViewGroup): ConfettiManager {
        val density = context.resources.displayMetrics.density
        val source = ConfettiSource(0, -(10 * density).toInt(), container.width, -(10 * density).toInt())
        return ConfettiManager(context, MyConfettoGenerator(context), source, container)
            .setEmissionDuration(EMISSION_DURATION)
            .setEmissionRate(EMISSION_RATE)
            .setTTL(CONFETTO_TTL)
            .setVelocityX(0f, 60 * density)
            .setVelocityY(160 * density, 40 * density)
            .setInitialRotation(180, 180)
            .setRotationalVelocity(180f, 180f)
            .animate()
    }
}
