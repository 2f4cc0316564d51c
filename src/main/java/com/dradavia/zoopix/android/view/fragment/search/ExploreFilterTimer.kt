/*
 * Counts down toward a show boundary and, on every tick, rewrites a text view in the fragment's
 * activity. While a show is active it updates the remaining-time label. Otherwise it updates the
 * search subtitle, naming the weekday and hour of nextStartAt when at least two whole days remain,
 * or showing a relative countdown when less remains. The flag, the start date and the durations
 * are fixed at construction, finishing does nothing, and a tick is skipped when the fragment's
 * context is not an AppCompatActivity.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.CountDownTimer
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.DateTimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

// Shows the remaining time of a running show, or when the next show starts
class ExploreFilterTimer internal constructor(
        private val fragment: ExploreFilterFragment,
        private val isShowActive: Boolean, private val nextStartAt: Date?,
        private val timeLeft: Long, millisInFuture: Long, countDownInterval: Long)
    : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        (fragment.context as? AppCompatActivity)?.let {
            val timeString = DateTimeUtils.formatTimeLeft(it, millisUntilFinished, true)
            // TimeUnit.DAYS.convert truncates in the test below: 47 hours 59 minutes gives 1, so
            // the subtitle shows the relative countdown until a full 48 hours remain.
            if (isShowActive)
                it.findViewById<TextView>(R.id.txt_time_remaining)?.let { view ->
                    view.text = it.getString(R.string.time_remaining, timeString)
                }
            else if (TimeUnit.DAYS.convert(millisUntilFinished, TimeUnit.MILLISECONDS) >= 2) {
                val dayFormat = SimpleDateFormat("EEEE", java.util.Locale.US)
                val dayString = dayFormat.format(nextStartAt?.time)

                val calendar = Calendar.getInstance()
                calendar.time = nextStartAt

                // Hours before 10 use the padded pattern, so 9:00 formats as "09 AM", while 15:00
                // uses the other pattern and formats as "3 PM" under the US locale.
                val timeFormat = if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
                    SimpleDateFormat("hh a", java.util.Locale.US)
                else
                    SimpleDateFormat("h a", java.util.Locale.US)
                val timeString = timeFormat.format(nextStartAt?.time)

                it.findViewById<TextView>(R.id.txt_search_subtitle)?.let { view ->
                    view.text = it.getString(R.string.our_next_show_starts, dayString, timeString)
                }
            } else
                it.findViewById<TextView>(R.id.txt_search_subtitle)?.let { view ->
                    view.text = it.getString(R.string.next_show_in_time, timeString)
                }
        }
    }

    override fun onFinish() {
    }
}
