/*
 * Holds brightness, saturation and contrast start and maximum constants, visible to Java through
 * the EditPhotoFragmentKt class.
 */
@file:JvmName("EditPhotoFragmentKt")

package com.dradavia.zoopix.android.view.fragment.newpost

const val BRIGHTNESS_INITIAL_VALUE = 0
const val BRIGHTNESS_MAX_VALUE = 200

/**
 * The initial values are floats while the maxima are integers.
 */
const val SATURATION_INITIAL_VALUE = 1.5f
const val SATURATION_MAX_VALUE = 300

const val CONTRAST_INITIAL_VALUE = 1.0f
const val CONTRAST_MAX_VALUE = 100
