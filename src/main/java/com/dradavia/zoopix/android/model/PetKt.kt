/*
 * Two follow-state string constants, reached from Java through the PetKt class.
 */
@file:JvmName("PetKt")

package com.dradavia.zoopix.android.model

const val FOLLOWING_STATUS_FOLLOW_PENDING = "FOLLOW_PENDING"
const val FOLLOWING_STATUS_FOLLOW_ACCEPTED = "FOLLOW_ACCEPTED"
