@file:JvmName("ListDataSourceFactoryKt")

package com.dradavia.zoopix.android.view.adapter.datasource

const val DEFAULT_PAGE_SIZE = 30
/**
 * Half of DEFAULT_PAGE_SIZE: 15 of 30.
 */
const val DEFAULT_PREFETCH_DISTANCE = 15
