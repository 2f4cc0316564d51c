/*
 * Pairs the show in progress with the upcoming one; either may be null.
 */
package com.dradavia.zoopix.android.model

data class PetShowStatus(
    var current: PetShow?,
    var next: PetShow? = null) {

}
