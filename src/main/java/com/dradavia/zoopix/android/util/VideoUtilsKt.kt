/*
 * Name segment for the cropped output file. It is placed between the external cache path and the
 * extension.
 */
package com.dradavia.zoopix.android.util

const val CROPPED_VIDEO_NAME = "/cropped_video"
