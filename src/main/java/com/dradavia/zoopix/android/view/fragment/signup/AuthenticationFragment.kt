/*
 * Signs the user in through Facebook or Google and exchanges the provider token with the backend,
 * shared by the login and sign-up screens. For Facebook, the login button's callback receives the
 * access token. For Google, a tap launches the sign-in activity, and the result comes back through
 * onActivityResult into handleSignInResult. Both paths look up a device id on a background thread
 * and then call AuthenticationRepository. The `token` field keeps the last provider token so that
 * onLoginFailure can send it to the account confirmation screen when the backend does not know the
 * user; otherwise onLoginFailure shows an error dialog.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.FacebookUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import org.jetbrains.anko.doAsync
import timber.log.Timber

/**
 * Subclass layouts must contain the views facebook_button and img_google_btn, because
 * onViewCreated looks both up through requireView.
 */
abstract class AuthenticationFragment : ZoopixFragment() {
    //region Fields
    protected var mGoogleSignInClient : GoogleSignInClient? = null
    /**
     * The same manager is registered with the Facebook button and fed results in onActivityResult,
     * so it must stay one instance for the fragment's lifetime.
     */
    private val callbackManager = CallbackManager.Factory.create() // Facebook callback manager
    /**
     * Holds the latest Facebook access token or Google ID token. It stays empty until a provider
     * returns one.
     */
    protected var token = ""
    //endregion

