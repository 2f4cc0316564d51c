/*
 * Failure callback for the profile update: if the fragment still has a context, it posts
 * SavePetProfileErrorUi with the error to the UI thread; otherwise the error is dropped.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SavePetProfileError(
    val task: SavePetProfileTask,
    val asyncContext: AnkoAsyncContext<EditPetProfileFragment>
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        if (task.fragment.context != null) {
            asyncContext.uiThread(SavePetProfileErrorUi(this, error))
        }
    }
}
