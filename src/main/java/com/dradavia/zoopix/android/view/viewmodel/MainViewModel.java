package com.dradavia.zoopix.android.view.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dradavia.zoopix.android.model.FeatureFlag;
import com.dradavia.zoopix.android.model.Pet;
import com.dradavia.zoopix.android.model.UnreadNotification;
import com.dradavia.zoopix.android.network.api.response.FeatureFlagsResponse;
import com.dradavia.zoopix.android.network.api.response.UnreadNotificationsResponse;
import com.dradavia.zoopix.android.repository.MyPetsRepository;
import com.dradavia.zoopix.android.repository.MyUserRepository;
import com.dradavia.zoopix.android.repository.NotificationsRepository;
import com.dradavia.zoopix.android.util.UserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import retrofit2.Response;

/**
 * State shared by MainActivity and the screens it hosts. Written in Java so that each getter is
 * read from Kotlin both as a property (viewModel.switchedPet) and as a call (getSwitchedPet()).
 */
public class MainViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> switchedPet = new MutableLiveData<>();
    /** False until a launch from ZooChat sets it; a deep link's lookup hides its spinner only on false. */
    private final MutableLiveData<Boolean> finishOnBackPressed = new MutableLiveData<>(false);
    /**
     * A field and a method of the same name, so both mainViewModel.isChatEnabled and
     * mainViewModel.isChatEnabled() reach the same LiveData.
     */
    public final MutableLiveData<Boolean> isChatEnabled = new MutableLiveData<>();
    private final MutableLiveData<List<FeatureFlag>> featureFlags = new MutableLiveData<>();
    private final MutableLiveData<UnreadNotification[]> unreadNotificacions = new MutableLiveData<>();
    private final MutableLiveData<Integer> unreadMessagesCount = new MutableLiveData<>();
    private final MutableLiveData<Boolean> openExplore = new MutableLiveData<>();
    private final MutableLiveData<Boolean> shouldRefreshOtherProfile = new MutableLiveData<>();

    private int activityStackCount = 0;
    private boolean shouldAlwaysHideBottomNavBar = false;

    /**
     * Tab indices in the order they were last selected; the current tab is at the end. MainActivity
     * opens on the feed (0).
     */
    private final List<Integer> tabHistory = new ArrayList<>(Arrays.asList(0));

    public MainViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Boolean> getSwitchedPet() {
        return switchedPet;
    }

    public MutableLiveData<Boolean> getFinishOnBackPressed() {
        return finishOnBackPressed;
    }

    public MutableLiveData<Boolean> isChatEnabled() {
        return isChatEnabled;
    }

    public LiveData<List<FeatureFlag>> getFeatureFlags() {
        return featureFlags;
    }

    public MutableLiveData<UnreadNotification[]> getUnreadNotificacions() {
        return unreadNotificacions;
    }

    public MutableLiveData<Integer> getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public MutableLiveData<Boolean> getOpenExplore() {
        return openExplore;
    }

    public LiveData<Boolean> getShouldRefreshOtherProfile() {
        return shouldRefreshOtherProfile;
    }

    public int getActivityStackCount() {
        return activityStackCount;
    }

    public void setActivityStackCount(int activityStackCount) {
        this.activityStackCount = activityStackCount;
    }

    public boolean getShouldAlwaysHideBottomNavBar() {
        return shouldAlwaysHideBottomNavBar;
    }

    public void setShouldAlwaysHideBottomNavBar(boolean shouldAlwaysHideBottomNavBar) {
        this.shouldAlwaysHideBottomNavBar = shouldAlwaysHideBottomNavBar;
    }

    /**
     * Records a selected tab; a tab selected again moves to the end instead of standing twice.
     */
    public void selectTab(int index) {
        tabHistory.remove(Integer.valueOf(index));
        tabHistory.add(index);
    }

    /**
     * Drops the current tab from the history and returns the one selected before it, or -1 when
     * there is none.
     */
    public int getLastTabIndexAndPop() {
        if (!tabHistory.isEmpty()) {
            tabHistory.remove(tabHistory.size() - 1);
        }
        return tabHistory.isEmpty() ? -1 : tabHistory.get(tabHistory.size() - 1);
    }

    /**
     * Loads the feature flags off the main thread; a failed call leaves the last value.
     */
    public void refreshFeatureFlags() {
        final Context context = getApplication();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Response<FeatureFlagsResponse> response = MyUserRepository.getFeatureFlags(context);
                if (response != null && response.isSuccessful() && response.body() != null) {
                    featureFlags.postValue(Arrays.asList(response.body().getData()));
                }
            } catch (Exception e) {
                // Offline: the flags keep their last value.
            }
        });
    }

    /**
     * Reads whether chat is enabled from the current pet's profile.
     */
    public void loadIsChatEnabled() {
        final Context context = getApplication();
        Pet pet = UserUtils.getCurrentPet(context);
        if (pet == null) {
            return;
        }
        MyPetsRepository.getProfile(context, pet.getId(), response -> {
            if (response.isSuccessful() && response.body() != null) {
                isChatEnabled.postValue(response.body().getProfile().isChatEnabled());
            }
            return Unit.INSTANCE;
        }, throwable -> Unit.INSTANCE);
    }

    public void loadUnreadNotifications(final Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Response<UnreadNotificationsResponse> response =
                        NotificationsRepository.INSTANCE.getUnreadNotificationsCount(context);
                if (response.isSuccessful() && response.body() != null) {
                    unreadNotificacions.postValue(response.body().getData());
                }
            } catch (Exception e) {
                // Offline: the bubble keeps its last count.
            }
        });
    }

    public void refreshOtherProfile() {
        shouldRefreshOtherProfile.postValue(true);
    }
}
