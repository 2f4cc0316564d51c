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
}
