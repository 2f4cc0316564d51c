package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the tell-us-about-you screen. This class is never instantiated.
 */
public class TellUsAboutYouFragmentDirections {
    private TellUsAboutYouFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionCreatePetAboutToCreatePetProfile() {
        // Carries no arguments; only the action id is passed.
        return new ActionOnlyNavDirections(R.id.action_create_pet_about_to_create_pet_profile);
    }
}
