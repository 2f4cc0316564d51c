/*
 * Holds shared constants for the main activity: bottom navigation tab positions, icon sizes, an
 * argument key and a channel handler id.
 */
@file:JvmName("MainActivityKt")

package com.dradavia.zoopix.android.view.activity

/**
 * Tab positions run feed 0, pet show 1, new post 2, explore 3 and profile 4.
 */
const val NEW_POST_INDEX = 2
const val FEED_INDEX = 0
const val PROFILE_INDEX = 4
const val EXPLORE_INDEX = 3
const val PETSHOW_INDEX = 1

const val NORMAL_BOTTOM_NAV_ICON_SIZE = 28f
const val BIG_BOTTOM_NAV_ICON_SIZE = 34f

const val PROFILE_TAB_ICON_BORDER_SIZE = 10f

const val PETSHOW_ICON_WIDTH_SIZE = 56f

const val ARG_OPEN_EXPLORE = "OPEN_EXPLORE"

const val MAIN_CHANNEL_HANDLER_ID = "MAIN_CHANNEL_HANDLER_ID"
