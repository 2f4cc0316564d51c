/*
 * Holds paging state (limit, offset, an optional timeline and count) that Gson reads from JSON
 * through the serialized names.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.annotations.SerializedName

data class Pagination(
        @SerializedName("timeLine")
        var timeline: String?,

        @SerializedName("limit")
        var limit: Int,

        @SerializedName("offset")
        var offset: Int,

        @SerializedName("count")
        var count: Int?
) {
    /**
     * ARG_TIME_LINE's text differs from the JSON name "timeLine".
     */
    companion object {
        const val TAG = "PaginationDataClass"
        const val ARG_TIME_LINE = "time_line"
        const val ARG_LIMIT = "limit"
        const val ARG_OFFSET = "offset"
    }
}
