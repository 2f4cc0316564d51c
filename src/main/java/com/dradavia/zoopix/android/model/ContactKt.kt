/*
 * Names the two text values a contact's source field takes.
 */
package com.dradavia.zoopix.android.model

const val CONTACT_SOURCE_PHONE = "phone"

const val CONTACT_SOURCE_FACEBOOK = "facebook"
