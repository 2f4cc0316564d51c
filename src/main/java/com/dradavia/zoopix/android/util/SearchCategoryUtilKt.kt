/*
 * Sets the Java facade class to SearchCategoryUtilKt; by default this file name would give
 * SearchCategoryUtilKtKt.
 */
@file:JvmName("SearchCategoryUtilKt")

package com.dradavia.zoopix.android.util

const val CATEGORY_NAME_ZOOPERMART = "Zoopermart"
const val CATEGORY_NAME_NEEDS_LOVE = "Adoptable"
const val CATEGORY_NAME_PETSHOW = "Pet Show"

const val SEARCH_TERM_PETSHOW = "petshow"
const val SEARCH_TERM_ZOOPERMART = "zoopermart"
const val SEARCH_TERM_NEEDS_LOVE = "needsLove"
const val SEARCH_TERM_SHOW_WINNERS = "petshow-winners"
