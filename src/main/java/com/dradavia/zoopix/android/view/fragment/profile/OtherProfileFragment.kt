/*
 * Shows another user's profile by reusing the profile screen with a fragment-scoped view model and
 * a pager that holds the pages for someone else's profile. onCreate lets the base class read the
 * arguments, then swaps in its own adapter and view model, and only then loads the profile, a step
 * the base class skips for this subclass. Once the view exists, the profile toolbar becomes an
 * up-enabled action bar, and a flag on the activity-scoped main view model triggers reloads.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import timber.log.Timber

class OtherProfileFragment : ProfileFragment() {

    /**
     * Activity-scoped, so other screens in the same activity can ask for a refresh; it is set in
     * onCreate when an activity is attached, and observe() reads it.
     */
    lateinit var mainViewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Timber.treeCount() > 0) Timber.d(null as Throwable?, ",,,, OtherProfileFragment onCreate")
        super.onCreate(savedInstanceState)

        profilePagerAdapter = OtherProfilePagerAdapter()

        // Fragment scope keeps this profile out of the activity-wide view model that the user's
        // own profile uses; it must be set before loadProfile() below, which loads into whatever
        // viewModel holds.
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        activity?.let {
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }

        loadProfile()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "---- OtherProfileFragment onViewCreated")

        requireView().findViewById<Toolbar>(R.id.toolbar_profile).visible()
        requireView().findViewById<View>(R.id.separator).visible()


        (activity as AppCompatActivity).setSupportActionBar(
            requireView().findViewById(
                R.id.toolbar_profile
            )
        )

        requireView().findViewById<Toolbar>(R.id.toolbar_profile).title = ""
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Goes up in the current navigation graph, and closes the activity when there is no
        // controller or nothing to go up to.
        requireView().findViewById<Toolbar>(R.id.toolbar_profile).setNavigationOnClickListener {

            val controller = NavigatorUtils.currentController
            if (controller == null || !controller.navigateUp())
                activity?.finish()
        }

        observe()
    }

    private fun observe() {
        // the lifecycle is looked up from the view lifecycle owner on every access
        mainViewModel.shouldRefreshOtherProfile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer {
            if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "---- shouldRefreshOtherProfile refresh: $it")
            // Only true reloads; false and null are just logged.
            if (it != null && it) {
                if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "---- refresh profile")
                viewModel.reloadProfile()
            }
        })
    }

    inner class OtherProfilePagerAdapter : ProfilePagerAdapter() {

        /**
         * Runs after the base adapter's init, so this map replaces the base one under the same
         * keys.
         */
        init {
            if (Timber.treeCount() > 0) Timber.d(null as Throwable?, ",,,, init awards from other")

            fragmentsMap = mutableMapOf(
                ABOUT to OtherAboutMeFragment.newInstance(),
                PROFILE to OtherUserProfileFragment.newInstance(),
                AWARDS to OtherAwardsFragment.newInstance(),
                CONTACT to OtherContactFragment.newInstance()
            )
        }

        override fun getItem(position: Int): Fragment = itemAt(position)!!

        private fun itemAt(position: Int): Fragment? {

            when(position) {
                ABOUT -> return fragmentsMap[ABOUT]
                PROFILE -> return fragmentsMap[PROFILE]
                // Business profiles get the contact page at position 2 and everyone else gets
                // awards; before the profile loads, or if the chosen entry is missing, it falls
                // back to awards.
                AWARDS -> {
                    val profile = viewModel.profile.value

                    if (profile != null) {
                        var fragment = if (profile.isBusiness) {
                            // business
                            fragmentsMap[CONTACT]
                        } else {
                            fragmentsMap[AWARDS]
                        }

                        if (fragment != null) {
                            return fragment
                        }
                    }

                    return fragmentsMap[AWARDS]
                }
            }

            return null
        }

    }


}
