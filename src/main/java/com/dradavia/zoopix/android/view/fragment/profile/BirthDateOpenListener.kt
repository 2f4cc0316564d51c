/*
 * Shows the supplied date picker dialog on any click, whichever view was clicked.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.app.DatePickerDialog
import android.view.View

class BirthDateOpenListener(private val birthDateDialog: DatePickerDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        birthDateDialog.show()
    }
}
