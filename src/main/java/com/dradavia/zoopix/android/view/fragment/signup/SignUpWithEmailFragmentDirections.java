package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the e-mail sign-up screen. This class is never instantiated.
 */
public class SignUpWithEmailFragmentDirections {
    private SignUpWithEmailFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSignUpWithEmailToMainLogIn() {
        // Carries no arguments; only the action id is passed.
        return new ActionOnlyNavDirections(R.id.action_sign_up_with_email_to_main_log_in);
    }
}
