package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

class OtherAwardsFragment : AwardsFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sibling tabs share the parent's ProfileViewModel; without a parent fragment, no view
        // model is set.
        parentFragment?.also {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment OtherAwardsFragment.
         */
        @JvmStatic
        fun newInstance(): OtherAwardsFragment {
            return OtherAwardsFragment()
        }
    }
}
