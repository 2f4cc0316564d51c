/*
 * Builds the argument-free NavDirections that lead from the e-mail log-in screen to main sign-up
 * or to forgot password. NavController can follow one only while the current destination or its
 * graph defines that action id.
 */
package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the e-mail log-in screen. This class is never instantiated.
 */
public class LoginWithEmailFragmentDirections {
    private LoginWithEmailFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionLogInWithEmailToMainSignUp() {
        // Each call returns a new object that holds only the action id and no bundle.
        return new ActionOnlyNavDirections(R.id.action_log_in_with_email_to_main_sign_up);
    }

    @NonNull
    public static NavDirections actionLogInWithEmailToForgotPassword() {
        return new ActionOnlyNavDirections(R.id.action_log_in_with_email_to_forgot_password);
    }
}
