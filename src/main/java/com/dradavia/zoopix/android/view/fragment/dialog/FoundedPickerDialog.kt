/*
 * Shows a year picker running from 1900 to the current year, under a custom title with a close
 * button. Callers set the starting year with setSelected and pass a listener to
 * setValueChangeListener before the dialog is created, because onCreateDialog reads both. Pressing
 * OK passes the picker to the listener, with the chosen year as both the old and the new value.
 * Closing the dialog with the close button, or dismissing it any other way, never calls the
 * listener.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom

import java.util.ArrayList
import java.util.Calendar

class FoundedPickerDialog : BaseDialogFragment() {


    /**
     * The starting year defaults to the current year.
     */
    private var selected: Int = Calendar.getInstance().get(Calendar.YEAR)

    private var valueChangeListener: NumberPicker.OnValueChangeListener? = null

    // Callers set the listener (and the year) through these functions.
    fun setValueChangeListener(listener: NumberPicker.OnValueChangeListener?) {
        valueChangeListener = listener
    }

    fun setSelected(year: Int) {
        selected = year
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val numberPicker = NumberPicker(activity)
        val items = ArrayList<String>()

        for (year in Calendar.getInstance().get(Calendar.YEAR) downTo 1900) {
            items.add(year.toString())
        }


        numberPicker.apply {
            minValue = MIN_VALUE
            // The maximum is read from a fresh Calendar, so the current year is the top of the
            // range.
            maxValue = Calendar.getInstance().get(Calendar.YEAR)
            wrapSelectorWheel =  false
            // Because wrapping is off, NumberPicker clamps out-of-range values. For example,
            // setSelected(1850) shows 1900, and a future year shows the current year.
            value = selected
            // This stops the picker's text field from taking focus, so the year can only be
            // changed by scrolling.
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }


        // This cast throws if the host activity is null or is not an AppCompatActivity.
        val appActivity = activity as AppCompatActivity
        val builder = AlertDialogBuilderCustom(appActivity)
        val inflater = LayoutInflater.from(context)

        val customView: View = inflater.inflate(R.layout.dialog_title,null)


        val txtTitle = customView.findViewById<TextView>(R.id.txt_dialog_title)
        txtTitle.setText(R.string.select_year_title)

        // Closing through this button dismisses the dialog without notifying the listener.
        customView.findViewById<ImageButton>(R.id.btn_exit_dialog).setOnClickListener {
            dismiss()
        }

        builder.setCustomTitle(customView)

        // The final value goes in both the old and new arguments, because the listener is called
        // only once, on OK.
        builder.setPositiveButton("OK") { _, _ ->
            valueChangeListener?.onValueChange(numberPicker,numberPicker.value,numberPicker.value)

        }

        // Set up the picker.
        builder.setView(numberPicker)

        return builder.create()
    }


    companion object {
        /**
         * The lowest selectable year, which matches where the year list stops.
         */
        private const val MIN_VALUE = 1900
    }
}
