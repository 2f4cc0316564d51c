/*
 * ContactFragment variant that scopes its ProfileViewModel to the parent fragment, so it shares
 * the instance other children of that parent get, and names its content contact.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

class OtherContactFragment : ContactFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no parent fragment, profileViewModel stays as super.onCreate left it.
        parentFragment?.also {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    override fun getContentName() = "contact"

    companion object {
        @JvmStatic
        fun newInstance(): OtherContactFragment {
            return OtherContactFragment()
        }
    }
}
