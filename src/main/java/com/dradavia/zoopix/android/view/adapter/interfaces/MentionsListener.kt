/*
 * Callback that hands the implementer a selected pet's username string.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

interface MentionsListener {
    fun onPetSelected(petUsername: String)
}
