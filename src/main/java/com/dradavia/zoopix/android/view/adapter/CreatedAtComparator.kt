/*
 * Orders comments by creation time, oldest first.
 */
package com.dradavia.zoopix.android.view.adapter

import com.dradavia.zoopix.android.model.Comment

class RepliesSortComparator<T> : Comparator<T> {
    /**
     * Items must be Comments or the cast throws, and a null createdAt sorts before any set time.
     */
    override fun compare(o: T, o1: T) = compareValues((o as Comment).createdAt?.time, (o1 as Comment).createdAt?.time)
}
