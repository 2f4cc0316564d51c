package com.dradavia.zoopix.android.view.adapter

/**
 * Top-level constant, so it needs no adapter instance; typed as Long.
 */
const val VOTE_MODIFIABLE_INTERVAL = 2000L
