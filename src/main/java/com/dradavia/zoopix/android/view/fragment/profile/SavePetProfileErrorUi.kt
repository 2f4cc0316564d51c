package com.dradavia.zoopix.android.view.fragment.profile

import android.widget.Button
import com.dradavia.zoopix.android.R

class SavePetProfileErrorUi(
    val handler: SavePetProfileError,
    val error: Throwable
) : (EditPetProfileFragment) -> Unit {
    override fun invoke(p1: EditPetProfileFragment) {
        // A throwable with no message shows the unexpected-error text; the progress and save
        // button are restored either way.
        (error.message ?: handler.task.fragment.getString(R.string.error_unexpected)).let {
            handler.task.fragment.showErrorDialog(
                handler.task.fragment.getString(R.string.validation_error),
                it
            )
        }
        handler.task.fragment.showProgress(false)
        // Re-enables the save button so the user can try again.
        val button = handler.task.fragment.view!!.findViewById<Button>(R.id.btn_save_profile)
        button.isEnabled = true
    }

}
