/*
 * View type ids returned by getItemViewType: 0 for category chips and 1 for the zootivity button.
 */
package com.dradavia.zoopix.android.view.adapter

const val VIEW_TYPE_CATEGORY = 0
const val VIEW_TYPE_ZOOTIVITIES = 1
