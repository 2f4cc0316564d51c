/*
 * Gives the argument-free NavDirections that leave the main sign-up screen, one for main log-in
 * and one for Facebook sign-up. Each call builds a new ActionOnlyNavDirections holding just the
 * action id, which NavController resolves against the current destination.
 */
package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the main sign-up screen. This class is never instantiated.
 */
public class MainSignUpFragmentDirections {
    private MainSignUpFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionMainSignUpToMainLogIn() {
        return new ActionOnlyNavDirections(R.id.action_main_sign_up_to_main_log_in);
    }

    @NonNull
    public static NavDirections actionMainSignUpToSignUpWithFacebook() {
        return new ActionOnlyNavDirections(R.id.action_main_sign_up_to_sign_up_with_facebook);
    }
}
