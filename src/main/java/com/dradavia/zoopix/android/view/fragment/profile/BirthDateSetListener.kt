/*
 * Copies the picked date into the birth-date calendar, shows it in the birth date field, flags the
 * birth date as changed and posts the new time to the fragment.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.EditText
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.DateTimeUtils
import java.util.Calendar

class BirthDateSetListener(
    private val birthDateCalendar: Calendar,
    private val fragment: EditPetProfileFragment
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Month is zero-based in both the picker and Calendar, so it is stored as given;
        // time-of-day fields stay unchanged.
        birthDateCalendar.apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }
        fragment.requireView().findViewById<EditText>(R.id.edit_birthdate)
            .setText(DateTimeUtils.formatBirthDate(birthDateCalendar.time))
        fragment.isBirthDateDirty = true
        fragment.birthDate.postValue(birthDateCalendar.time)
    }
}
