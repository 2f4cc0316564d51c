/*
 * Request code that matches the Google sign-in result to its handler.
 */
package com.dradavia.zoopix.android.view.fragment.signup

const val RC_SIGN_IN = 456
