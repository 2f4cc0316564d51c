/*
 * Error names that follow code compares with a parsed error's name.
 */
@file:JvmName("FollowUtilKt")

package com.dradavia.zoopix.android.util

const val PET_BLOCKED_ERROR = "content_not_available"
const val FOLLOW_LIMIT_EXCEEDED_ERROR = "pet_following_exceeded_following"
