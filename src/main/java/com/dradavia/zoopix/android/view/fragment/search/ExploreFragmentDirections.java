/*
 * Provides the single navigation action from the explore screen to text search as argument-free
 * NavDirections. The private constructor leaves the static factory as the class's only use.
 */
package com.dradavia.zoopix.android.view.fragment.search;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

public class ExploreFragmentDirections {
    private ExploreFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSearchToSearchText() {
        return new ActionOnlyNavDirections(R.id.action_search_to_search_text);
    }
}
