package com.dradavia.zoopix.android.view.fragment.petshow

/**
 * The searchTerm of the root category whose subcategories become filters.
 */
const val CATEGORY_PET_TYPE_VALUE = "pet-type"
const val CATEGORY_NAME_ALL_PETS = "All pets"
const val CATEGORY_VALUE_ALL_PETS = "all_pets"
