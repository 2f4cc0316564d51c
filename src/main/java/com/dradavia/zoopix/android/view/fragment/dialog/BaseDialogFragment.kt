/*
 * Shows the dialog by adding it through its own transaction, committed with state loss allowed. An
 * IllegalStateException is logged instead of thrown, and a null manager makes show do nothing.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import timber.log.Timber

open class BaseDialogFragment : DialogFragment() {

    override fun show(manager: FragmentManager, tag: String?) {
        // The cast selects the nullable overload below rather than recursing into this override.
        show(manager as FragmentManager?, tag)
    }

    /**
     * For callers that hold a nullable manager (Fragment.fragmentManager): the override above
     * takes only a non-null one.
     */
    @JvmName("showIfAttached")
    fun show(manager: FragmentManager?, tag: String?) {
        manager?.also { fm ->
            try {
                val ft = fm.beginTransaction()
                ft.add(this, tag)
                ft. commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                if(Timber.treeCount()>0)
                    Timber.d(null as Throwable?, e.localizedMessage)

            }
        }

    }
}
