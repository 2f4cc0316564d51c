/*
 * Builds two fixed SearchCategory values once, on first access, each pairing a name and search
 * term from SearchCategoryUtilKt with a color and two drawables.
 */
package com.dradavia.zoopix.android.util

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SearchCategory

object SearchCategoryUtil {
    val categoryZoopermart: SearchCategory = SearchCategory(
        CATEGORY_NAME_ZOOPERMART,
        SEARCH_TERM_ZOOPERMART,
        R.color.green,
        R.drawable.ic_explore_zoopermart,
        R.drawable.ic_zoopermart_navbar
    )
    val categoryNeedsLove: SearchCategory = SearchCategory(
        CATEGORY_NAME_NEEDS_LOVE,
        SEARCH_TERM_NEEDS_LOVE,
        R.color.red,
        R.drawable.ic_explore_needslove,
        R.drawable.ic_needslove_navbar
    )
}
