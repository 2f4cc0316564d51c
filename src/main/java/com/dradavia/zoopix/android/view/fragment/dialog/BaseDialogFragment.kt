package com.dradavia.zoopix.android.view.fragment.dialog

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import timber.log.Timber

open class BaseDialogFragment : DialogFragment() {

    // Callers holding a nullable manager (Fragment.fragmentManager) come through here. A null
    // manager shows nothing and throws nothing.
    @JvmName("showIfAttached")
    fun show(manager: FragmentManager?, tag: String?) {
        manager?.let { show(it, tag) }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        manager.also { fm ->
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
}
