/*
 * Image size steps, declared from XSMALL up to LARGE.
 */
package com.dradavia.zoopix.android.model

enum class ImageSize {
    XSMALL,
    SMALL,
    MEDIUM,
    LARGE
}
