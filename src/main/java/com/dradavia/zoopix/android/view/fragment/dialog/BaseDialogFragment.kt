package com.dradavia.zoopix.android.view.fragment.dialog

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import timber.log.Timber

open class BaseDialogFragment : DialogFragment() {

    override fun show(manager: FragmentManager, tag: String?) {
        // A null manager shows nothing and throws nothing.
        manager?.also { fm ->
            try {
                val ft = fm.beginTransaction()
                ft.add(this, tag)
                // This commit is allowed after the host saved its state, so a late show does not
                // throw, but the added dialog may be lost.
                ft. commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                if(Timber.treeCount()>0)
                    Timber.d(null as Throwable?, e.localizedMessage)

            }
        }

    }

    /**
     * Callers holding a nullable fragment manager come here; without one nothing is shown.
     */
    @JvmName("showIfManager")
    fun show(manager: FragmentManager?, tag: String?) {
        manager?.let { show(it, tag) }
    }
}
