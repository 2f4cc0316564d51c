package com.dradavia.zoopix.android.view.fragment.search

const val SPAN_COUNT = 3

/**
 * Search value of the zootivity category; the following constants are its display text.
 */
const val ZOOTIVITIES_CATEGORY_VALUE = "zootivity"

const val ZOOTIVITIES_CATEGORY_TITLE = "DAILY EVENTS & CHALLENGES"

const val ZOOTIVITIES_CATEGORY_NAME = "ZOOTIVITIES"

const val ZOOTIVITIES_CATEGORY_SUBTITLE = "show your skills & make new friends!"
