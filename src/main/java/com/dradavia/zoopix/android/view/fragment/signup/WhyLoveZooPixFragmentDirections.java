package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the why-love-ZooPix pager. This class is never instantiated.
 */
public class WhyLoveZooPixFragmentDirections {
    private WhyLoveZooPixFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionLoveZooPixToMainLogIn() {
        // Carries no arguments; only the action id is passed.
        return new ActionOnlyNavDirections(R.id.action_love_zoo_pix_to_main_log_in);
    }
}
