/*
 * The three load states that ListDataSource posts to networkStateLiveData.
 */
package com.dradavia.zoopix.android.view.adapter.datasource

enum class NetworkState {
    LOADING,
    ERROR,
    DONE
}
