/*
 * Gives the two argument-free NavDirections that leave the main log-in screen, one for main
 * sign-up and one for Facebook sign-up. Each is a fresh ActionOnlyNavDirections that NavController
 * resolves against the current destination and its graph.
 */
package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the main log-in screen. This class is never instantiated.
 */
public class MainLoginFragmentDirections {
    private MainLoginFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionMainLogInToMainSignUp() {
        return new ActionOnlyNavDirections(R.id.action_main_log_in_to_main_sign_up);
    }

    @NonNull
    public static NavDirections actionMainLoginToSignUpWithFacebook() {
        return new ActionOnlyNavDirections(R.id.action_main_login_to_sign_up_with_facebook);
    }
}
