/*
 * Hosts the authentication navigation graph and picks the first screen in onCreate. When the
 * intent asks for profile creation, it removes the welcome destination and routes by the stored
 * user type, falling back to login. Otherwise it skips welcome only when the preference says not
 * to show it. Back presses go to an installed listener if there is one, and activity results are
 * forwarded to nested child fragments.
 */
package com.dradavia.zoopix.android.view.activity

import android.os.Bundle
import android.content.Intent

import androidx.navigation.NavController
import androidx.navigation.findNavController

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

import timber.log.Timber

class AuthActivity : ZoopixAppCompatActivity() {

    companion object {
        /**
         * The key of a boolean intent extra that onCreate reads to decide on the profile-creation
         * route.
         */
        const val ARG_GO_TO_CREATE_PROFILE = "go to create profile"
    }

    private var goToAddProfile: Boolean = false

    fun setOnBackPressedListener(onBackPressedListener: MainActivity.OnBackPressedListener?) {
        this.onBackPressedListener = onBackPressedListener
    }

    /**
     * The setter is renamed so it does not clash on the JVM with setOnBackPressedListener above.
     */
    var onBackPressedListener: MainActivity.OnBackPressedListener? = null
        @JvmName("onBackPressedListenerValue") set(value) {
            field = value
        }

    override fun getContentName(): String {
        return "auth_activity"
    }

    /**
     * Lazy, so the nav host lookup runs on first use, which in onCreate comes after setContentView
     * has inflated the layout.
     */
    private val navController: NavController by lazy {
        findNavController(R.id.nav_host_auth_fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)
        val arguments = intent.extras
        if (arguments != null) {
            if (arguments.containsKey(ARG_GO_TO_CREATE_PROFILE)) {
                // takeIf { it } ?: false gives the same result as the stored boolean itself.
                goToAddProfile = arguments.getBoolean(ARG_GO_TO_CREATE_PROFILE, false).takeIf { it }
                        ?: false
            }
        }

        NavigatorUtils.setCurrentController(navController)

        if (goToAddProfile) {
            // The inclusive pop removes the welcome destination too, so back navigation cannot
            // return to it.
            navController.popBackStack(R.id.welcome_dest, true)
            this.let {
                val userType = UserUtils.getUserType(it)

                if (userType != null) {
                    // Business owners go to the business setup screen, and every other non-null
                    // type goes to the personal profile screen.
                    if (userType == UserRequest.Companion.UserType.BUSINESS_OWNER) {
                        NavigatorUtils.navigateToCreateBusinessAbout(this)
                    } else {
                        NavigatorUtils.navigateToTellUsAboutYou(this)
                    }
                } else {
                    NavigatorUtils.navigateToLogin(this)
                }
            }
        }  else {
            // When the preference is true, nothing is navigated and the graph stays on its start
            // destination.
            if(!UserUtils.getShowWellcomeScreen(this)){
                navController.popBackStack(R.id.welcome_dest, true)
                NavigatorUtils.navigateToLogin(this)
            }
        }

    }

    override fun onBackPressed() {
        // When no listener is set, the default back handling runs.
        onBackPressedListener?.run { doBack() } ?: super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Timber.treeCount() > 0) Timber.d( "Activity ON RESULT CALLED")

        // Only fragments one level below each top-level fragment get the result, not the top-level
        // fragments themselves. Any exception is caught and logged at debug level.
        try {
            // Forward the result to the child fragments of each fragment
            for (fragment in supportFragmentManager.fragments) {
                for (childFragment in fragment.childFragmentManager.fragments) {
                    childFragment.onActivityResult(requestCode, resultCode, data)
                    if (Timber.treeCount() > 0) Timber.d( "Fragment ON RESULT CALLED")
                }
            }
        } catch (e: Exception) {
            if (Timber.treeCount() > 0) Timber.d( "ERROR $e")
        }
    }
}
