/*
 * Membership test on integer lists that ignores sign: 5 matches -5 in the list, and a null value
 * never matches.
 */
package com.dradavia.zoopix.android.util

object MyArrayUtils {

    fun containsInt(list: ArrayList<Int>, value: Int?): Boolean {
        return indexOf(list, value) >= 0
    }

    private fun indexOf(list: ArrayList<Int>, value: Int?): Int {
        if (value == null) {
            return -1
        }

        for (i in list.indices) {
            if (Math.abs(value) == Math.abs(list[i])) {
                return i
            }
        }
        return -1
    }
}
