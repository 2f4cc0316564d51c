/*
 * Supplies the five navigation actions from the profile settings screen: editing a pet profile, a
 * business profile, the about-me and about-us texts, and deleting a pet. Each factory returns a
 * new ActionOnlyNavDirections holding only a fixed action id, so no arguments reach the target
 * screen. The private constructor keeps the class to its static factories.
 */
package com.dradavia.zoopix.android.view.fragment.settings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

public class SettingsProfileFragmentDirections {
    private SettingsProfileFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsEditPetProfile() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_edit_pet_profile);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsEditBusinessProfile() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_edit_business_profile);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsEditAboutMe() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_edit_about_me);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsEditAboutUs() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_edit_about_us);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsDeletePet() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_delete_pet);
    }
}
