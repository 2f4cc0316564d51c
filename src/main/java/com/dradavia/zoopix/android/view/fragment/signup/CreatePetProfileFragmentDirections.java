package com.dradavia.zoopix.android.view.fragment.signup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

/**
 * Static navigation actions from the create-pet-profile screen. This class is never instantiated.
 */
public class CreatePetProfileFragmentDirections {
    private CreatePetProfileFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionCreatePetProfileToSignUpComplete() {
        // Carries no arguments; only the action id is passed.
        return new ActionOnlyNavDirections(R.id.action_create_pet_profile_to_sign_up_complete);
    }
}
