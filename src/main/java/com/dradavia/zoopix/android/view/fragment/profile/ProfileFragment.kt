package com.dradavia.zoopix.android.view.fragment.profile

/**
 * Tab positions, also used as fragmentsMap keys. CONTACT is shown in the AWARDS slot.
 */
const val ABOUT = 0
const val PROFILE = 1
const val AWARDS = 2
const val CONTACT = 3
