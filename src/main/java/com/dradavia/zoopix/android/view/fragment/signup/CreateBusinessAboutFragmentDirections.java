package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the create-business-about screen. This class is never instantiated.
 */
public class CreateBusinessAboutFragmentDirections {
    private CreateBusinessAboutFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionCreateBusinessAboutToCreateBusinessProfile() {
        // Carries no arguments; only the action id is passed.
        return new ActionOnlyNavDirections(R.id.action_create_business_about_to_create_business_profile);
    }
}
