package com.dradavia.zoopix.android.view.fragment

/**
 * Top-level, so any file in this package can use them without a prefix.
 */
const val BUBBLE_ANIMATION_AMPLITUDE = 0.2
const val BUBBLE_ANIMATION_FREQUENCY = 8.0
const val NOTIFICATIONS_BUBBLE_DISMISS_TIME = 5000L
