/*
 * Shows the time left as two-digit days, hours and minutes in the header's digit views, computed
 * from the remaining milliseconds on each tick. Seconds are dropped, and finishing does nothing.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.CountDownTimer
import android.widget.TextView
import com.dradavia.zoopix.android.R

internal class PetShowCountdownTimer(private val timeLeft: Long, millisInFuture: Long, countDownInterval: Long, private val fragment: PetShowFeedFragment) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // For example, 90,061,000 ms gives 1 day with 3,661,000 left, then 1 hour with 61,000
        // left, then 1 minute, so each view reads "01".
        val totalLeft = millisUntilFinished
        val days = totalLeft / 86400000L
        val remainingDays = totalLeft % 86400000L
        val hours = remainingDays / 3600000L
        val remainingHours = remainingDays % 3600000L
        val minutes = remainingHours / 60000L
        val remainingMinutes = remainingHours % 60000L
        // Each value is shown as two digits
        fragment.requireView().findViewById<TextView?>(R.id.txt_days_digits)?.apply {
            // Each value prints its tens digit and then its units digit. 7 gives "07", while 123
            // days gives "12" followed by "3", which is "123".
            text = "${days.toInt() / 10}${days.toInt() % 10}"
        }
        fragment.requireView().findViewById<TextView?>(R.id.txt_hours_digits)?.apply {
            text = "${hours.toInt() / 10}${hours.toInt() % 10}"
        }
        fragment.requireView().findViewById<TextView?>(R.id.txt_minutes_digits)?.apply {
            text = "${minutes.toInt() / 10}${minutes.toInt() % 10}"
        }

    }

    override fun onFinish() {
    }
}
