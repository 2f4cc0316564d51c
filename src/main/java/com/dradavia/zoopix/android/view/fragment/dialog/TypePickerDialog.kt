/*
 * Shows a scrolling picker over a list of string labels in an alert dialog with a custom title,
 * and reports the chosen index when OK is pressed. newInstance packs the labels, the starting
 * index and the title into the arguments. onCreateDialog unpacks them into the public fields and
 * maps the labels onto picker values 0 to size minus one. The listener is not part of the
 * arguments; it is held only in memory and has to be set through setValueChangeListener.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom

class TypePickerDialog : BaseDialogFragment() {

    private val ARG_TITLE = "title"
    private val ARG_SELECTED = "selected"
    private val ARG_TYPES = "types"
    var types: ArrayList<String> = arrayListOf()
    var selected: Int = 0
    var title: String = ""
    private var valueChangeListener: NumberPicker.OnValueChangeListener? = null

    // Callers set the listener (and the year) through these functions.
    fun setValueChangeListener(listener: NumberPicker.OnValueChangeListener?) {
        valueChangeListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Without arguments the fields keep their current values instead of being reset.
        arguments?.let {
            title = it.getString(ARG_TITLE) ?: ""
            selected = it.getInt(ARG_SELECTED)
            // Unchecked cast; the bundle entry must be the ArrayList stored by newInstance.
            types = it.getSerializable(ARG_TYPES) as ArrayList<String>
        }

        val numberPicker = NumberPicker(this.activity)

        numberPicker.displayedValues = types.toTypedArray()
        numberPicker.minValue = 0
        // For the labels Dog, Cat and Bird, the values run from 0 to 2, and the picker shows the
        // label at each index.
        numberPicker.maxValue = types.size - 1
        // Scrolling stops at the first and last label instead of looping around.
        numberPicker.wrapSelectorWheel = false
        numberPicker.value = selected
        // Keeps the inner text field from taking focus, so the value is chosen only by scrolling.
        numberPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        // Hard cast; a host that is not an AppCompatActivity throws here.
        val activity = context as AppCompatActivity
        val builder = AlertDialogBuilderCustom(activity)

        // this is set the title view
        val customTitleViewDialog =
            LayoutInflater.from(context).inflate(R.layout.dialog_title, null)
        val titleView = customTitleViewDialog.findViewById<TextView>(R.id.txt_dialog_title)
        titleView.text = title
        val imgButtonExit = customTitleViewDialog.findViewById<ImageButton>(R.id.btn_exit_dialog)
        // Closing through this button skips the listener, so the caller gets no value.
        imgButtonExit.setOnClickListener { dismiss() }
        builder.setCustomTitle(customTitleViewDialog)


        builder
            .setPositiveButton("OK") { _, _ ->
                valueChangeListener?.onValueChange(numberPicker, numberPicker.value, numberPicker.value)
            }
            .setView(numberPicker)

        return builder.create()
    }


    companion object {

        /**
         * The fragment is created first because the key strings are instance properties.
         */
        fun newInstance(types: ArrayList<String>, selected: Int, title: String): TypePickerDialog {
            val args = Bundle()
            val fragment = TypePickerDialog()
            args.putString(fragment.ARG_TITLE, title)
            args.putInt(fragment.ARG_SELECTED, selected)
            args.putSerializable(fragment.ARG_TYPES, types)
            fragment.arguments = args
            return fragment
        }

        const val TAG = "PostDetailFragment"
    }
}
