/*
 * Holds three nullable string arguments for the following-feed fragment and moves them between a
 * navigation Bundle and typed getters. fromBundle reads all three keys and rejects a bundle
 * missing any of them. toBundle writes back whichever keys the map holds. The nested Builder
 * either assembles a new argument set or copies an existing one, and build hands a copy of its map
 * to the private constructor. Each instance keeps its values in one map that is filled only while
 * it is built, so equals, hashCode and toString all read the same state.
 */
package com.dradavia.zoopix.android.view.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class FeedFollowingFragmentArgs implements NavArgs {
    /**
     * Keyed by argument name. A key can be present with a null value, which equals and toBundle
     * treat differently from an absent key.
     */
    private final HashMap arguments = new HashMap();

    private FeedFollowingFragmentArgs() {
    }

    /**
     * putAll copies the map, so later Builder setters don't change an instance that was already
     * built.
     */
    private FeedFollowingFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static FeedFollowingFragmentArgs fromBundle(@NonNull Bundle bundle) {
        FeedFollowingFragmentArgs __result = new FeedFollowingFragmentArgs();
        // Set before any value is read, so values in the bundle are unmarshalled with this class's
        // loader.
        bundle.setClassLoader(FeedFollowingFragmentArgs.class.getClassLoader());
        // The check is on the key, not the value. A bundle mapping profileHash to null passes and
        // stores null, while a bundle without the key throws IllegalArgumentException. The next
        // two keys follow the same rule in this order, so the first missing key is the one
        // reported.
        if (bundle.containsKey("profileHash")) {
            String profileHash;
            profileHash = bundle.getString("profileHash");
            __result.arguments.put("profileHash", profileHash);
        } else {
            throw new IllegalArgumentException("Required argument \"profileHash\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("postDetailHash")) {
            String postDetailHash;
            postDetailHash = bundle.getString("postDetailHash");
            __result.arguments.put("postDetailHash", postDetailHash);
        } else {
            throw new IllegalArgumentException("Required argument \"postDetailHash\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("petShowPostDetailHash")) {
            String petShowPostDetailHash;
            petShowPostDetailHash = bundle.getString("petShowPostDetailHash");
            __result.arguments.put("petShowPostDetailHash", petShowPostDetailHash);
        } else {
            throw new IllegalArgumentException("Required argument \"petShowPostDetailHash\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @Nullable
    public String getProfileHash() {
        return (String) arguments.get("profileHash");
    }

    @Nullable
    public String getPostDetailHash() {
        return (String) arguments.get("postDetailHash");
    }

    @Nullable
    public String getPetShowPostDetailHash() {
        return (String) arguments.get("petShowPostDetailHash");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        // Only keys present in the map are written. Instances from fromBundle or from a Builder
        // hold all three keys, so each key is written, null values included.
        if (arguments.containsKey("profileHash")) {
            String profileHash = (String) arguments.get("profileHash");
            __result.putString("profileHash", profileHash);
        }
        if (arguments.containsKey("postDetailHash")) {
            String postDetailHash = (String) arguments.get("postDetailHash");
            __result.putString("postDetailHash", postDetailHash);
        }
        if (arguments.containsKey("petShowPostDetailHash")) {
            String petShowPostDetailHash = (String) arguments.get("petShowPostDetailHash");
            __result.putString("petShowPostDetailHash", petShowPostDetailHash);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        FeedFollowingFragmentArgs that = (FeedFollowingFragmentArgs) object;
        // Key presence is compared before the values. An absent key and a key mapped to null are
        // therefore unequal, even though both getters return null.
        if (arguments.containsKey("profileHash") != that.arguments.containsKey("profileHash")) {
            return false;
        }
        if (getProfileHash() != null ? !getProfileHash().equals(that.getProfileHash()) : that.getProfileHash() != null) {
            return false;
        }
        if (arguments.containsKey("postDetailHash") != that.arguments.containsKey("postDetailHash")) {
            return false;
        }
        if (getPostDetailHash() != null ? !getPostDetailHash().equals(that.getPostDetailHash()) : that.getPostDetailHash() != null) {
            return false;
        }
        if (arguments.containsKey("petShowPostDetailHash") != that.arguments.containsKey("petShowPostDetailHash")) {
            return false;
        }
        if (getPetShowPostDetailHash() != null ? !getPetShowPostDetailHash().equals(that.getPetShowPostDetailHash()) : that.getPetShowPostDetailHash() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three values with a multiplier of 31, counting null as 0. With all three
        // null the result goes 1, 31, 961, 29791. Key presence is not mixed in, so an absent key
        // and a null key share a hash; equals still tells them apart.
        int result = 1;
        result = 31 * result + (getProfileHash() != null ? getProfileHash().hashCode() : 0);
        result = 31 * result + (getPostDetailHash() != null ? getPostDetailHash().hashCode() : 0);
        result = 31 * result + (getPetShowPostDetailHash() != null ? getPetShowPostDetailHash().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FeedFollowingFragmentArgs{"
                + "profileHash=" + getProfileHash()
                + ", postDetailHash=" + getPostDetailHash()
                + ", petShowPostDetailHash=" + getPetShowPostDetailHash()
                + "}";
    }

    /**
     * Mutable builder that starts from a copy of an existing instance or from three explicit
     * values. Each setter returns the builder so calls can be chained.
     */
    public static class Builder {
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        public Builder(FeedFollowingFragmentArgs original) {
            // Copies the original's map, so setters here leave the original unchanged.
            this.arguments.putAll(original.arguments);
        }

        public Builder(@Nullable String profileHash, @Nullable String postDetailHash, @Nullable String petShowPostDetailHash) {
            // All three keys are put even when a value is null, so the built instance holds every
            // key.
            this.arguments.put("profileHash", profileHash);
            this.arguments.put("postDetailHash", postDetailHash);
            this.arguments.put("petShowPostDetailHash", petShowPostDetailHash);
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public FeedFollowingFragmentArgs build() {
            // The constructor copies this map, so the builder can keep being changed and reused
            // after build.
            FeedFollowingFragmentArgs __result = new FeedFollowingFragmentArgs(arguments);
            return __result;
        }

        @NonNull
        public Builder setProfileHash(@Nullable String profileHash) {
            // Overwrites any earlier value. A null is stored as a present key, not removed.
            this.arguments.put("profileHash", profileHash);
            return this;
        }

        @NonNull
        public Builder setPostDetailHash(@Nullable String postDetailHash) {
            this.arguments.put("postDetailHash", postDetailHash);
            return this;
        }

        @NonNull
        public Builder setPetShowPostDetailHash(@Nullable String petShowPostDetailHash) {
            this.arguments.put("petShowPostDetailHash", petShowPostDetailHash);
            return this;
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public String getProfileHash() {
            return (String) arguments.get("profileHash");
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public String getPostDetailHash() {
            return (String) arguments.get("postDetailHash");
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public String getPetShowPostDetailHash() {
            return (String) arguments.get("petShowPostDetailHash");
        }
    }
}
