package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

class OtherAboutMeFragment : AboutMeFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the parent fragment so sibling tabs share one ProfileViewModel; with no
        // parent, none is set.
        parentFragment?.also {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment OtherAboutMeFragment.
         */
        @JvmStatic
        fun newInstance(): OtherAboutMeFragment {
            return OtherAboutMeFragment()
        }
    }
}
