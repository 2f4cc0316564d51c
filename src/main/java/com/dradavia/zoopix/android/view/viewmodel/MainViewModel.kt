/*
 * Declares one top-level string constant, the key named for the zoochat feature flag.
 */
package com.dradavia.zoopix.android.view.viewmodel

const val KEY_FEATURE_FLAG_ZOOCHAT = "zoochat"