    //region Lifecycle methods
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When context is null, Facebook setup is skipped entirely, but the Google setup below
        // still runs.
        context?.let { context ->
            //region Facebook initialization
            requireView().findViewById<LoginButton>(R.id.facebook_button).setPermissions(FacebookUtils.FACEBOOK_PERMISSIONS)
            requireView().findViewById<LoginButton>(R.id.facebook_button).registerCallback(
                    callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(loginResult: LoginResult) {
                            // Stored before the backend call so that onLoginFailure can pass it on
                            // to the confirmation screen.
                            token = loginResult.accessToken.token
                            // Debug logging happens only when at least one Timber tree is planted.
                            if (Timber.treeCount() > 0) {
                                Timber.d("Facebook token received")
                            }
                            // Moves the device id lookup and the backend request off the calling
                            // thread.
                            doAsync {
                                // A stored device id is preferred. The advertising id is fetched
                                // only when none is saved.
                                var deviceId = PreferenceUtils.getDeviceId()
                                if (deviceId == null) {
                                    deviceId = SystemUtils.getAdvertisingDeviceId(context)
                                }
                                AuthenticationRepository.facebookLogin(
                                        context,
                                        loginResult.accessToken.token,
                                        deviceId,
                                        { onLoginSuccess(it) },
                                        {
                                            // Logging out of Facebook on failure means the next
                                            // tap starts a new Facebook login rather than reusing
                                            // this session.
                                            LoginManager.getInstance().logOut()
                                            onLoginFailure(it)
                                        }
                                )
                            }
                        }

                        override fun onCancel() {
                            if (Timber.treeCount() > 0) {
                                Timber.d("Facebook onCancel.")
                            }
                        }

                        override fun onError(error: FacebookException) {
                            Timber.e(error)
                        }
                    }
            )
            //endregion
        }

        //region Google initialization
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build()
        // The options are built once per view creation, but the client is created on each tap with
        // the current activity.
        requireView().findViewById<ImageView>(R.id.img_google_btn).setOnClickListener {
            AnalyticsUtils.trackCustomEvent("tap on sign up with google")
            activity?.let { activity ->
                showProgress(true)
                (activity.application as? ZoopixApplication)?.isUsingThirdPartyLogin = true
                mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
                // Because the activity starts this intent, the result reaches this fragment's
                // onActivityResult only if the host activity forwards it.
                activity.startActivityForResult(mGoogleSignInClient?.signInIntent, RC_SIGN_IN)
            }

        }
        //endregion
    }
    //endregion

    //region Methods
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (activity?.application as? ZoopixApplication)?.isUsingThirdPartyLogin = false
        // A non-OK result from either provider only hides the progress indicator. An OK result
        // goes to Google when the code matches RC_SIGN_IN, and to the Facebook manager otherwise.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_SIGN_IN) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
                return
            }
            // Facebook activity result
            callbackManager.onActivityResult(requestCode, resultCode, data)
        } else {
            showProgress(false)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when Google sign-in failed, which the catch below
            // handles.
            val account = completedTask.getResult(ApiException::class.java)
            account?.let { validAccount ->
                validAccount.idToken?.let {
                    token = it
                    if (Timber.treeCount() > 0) {
                        Timber.d("Google token received - email: ${validAccount.email}")
                    }
                    context?.let { context ->
                        doAsync {
                            var deviceId = PreferenceUtils.getDeviceId()
                            if (deviceId == null) {
                                deviceId = SystemUtils.getAdvertisingDeviceId(context)
                            }
                            AuthenticationRepository.googleLogin(
                                    context,
                                    token,
                                    deviceId,
                                    {
                                        // Records the Google login before the subclass's success
                                        // handling runs.
                                        UserUtils.putLoggedInWithGoogle(context, true)
                                        onLoginSuccess(it)
                                    },
                                    {
                                        // Clears the client's Google session, then passes the
                                        // account so onLoginFailure can use its display name.
                                        mGoogleSignInClient?.signOut()
                                        onLoginFailure(it, validAccount)
                                    }
                            )
                        }
                    }
                }
            }
        } catch (e: ApiException) {
            // The failure is only logged, and only when a Timber tree is planted.
            if (Timber.treeCount() > 0) {
                Timber.e(
                        e, "Google signInResult:failed code: ${e.statusCode} - message: ${e.message}"
                )
            }
        }
    }

    /**
     * Picks the outcome by the backend error name. For "auth_google_user_does_not_exist" with a
     * Google account that has a display name, it marks a Google login and navigates to
     * confirmation with `token`. Any other name, or a null error, falls through to the dialog.
     */
    fun onLoginFailure(e: ErrorResponse, googleAccount: GoogleSignInAccount? = null) {
        if (Timber.treeCount() > 0) {
            Timber.e(Exception("LoginError"), "Login error: ${e.error?.message}")
        }
        var showErrorDialog = true
        e.error?.name?.also {
            // This needs the context to be an AppCompatActivity, a profile name in the response,
            // and this fragment to be MainLoginFragment or MainSignUpFragment. If any of these is
            // missing, there is neither navigation nor a dialog.
            if (it == "auth_facebook_user_does_not_exist") {
                showErrorDialog = false
                (context as? AppCompatActivity)?.let { activity ->
                    e.profile?.name?.let { profileName ->
                        if (this is MainLoginFragment) {
                            NavigatorUtils.navigateFromLoginToConfirmAccount(
                                    activity,
                                    token,
                                    profileName,
                                    ConfirmAccountFragment.Companion.TokenType.TokenTypeFacebook
                            )
                        } else if (this is MainSignUpFragment) {
                            NavigatorUtils.navigateFromSignUpToConfirmAccount(
                                    activity,
                                    token,
                                    profileName,
                                    ConfirmAccountFragment.Companion.TokenType.TokenTypeFacebook
                            )
                        }
                    }
                }
            } else if (it == "auth_google_user_does_not_exist") {
                // The dialog is suppressed even when no display name is available, so nothing is
                // shown in that case.
                showErrorDialog = false
                (context as? AppCompatActivity)?.let { activity ->
                    if (googleAccount?.displayName != null) {
                        UserUtils.putLoggedInWithGoogle(activity, true)
                        if (this is MainLoginFragment) {
                            NavigatorUtils.navigateFromLoginToConfirmAccount(
                                    activity,
                                    token,
                                    googleAccount.displayName!!,
                                    ConfirmAccountFragment.Companion.TokenType.TokenTypeGoogle
                            )
                        } else if (this is MainSignUpFragment) {
                            NavigatorUtils.navigateFromSignUpToConfirmAccount(
                                    activity,
                                    token,
                                    googleAccount.displayName!!,
                                    ConfirmAccountFragment.Companion.TokenType.TokenTypeGoogle
                            )
                        }
                    }
                }
            }
        }
        // The error dialog appears only when the response carries a message, but progress is
        // hidden either way.
        if (showErrorDialog) {
            showProgress(false)
            e.error?.message?.let {
                showErrorDialog(getString(R.string.error), it)
            }
        }
    }
    //endregion
}
