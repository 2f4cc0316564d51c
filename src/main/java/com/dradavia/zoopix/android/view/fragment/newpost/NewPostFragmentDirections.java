/*
 * Provides the navigation action out of the new-post screen as argument-free NavDirections built
 * from a fixed action id. The private constructor prevents instances.
 */
package com.dradavia.zoopix.android.view.fragment.newpost;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

public class NewPostFragmentDirections {
    private NewPostFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionNewPostToPublish() {
        return new ActionOnlyNavDirections(R.id.action_new_post_to_publish);
    }
}
