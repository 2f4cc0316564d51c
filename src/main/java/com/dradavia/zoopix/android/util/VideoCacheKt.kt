/*
 * Playback buffering limits in milliseconds: keep between 1.5 and 60 seconds buffered, and start
 * or resume after 1 second.
 */
package com.dradavia.zoopix.android.util

//time is in milliseconds
const val minBufferMS: Int = 1500
const val maxBufferMS: Int = 60000
const val bufferForPlaybackMs: Int = 1000
const val bufferForPlaybackAfterRebufferMs: Int = 1000
