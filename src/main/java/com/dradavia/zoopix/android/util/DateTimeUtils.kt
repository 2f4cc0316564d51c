/*
 * Formats dates and durations into display strings: fixed US-locale date patterns, a GMT
 * timestamp, a plural-aware countdown built from string resources, an abbreviated relative time
 * and a minutes:seconds clock. Each call builds its own SimpleDateFormat, so no formatter instance
 * is shared between calls or threads.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.text.format.DateUtils
import com.dradavia.zoopix.android.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeUtils {

    @JvmStatic
    fun formatNotificationTime(date: Date): String {
        val formatter = SimpleDateFormat(
            "MMM d, yyyy hh:mm a",
            Locale.US
        )
        return formatter.format(date)
    }

    fun formatBirthDate(date: Date): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return formatter.format(date)
    }

    @JvmStatic
    fun formatPetShowTime(date: Date?): String {
        // A null date yields an empty string instead of throwing.
        date?.let {
            val formatter = SimpleDateFormat("MMMM d, yyyy", Locale.US)
            return formatter.format(it)
        }
        return ""
    }

    @JvmStatic
    fun getUTCTime(): String {
        val tz = TimeZone.getTimeZone("gmt")
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        formatter.timeZone = tz
        return formatter.format(Date())
    }

    fun formatTimeLeft(context: Context, millisUntilFinished: Long, isCompactVersion: Boolean = false): String {
        // Splits the duration by successive division and remainder. For example, 90,061,000 ms
        // gives 1 day, 1 hour and 1 minute, and any leftover seconds are not shown.
        val daysLeft = (millisUntilFinished / (24 * 60 * 60 * 1000)).toInt()
        var remainderMillis = millisUntilFinished % (24 * 60 * 60 * 1000)
        val hoursLeft = (remainderMillis / (60 * 60 * 1000)).toInt()
        remainderMillis %= (60 * 60 * 1000)
        val minutesLeft = (remainderMillis / (60 * 1000)).toInt()
        remainderMillis %= (60 * 1000)

        // The compact form shows at most two units, starting from days if nonzero, else hours, and
        // shows minutes alone under an hour. The full form always lists days, hours and minutes,
        // including zeros.
        return if (isCompactVersion) {
            if (daysLeft > 0) {
                val timeLeft = context.resources.getQuantityString(R.plurals.day, daysLeft, daysLeft) + ", "
                timeLeft + context.resources.getQuantityString(R.plurals.hour, hoursLeft, hoursLeft)
            } else if (hoursLeft > 0) {
                val timeLeft = context.resources.getQuantityString(R.plurals.hour, hoursLeft, hoursLeft) + ", "
                timeLeft + context.resources.getQuantityString(R.plurals.minute, minutesLeft, minutesLeft)
            } else {
                var timeLeft = ""
                timeLeft += context.resources.getQuantityString(R.plurals.minute, minutesLeft, minutesLeft)
                timeLeft
            }
        } else {
            var timeLeft = ""
            timeLeft += context.resources.getQuantityString(R.plurals.day, daysLeft, daysLeft) + " "
            timeLeft += context.resources.getQuantityString(R.plurals.hour, hoursLeft, hoursLeft) + " "
            timeLeft += context.resources.getQuantityString(R.plurals.minute, minutesLeft, minutesLeft)
            timeLeft
        }
    }

    fun getRelativeTimeText(date: Date?): CharSequence {
        // Rounds to minute resolution relative to the current time with abbreviated wording; a
        // null date yields an empty string.
        return date?.time?.let { timeMillis ->
            DateUtils.getRelativeTimeSpanString(
                timeMillis,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE or DateUtils.FORMAT_ABBREV_ALL
            )
        } ?: ""
    }

    @JvmStatic
    fun formatVideoTime(durationInMillis: Long): String {
        // The modulo drops hours: 3,725,000 ms gives 62 minutes mod 60 = 2 and 5 seconds, so the
        // result is "02:05".
        val seconds = durationInMillis / 1000 % 60
        val minutes = durationInMillis / 1000 / 60 % 60
        return String.format("%02d:%02d", minutes, seconds)
    }
}
