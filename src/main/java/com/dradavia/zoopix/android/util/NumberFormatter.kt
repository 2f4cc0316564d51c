/*
 * Turns counts into short labels such as 999, 1.2k or 15M, and formats doubles to one decimal
 * place. formatCount abbreviates from 1000 and formatFollowCount from 10000, both through
 * truncate. Negative values yield an empty string.
 */
package com.dradavia.zoopix.android.util

import java.text.DecimalFormat

object NumberFormatter {

    fun formatCount(value: Long): String {
        return when (value) {
            in 0..999 -> {
                return "$value"
            }
            in 1000..999999 -> {
                "${truncate(value, 1000)}k"
            }
            in 1000000..999999999 -> {
                "${truncate(value, 1000000)}M"
            }
            in 1000000000..999999999999 -> {
                "${truncate(value, 1000000000)}B"
            }
            in 1000000000000..Long.MAX_VALUE -> {
                "${truncate(value, 1000000000000)}T"
            }
            else -> {
                return ""
            }
        }
    }

    fun formatFollowCount(value: Long): String {
        return when (value) {
            in 0..9999 -> {
                return "$value"
            }
            in 10000..999999 -> {
                "${truncate(value, 1000)}k"
            }
            in 1000000..999999999 -> {
                "${truncate(value, 1000000)}M"
            }
            in 1000000000..999999999999 -> {
                "${truncate(value, 1000000000)}B"
            }
            in 1000000000000..Long.MAX_VALUE -> {
                "${truncate(value, 1000000000000)}T"
            }
            else -> {
                return ""
            }
        }
    }

    private fun truncate(value: Long, divideBy: Long): String {
        // Works in tenths of the unit and drops the remainder rather than rounding it. For 1250
        // with a unit of 1000, condensed is 12, which is below 100 and has a nonzero tenth, giving
        // "1.2". For 1000, condensed is 10, giving "1". For 15300, condensed is 153, giving "15".
        val condensed: Long = value / (divideBy / 10)
        return if (condensed < 100 && condensed / 10.0 != (condensed / 10).toDouble()) {
            "${condensed / 10.0}"
        } else {
            "${condensed / 10}"
        }
    }

    fun formatOneDecimal(d: Double): String {
        // Keeps one fraction digit, rounding half-even by default and requiring no integer digit,
        // so 0.46 formats as .5.
        val decimalFormat = DecimalFormat("##.0")
        val oneDigit = d * 100 / 100.0
        return decimalFormat.format(oneDigit)
    }
}
