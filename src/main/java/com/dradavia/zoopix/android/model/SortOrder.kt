package com.dradavia.zoopix.android.model

class SortOrder {
    var name: String? = null
    var value: String? = null
    var selected = false

    /**
     * SortOrder() resolves to this overload, which gives the same state as the defaults below.
     */
    constructor() {}
    constructor(name: String? = null, value: String? = null, selected: Boolean = false) {
        this.name = name
        this.value = value
        this.selected = selected
    }

    /**
     * Orders of the explore sort sheet that the sort dialog does not offer (its LATEST and
     * MOST_POPULAR are the dialog's own, see ExploreFilterFragment.kt).
     */
    companion object {
        val SHARE_COUNT = SortOrder("Most Shared", "most_shared")
        val SUBSCRIPTIONS = SortOrder("Subscriptions", "subscriptions")
    }
}
