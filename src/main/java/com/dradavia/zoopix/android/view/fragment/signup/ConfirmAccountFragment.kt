/*
 * Completes a Google or Facebook sign-up: it reads a token, a token type and a prefilled name from
 * the fragment arguments, then lets the user confirm the name and choose whether the account is a
 * business. On a sign-up tap it runs the matching repository sign-up call inside doAsync. If that
 * succeeds, it logs in with the same token and device id, and on login success it navigates to
 * business or pet-owner onboarding. Failures end up in the name error text or an error dialog, and
 * showProgress locks the button and shows the spinner while requests run.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.login.LoginManager
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.network.api.response.ApiError
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.network.api.response.FacebookOrGoogleSignUpResponse
import com.dradavia.zoopix.android.network.api.response.SessionResponse
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

import kotlinx.android.synthetic.main.fragment_confirm_account.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import retrofit2.Response

import timber.log.Timber

class ConfirmAccountFragment: ZoopixFragment() {

    companion object {

        /**
         * Chooses which repository sign-up and login calls run and which method label goes to
         * analytics. Callers pass it as its name string under ARG_TOKEN_TYPE.
         */
        enum class TokenType {
            TokenTypeGoogle,
            TokenTypeFacebook
        }

        const val ARG_TOKEN = "token"
        const val ARG_NAME  = "user name"
        const val ARG_TOKEN_TYPE = "token type"
    }

    /**
     * Sent unchanged to both the sign-up call and the follow-up login call. When tokenType stays
     * null, the click handler only logs an error.
     */
    var token = ""
    var tokenType: TokenType? = null
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_TOKEN)) token = it.getString(ARG_TOKEN, "")
            if (it.containsKey(ARG_NAME)) name = it.getString(ARG_NAME, "")
            // The stored value must be exactly a TokenType name. A missing value becomes an empty
            // string, and valueOf throws an IllegalArgumentException for that or any other string.
            if (it.containsKey(ARG_TOKEN_TYPE)) tokenType = TokenType.valueOf(it.getString(ARG_TOKEN_TYPE)?:"")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_confirm_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val txtTerms = requireView().findViewById<TextView>(R.id.txt_terms_and_conditions)
        setupLicenseAndPrivacyPolicySpan(txtTerms)

        // Only prefills the field; the name actually sent is whatever the field holds when Sign up
        // is tapped.
        requireView().findViewById<EditText>(R.id.edit_name).setText(name)

        requireView().findViewById<ConstraintLayout>(R.id.btn_sign_up).setOnClickListener {

            // Progress is shown before validation, which also makes the button unclickable. The
            // empty-name branch and each request callback path that reaches the UI calls
            // showProgress(false) again.
            showProgress(true)
            requireView().findViewById<TextView>(R.id.txt_name_error).invisible()
            // This local shadows the name field, so the typed text, not the argument value, goes
            // to the sign-up request.
            val name = requireView().findViewById<EditText>(R.id.edit_name).text.toString()
            val isBusiness = requireView().findViewById<SwitchCompat>(R.id.switch_is_business).isChecked
            // Set on every tap, replacing the previous listener; tapping the field afterwards
            // hides a shown error.
            requireView().findViewById<EditText>(R.id.edit_name).setOnClickListener {
                requireView().findViewById<TextView>(R.id.txt_name_error).invisible()
            }

            // Only a zero-length name is rejected; a name made of spaces passes on to the request.
            if(name.isEmpty()){
                requireView().findViewById<TextView>(R.id.txt_name_error).text = getString(R.string.error_field_required)
                requireView().findViewById<TextView>(R.id.txt_name_error).visible()
                showProgress(false)
            }
            else {
                context?.let {
                    doAsync {
                        // A stored device id is preferred, and the advertising id is used only
                        // when none is stored.
                        val deviceId = PreferenceUtils.getDeviceId() ?: SystemUtils.getAdvertisingDeviceId(it)

                        val userType = if(!isBusiness) UserRequest.Companion.UserType.PET_OWNER else UserRequest.Companion.UserType.BUSINESS_OWNER

                        tokenType?.let { tokenType ->

                            val method = when (tokenType) {
                                TokenType.TokenTypeGoogle -> "Google"
                                TokenType.TokenTypeFacebook -> "Facebook"
                            }

                            // Gets the raw Retrofit response, so non-2xx statuses arrive here and
                            // are handled in the else branch rather than in onSignUpError.
                            val onSignUpSuccess: (Response<FacebookOrGoogleSignUpResponse>) -> Unit = { response ->
                                if (response.isSuccessful) {
                                    AnalyticsUtils.trackSignUp(method, true, isBusiness, null)

                                    // Navigation happens only on a successful session response and
                                    // when the captured context is an AppCompatActivity.
                                    val loginSuccess: (Response<DataResponse<SessionResponse>>) -> Unit = { sessionResponse ->
                                        if (sessionResponse.isSuccessful) {
                                            (it as? AppCompatActivity)?.let {
                                                if(isBusiness){
                                                    // Pops back to auth_navigation without removing it
                                                    // (inclusive false) before opening the onboarding
                                                    // screen, so earlier sign-up screens leave the back
                                                    // stack.
                                                    NavigatorUtils.getCurrentController()?.popBackStack(R.id.auth_navigation, false)
                                                    NavigatorUtils.navigateToCreateBusinessAbout(it)
                                                }
                                                else{
                                                    NavigatorUtils.getCurrentController()?.popBackStack(R.id.auth_navigation, false)
                                                    NavigatorUtils.navigateToTellUsAboutYou(it)
                                                }
                                            }
                                        }
                                    }

                                    // A dialog appears only when both the error and its message
                                    // are present, but progress is hidden in every case.
                                    val loginError: (ErrorResponse) -> Unit = { response ->
                                        uiThread {
                                            response.error?.let {
                                                it.message?.let { message ->
                                                    showErrorDialog(getString(R.string.error), message)
                                                }
                                            }
                                            showProgress(false)
                                        }
                                    }

                                    // The login reuses the same token and deviceId, so the token
                                    // must still be accepted after the sign-up call has used it.
                                    when (tokenType) {
                                        TokenType.TokenTypeGoogle -> {
                                            AuthenticationRepository.googleLogin(it, token, deviceId, loginSuccess, loginError)
                                        }
                                        TokenType.TokenTypeFacebook -> {
                                            AuthenticationRepository.facebookLogin(it, token, deviceId, loginSuccess, loginError)
                                        }
                                    }
                                } else {
                                    response.errorBody()?.let {
                                        val message = try {
                                            // The body's error field holds a JSON string that is
                                            // parsed a second time. For example,
                                            // {"error":"{\"message\":\"Name taken\"}"} yields Name
                                            // taken. Any parse failure gives null, and the generic
                                            // error string is shown instead.
                                            val jObjError = JSONObject(it.string())
                                            JSONObject(jObjError.getString("error")).getString("message")
                                        } catch (e: Exception) {
                                            Timber.e(e, "Unreadable sign up error body")
                                            null
                                        }
                                        AnalyticsUtils.trackSignUp(method, false, isBusiness, message)

                                        uiThread {
                                            // Safe calls skip the update when the synthetic view
                                            // is no longer available.
                                            txt_name_error?.text = message ?: getString(R.string.error)
                                            txt_name_error?.visible()
                                        }
                                    }
                                    // Runs whether or not an error body existed, so the button is
                                    // always re-enabled after a non-successful status.
                                    uiThread {
                                        showProgress(false)
                                    }
                                }
                            }

                            // Logs out of Facebook for both token types before reporting the
                            // failure.
                            val onSignUpError: (ErrorResponse) -> Unit = { response ->
                                // Log Facebook out in case of error
                                LoginManager.getInstance().logOut()
                                AnalyticsUtils.trackSignUp(method, false, isBusiness, response.error?.message)
                                uiThread {
                                    onSignUpFailure(response.error)
                                }
                            }

                            when (tokenType) {
                                TokenType.TokenTypeGoogle -> {
                                    AuthenticationRepository.googleSignUp(token, deviceId, name, userType, onSignUpSuccess, onSignUpError)
                                }
                                TokenType.TokenTypeFacebook -> {
                                    AuthenticationRepository.facebookSignUp(token, deviceId, name, userType, onSignUpSuccess, onSignUpError)
                                }
                            }
                        }?: Timber.e(Exception("SignUpError"), "Null token type on Confirm Account screen.")
                    }
                }
            }
        }
        // Calls UserUtils.signOutFromGoogle whenever the host is an AppCompatActivity, for either
        // token type, then performs a normal back press.
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            (activity as? AppCompatActivity)?.let {
                UserUtils.signOutFromGoogle(it)
            }
            activity?.onBackPressed()
        }
    }

    /**
     * Turns the message into bullet lines: it splits on "Validation error: ", skips empty pieces
     * and keeps each piece up to its last comma. For example, "Validation error: name too
     * short,Validation error: email taken" gives "* name too short \n* email taken \n". A piece
     * without a comma is kept whole. A null message shows nothing and only hides progress.
     */
    private fun onSignUpFailure(e: ApiError?) {
        Timber.e(Exception("SignUpError"), "Sign up with google/facebook error: ${e?.message}")
        val message = e?.message
        var error = ""
        message?.let {
            // Turn each validation error into a bullet line
            val array = it.split("Validation error: ")

            for (index in array) {
                if (index.isNotEmpty()) {
                    error = "$error* ${index.substringBeforeLast(",")} \n"
                }
            }
            // Any bullet text containing "name" goes under the name field; all other errors go to
            // a dialog.
            if (error.contains("name")) {
                txt_name_error.text = error
                txt_name_error.visible()
            } else {
                showErrorDialog(getString(R.string.error), error)
            }
        }
        showProgress(false)
    }

    /**
     * Visibility is set at once and then set again when the alpha animation ends, and the safe
     * call on progress there skips the update if the view is already gone.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {
        btn_sign_up.isClickable = !show
        if(show){
            // The button label is cleared while the spinner shows and restored to the short
            // sign-up text afterwards.
            txt_sign_up.text = ""
        }
        else{
            txt_sign_up.text = getString(R.string.action_sign_up_short)
        }
        progress.visibility = if (show) View.VISIBLE else View.GONE
        progress.animate().alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                progress?.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Overrides ZoopixFragment's content name with the fixed value register.
     */
    override fun getContentName(): String = "register"
}
