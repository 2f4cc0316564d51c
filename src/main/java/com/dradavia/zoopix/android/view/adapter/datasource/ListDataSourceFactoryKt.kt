/*
 * Holds the loader function type and the paging defaults, exposed to Java under the class name set
 * by JvmName.
 */
@file:JvmName("ListDataSourceFactoryKt")

package com.dradavia.zoopix.android.view.adapter.datasource

import com.dradavia.zoopix.android.model.Pagination
import retrofit2.Response

// The page-loading function a ListDataSourceFactory is given.
typealias PageLoader<R> = (offset: Int, limit: Int, pagination: Pagination?) -> Response<R>?

const val DEFAULT_PAGE_SIZE = 30
const val DEFAULT_PREFETCH_DISTANCE = 15
