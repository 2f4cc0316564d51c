/*
 * Keeps the app's session and UI state in the private SharedPreferences file "Prefs", reached
 * through one shared instance from getInstance. Each stored setting has four accessors built on
 * one literal key: a getter that supplies a default when the key is absent, a put that writes with
 * apply() and then calls that setting's optional listener with the written value, a contains
 * check, and a remove. Strings and booleans are stored natively. User, Pet, PetShowStatus, the
 * user type and the read-notification list are stored as JSON text. The key-name methods and
 * getkeyNameList repeat the same literal keys the accessors use, so all of them must be changed
 * together.
 */
package com.dradavia.zoopix.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skydoves.preferenceroom.PreferenceChangedListener;
import com.dradavia.zoopix.android.model.Pet;
import com.dradavia.zoopix.android.model.PetShowStatus;
import com.dradavia.zoopix.android.model.User;
import com.dradavia.zoopix.android.network.api.request.UserRequest;

import java.util.ArrayList;
import java.util.List;

public class Preference_Prefs extends Prefs {

    /**
     * Set on the first getInstance call and reused afterwards; with the constructor private, this
     * field is the only way callers reach the store.
     */
    private static Preference_Prefs instance;
    /**
     * Backing store for every accessor. Reads come from the in-memory copy SharedPreferences
     * keeps, so a value written by apply() is seen by the next get at once, even before it reaches
     * disk.
     */
    private final SharedPreferences preference;
    /**
     * Each listener slot holds at most one callback: assigning a new one replaces the previous
     * one, and null stops notifications. Only the matching put method calls it; remove methods and
     * clear never do.
     */
    @Nullable
    public TokenOnChangedListener tokenOnChangedListener;
    @Nullable
    public SendbirdTokenOnChangedListener sendbirdTokenOnChangedListener;
    @Nullable
    public MutedOnChangedListener mutedOnChangedListener;
    @Nullable
    public MutedBackupOnChangedListener mutedBackupOnChangedListener;
    @Nullable
    public UserOnChangedListener userOnChangedListener;
    @Nullable
    public CurrentPetOnChangedListener currentPetOnChangedListener;
    @Nullable
    public PetShowStatusOnChangedListener petShowStatusOnChangedListener;
    @Nullable
    public LastAccessPetShowStatusOnChangedListener lastAccessPetShowStatusOnChangedListener;
    @Nullable
    public LogoutCalledOnChangedListener logoutCalledOnChangedListener;
    @Nullable
    public WasCurrentPetInvalidatedOnChangedListener wasCurrentPetInvalidatedOnChangedListener;
    @Nullable
    public FollowingVisibleOnChangedListener followingVisibleOnChangedListener;
    @Nullable
    public CanPostToNeedsLoveOnChangedListener canPostToNeedsLoveOnChangedListener;
    @Nullable
    public CanPostToZoopermartOnChangedListener canPostToZoopermartOnChangedListener;
    @Nullable
    public LastPicturePathOnChangedListener lastPicturePathOnChangedListener;
    @Nullable
    public ProfileTabVisibleOnChangedListener profileTabVisibleOnChangedListener;
    @Nullable
    public GalleryMutedOnChangedListener galleryMutedOnChangedListener;
    @Nullable
    public WinnerNotificationsReadOnChangedListener winnerNotificationsReadOnChangedListener;
    @Nullable
    public FirstTimeOnChangedListener firstTimeOnChangedListener;
    @Nullable
    public UuidFirstTimeOnChangedListener uuidFirstTimeOnChangedListener;
    @Nullable
    public ShowPopUpFirstTimeOnChangedListener showPopUpFirstTimeOnChangedListener;
    @Nullable
    public ShouldRefreshNotificationsOnChangedListener shouldRefreshNotificationsOnChangedListener;
    @Nullable
    public ShouldRefreshNotificationsIconOnChangedListener shouldRefreshNotificationsIconOnChangedListener;
    @Nullable
    public FirstTimeChatIsEnabledOnChangedListener firstTimeChatIsEnabledOnChangedListener;
    @Nullable
    public AgreedPromiseOnChangedListener agreedPromiseOnChangedListener;
    @Nullable
    public UserTypeOnChangedListener userTypeOnChangedListener;
    @Nullable
    public FirstPetOnChangedListener firstPetOnChangedListener;
    @Nullable
    public LoggedInWithGoogleOnChangedListener loggedInWithGoogleOnChangedListener;

    /**
     * Calls the Prefs superclass constructor first, then opens the file. The context is used only
     * here and is not kept in a field.
     */
    private Preference_Prefs(@NonNull Context context) {
        super();
        // MODE_PRIVATE limits the file to this app. If this name were changed, existing installs
        // would read defaults everywhere, because the old file would no longer be opened.
        this.preference = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns the cached instance when present and otherwise builds one. Only the first call's
     * context is used to open the file; contexts passed to later calls are ignored.
     */
    public static Preference_Prefs getInstance(@NonNull Context context) {
        if (instance != null) return instance;
        instance = new Preference_Prefs(context);
        return instance;
    }

    /**
     * Returns null when the key is absent, either because it was never written or after
     * removeToken.
     */
    @Nullable
    public String getToken() {
        return preference.getString("token", null);
    }

    /**
     * Writes first, then notifies. The listener runs on the caller's thread after apply() has
     * updated memory, so a listener that calls getToken sees the new value. It fires on every
     * call, even when the value is unchanged.
     */
    public void putToken(String value) {
        preference.edit().putString("token", value).apply();
        if (tokenOnChangedListener != null) {
            tokenOnChangedListener.onChanged(value);
        }
    }

    /**
     * Reports only whether the key exists. SharedPreferences treats putString with null as a
     * removal, so after putToken(null) this returns false, while the listener was still called
     * with null.
     */
    public boolean containsToken() {
        return preference.contains("token");
    }

    /**
     * Does not call tokenOnChangedListener, so a watcher of the token is not told about this
     * removal.
     */
    public void removeToken() {
        preference.edit().remove("token").apply();
    }

    /**
     * Same null-when-absent behaviour as getToken, under its own key.
     */
    @Nullable
    public String getSendbirdToken() {
        return preference.getString("sendbirdToken", null);
    }

    /**
     * Works like putToken; a null value removes the key and still notifies the listener with null.
     */
    public void putSendbirdToken(String value) {
        preference.edit().putString("sendbirdToken", value).apply();
        if (sendbirdTokenOnChangedListener != null) {
            sendbirdTokenOnChangedListener.onChanged(value);
        }
    }

    public boolean containsSendbirdToken() {
        return preference.contains("sendbirdToken");
    }

    public void removeSendbirdToken() {
        preference.edit().remove("sendbirdToken").apply();
    }

    /**
     * Defaults to false, so a false result alone cannot tell "never set" from "set to false";
     * containsMuted makes that distinction.
     */
    @Nullable
    public boolean getMuted() {
        return preference.getBoolean("muted", false);
    }

    /**
     * Takes a primitive boolean, so unlike the String setters it can never remove the key by
     * writing null.
     */
    public void putMuted(boolean value) {
        preference.edit().putBoolean("muted", value).apply();
        if (mutedOnChangedListener != null) {
            mutedOnChangedListener.onChanged(value);
        }
    }

    public boolean containsMuted() {
        return preference.contains("muted");
    }

    public void removeMuted() {
        preference.edit().remove("muted").apply();
    }

    /**
     * Kept under its own key, separate from muted. Nothing here copies one value into the other,
     * so callers must move values between them explicitly.
     */
    @Nullable
    public boolean getMutedBackup() {
        return preference.getBoolean("mutedBackup", false);
    }

    public void putMutedBackup(boolean value) {
        preference.edit().putBoolean("mutedBackup", value).apply();
        if (mutedBackupOnChangedListener != null) {
            mutedBackupOnChangedListener.onChanged(value);
        }
    }

    public boolean containsMutedBackup() {
        return preference.contains("mutedBackup");
    }

    public void removeMutedBackup() {
        preference.edit().remove("mutedBackup").apply();
    }

    /**
     * Reads the JSON text under "user" and decodes it with a converter built for User on each
     * call. Changes a caller makes to the returned object are not saved until that object is
     * passed to putUser, because only the stored text is kept.
     */
    @Nullable
    public User getUser() {
        BaseGsonConverter<User> converter = new BaseGsonConverter<>(User.class);
        return converter.convertType(preference.getString("user", null));
    }

    /**
     * Encodes the value to JSON before storing. The listener then receives the original object,
     * not a copy decoded from the stored text.
     */
    public void putUser(User value) {
        BaseGsonConverter<User> converter = new BaseGsonConverter<>(User.class);
        preference.edit().putString("user", converter.convertObject(value)).apply();
        if (userOnChangedListener != null) {
            userOnChangedListener.onChanged(value);
        }
    }

    public boolean containsUser() {
        return preference.contains("user");
    }

    public void removeUser() {
        preference.edit().remove("user").apply();
    }

    /**
     * Same JSON round trip as getUser, with Pet as the target class. Renaming or retyping Pet's
     * fields changes how JSON written earlier decodes.
     */
    @Nullable
    public Pet getCurrentPet() {
        BaseGsonConverter<Pet> converter = new BaseGsonConverter<>(Pet.class);
        return converter.convertType(preference.getString("currentPet", null));
    }

    /**
     * The listener gets the passed Pet after its JSON has been queued for writing.
     */
    public void putCurrentPet(Pet value) {
        BaseGsonConverter<Pet> converter = new BaseGsonConverter<>(Pet.class);
        preference.edit().putString("currentPet", converter.convertObject(value)).apply();
        if (currentPetOnChangedListener != null) {
            currentPetOnChangedListener.onChanged(value);
        }
    }

    public boolean containsCurrentPet() {
        return preference.contains("currentPet");
    }

    public void removeCurrentPet() {
        preference.edit().remove("currentPet").apply();
    }

    /**
     * petShowStatus and lastAccessPetShowStatus hold PetShowStatus values under separate keys.
     * Writing one never touches the other, and each has its own listener slot.
     */
    @Nullable
    public PetShowStatus getPetShowStatus() {
        BaseGsonConverter<PetShowStatus> converter = new BaseGsonConverter<>(PetShowStatus.class);
        return converter.convertType(preference.getString("petShowStatus", null));
    }

    public void putPetShowStatus(PetShowStatus value) {
        BaseGsonConverter<PetShowStatus> converter = new BaseGsonConverter<>(PetShowStatus.class);
        preference.edit().putString("petShowStatus", converter.convertObject(value)).apply();
        if (petShowStatusOnChangedListener != null) {
            petShowStatusOnChangedListener.onChanged(value);
        }
    }

    public boolean containsPetShowStatus() {
        return preference.contains("petShowStatus");
    }

    public void removePetShowStatus() {
        preference.edit().remove("petShowStatus").apply();
    }

    @Nullable
    public PetShowStatus getLastAccessPetShowStatus() {
        BaseGsonConverter<PetShowStatus> converter = new BaseGsonConverter<>(PetShowStatus.class);
        return converter.convertType(preference.getString("lastAccessPetShowStatus", null));
    }

    /**
     * Independent of putPetShowStatus; to keep both keys equal, a caller must write both.
     */
    public void putLastAccessPetShowStatus(PetShowStatus value) {
        BaseGsonConverter<PetShowStatus> converter = new BaseGsonConverter<>(PetShowStatus.class);
        preference.edit().putString("lastAccessPetShowStatus", converter.convertObject(value)).apply();
        if (lastAccessPetShowStatusOnChangedListener != null) {
            lastAccessPetShowStatusOnChangedListener.onChanged(value);
        }
    }

    public boolean containsLastAccessPetShowStatus() {
        return preference.contains("lastAccessPetShowStatus");
    }

    public void removeLastAccessPetShowStatus() {
        preference.edit().remove("lastAccessPetShowStatus").apply();
    }

    /**
     * Defaults to false when absent.
     */
    @Nullable
    public boolean getLogoutCalled() {
        return preference.getBoolean("logoutCalled", false);
    }

    public void putLogoutCalled(boolean value) {
        preference.edit().putBoolean("logoutCalled", value).apply();
        if (logoutCalledOnChangedListener != null) {
            logoutCalledOnChangedListener.onChanged(value);
        }
    }

    public boolean containsLogoutCalled() {
        return preference.contains("logoutCalled");
    }

    public void removeLogoutCalled() {
        preference.edit().remove("logoutCalled").apply();
    }

    /**
     * Defaults to false when absent. It is stored apart from currentPet, so removing or replacing
     * the pet leaves this flag as it was.
     */
    @Nullable
    public boolean getWasCurrentPetInvalidated() {
        return preference.getBoolean("wasCurrentPetInvalidated", false);
    }

    public void putWasCurrentPetInvalidated(boolean value) {
        preference.edit().putBoolean("wasCurrentPetInvalidated", value).apply();
        if (wasCurrentPetInvalidatedOnChangedListener != null) {
            wasCurrentPetInvalidatedOnChangedListener.onChanged(value);
        }
    }

    public boolean containsWasCurrentPetInvalidated() {
        return preference.contains("wasCurrentPetInvalidated");
    }

    public void removeWasCurrentPetInvalidated() {
        preference.edit().remove("wasCurrentPetInvalidated").apply();
    }

    /**
     * Defaults to true, unlike most boolean keys here, so a fresh install or a removed key reads
     * as visible.
     */
    @Nullable
    public boolean getFollowingVisible() {
        return preference.getBoolean("followingVisible", true);
    }

    public void putFollowingVisible(boolean value) {
        preference.edit().putBoolean("followingVisible", value).apply();
        if (followingVisibleOnChangedListener != null) {
            followingVisibleOnChangedListener.onChanged(value);
        }
    }

    public boolean containsFollowingVisible() {
        return preference.contains("followingVisible");
    }

    public void removeFollowingVisible() {
        preference.edit().remove("followingVisible").apply();
    }

    /**
     * Stored as a String rather than a boolean, so it is null when absent and callers read the
     * text themselves. Reading this key with getBoolean would throw ClassCastException, because
     * SharedPreferences keeps the type each key was written with.
     */
    @Nullable
    public String getCanPostToNeedsLove() {
        return preference.getString("canPostToNeedsLove", null);
    }

    public void putCanPostToNeedsLove(String value) {
        preference.edit().putString("canPostToNeedsLove", value).apply();
        if (canPostToNeedsLoveOnChangedListener != null) {
            canPostToNeedsLoveOnChangedListener.onChanged(value);
        }
    }

    public boolean containsCanPostToNeedsLove() {
        return preference.contains("canPostToNeedsLove");
    }

    public void removeCanPostToNeedsLove() {
        preference.edit().remove("canPostToNeedsLove").apply();
    }

    /**
     * Same String storage and null default as canPostToNeedsLove, under a separate key.
     */
    @Nullable
    public String getCanPostToZoopermart() {
        return preference.getString("canPostToZoopermart", null);
    }

    public void putCanPostToZoopermart(String value) {
        preference.edit().putString("canPostToZoopermart", value).apply();
        if (canPostToZoopermartOnChangedListener != null) {
            canPostToZoopermartOnChangedListener.onChanged(value);
        }
    }

    public boolean containsCanPostToZoopermart() {
        return preference.contains("canPostToZoopermart");
    }

    public void removeCanPostToZoopermart() {
        preference.edit().remove("canPostToZoopermart").apply();
    }

    /**
     * Null when no path has been stored or after removal.
     */
    @Nullable
    public String getLastPicturePath() {
        return preference.getString("lastPicturePath", null);
    }

    public void putLastPicturePath(String value) {
        preference.edit().putString("lastPicturePath", value).apply();
        if (lastPicturePathOnChangedListener != null) {
            lastPicturePathOnChangedListener.onChanged(value);
        }
    }

    public boolean containsLastPicturePath() {
        return preference.contains("lastPicturePath");
    }

    public void removeLastPicturePath() {
        preference.edit().remove("lastPicturePath").apply();
    }

    /**
     * Defaults to true, so the tab reads as visible until false is stored.
     */
    @Nullable
    public boolean getProfileTabVisible() {
        return preference.getBoolean("profileTabVisible", true);
    }

    public void putProfileTabVisible(boolean value) {
        preference.edit().putBoolean("profileTabVisible", value).apply();
        if (profileTabVisibleOnChangedListener != null) {
            profileTabVisibleOnChangedListener.onChanged(value);
        }
    }

    public boolean containsProfileTabVisible() {
        return preference.contains("profileTabVisible");
    }

    public void removeProfileTabVisible() {
        preference.edit().remove("profileTabVisible").apply();
    }

    /**
     * Defaults to false and is independent of both muted and mutedBackup.
     */
    @Nullable
    public boolean getGalleryMuted() {
        return preference.getBoolean("galleryMuted", false);
    }

    public void putGalleryMuted(boolean value) {
        preference.edit().putBoolean("galleryMuted", value).apply();
        if (galleryMutedOnChangedListener != null) {
            galleryMutedOnChangedListener.onChanged(value);
        }
    }

    public boolean containsGalleryMuted() {
        return preference.contains("galleryMuted");
    }

    public void removeGalleryMuted() {
        preference.edit().remove("galleryMuted").apply();
    }

    /**
     * Read back as a list of Integers: a raw ArrayList would come back holding Gson's Doubles.
     */
    @Nullable
    public ArrayList<Integer> getWinnerNotificationsRead() {
        // An absent key returns null rather than an empty list, so callers must check for null
        // before iterating. A new Gson is built on each read.
        String json = preference.getString("winnerNotificationsRead", null);
        return json == null ? null : new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {}.getType());
    }

    /**
     * Encodes through a converter built for raw ArrayList, so the stored JSON array records no
     * element type; this is why the getter decodes with an explicit TypeToken instead of this
     * converter.
     */
    public void putWinnerNotificationsRead(ArrayList<Integer> value) {
        BaseGsonConverter<ArrayList> converter = new BaseGsonConverter<>(ArrayList.class);
        preference.edit().putString("winnerNotificationsRead", converter.convertObject(value)).apply();
        if (winnerNotificationsReadOnChangedListener != null) {
            winnerNotificationsReadOnChangedListener.onChanged(value);
        }
    }

    /**
     * Returns true even when the stored list is empty, because an empty JSON array is still a
     * stored value.
     */
    public boolean containsWinnerNotificationsRead() {
        return preference.contains("winnerNotificationsRead");
    }

    public void removeWinnerNotificationsRead() {
        preference.edit().remove("winnerNotificationsRead").apply();
    }

    /**
     * Defaults to true, so a missing key reads as the first run until false is written.
     */
    @Nullable
    public boolean getFirstTime() {
        return preference.getBoolean("firstTime", true);
    }

    public void putFirstTime(boolean value) {
        preference.edit().putBoolean("firstTime", value).apply();
        if (firstTimeOnChangedListener != null) {
            firstTimeOnChangedListener.onChanged(value);
        }
    }

    public boolean containsFirstTime() {
        return preference.contains("firstTime");
    }

    public void removeFirstTime() {
        preference.edit().remove("firstTime").apply();
    }

    /**
     * Also defaults to true, and is stored separately from firstTime.
     */
    @Nullable
    public boolean getShowPopUpFirstTime() {
        return preference.getBoolean("showPopUpFirstTime", true);
    }

    public void putShowPopUpFirstTime(boolean value) {
        preference.edit().putBoolean("showPopUpFirstTime", value).apply();
        if (showPopUpFirstTimeOnChangedListener != null) {
            showPopUpFirstTimeOnChangedListener.onChanged(value);
        }
    }

    public boolean containsShowPopUpFirstTime() {
        return preference.contains("showPopUpFirstTime");
    }

    public void removeShowPopUpFirstTime() {
        preference.edit().remove("showPopUpFirstTime").apply();
    }

    /**
     * Unlike the other String getters, this one supplies a non-null default for an absent key.
     * containsUuidFirstTime tells whether a value was ever stored.
     */
    @Nullable
    public String getUuidFirstTime() {
        return preference.getString("uuidFirstTime", "");
    }

    /**
     * Passing null removes the key, after which the getter returns its default rather than null.
     */
    public void putUuidFirstTime(String value) {
        preference.edit().putString("uuidFirstTime", value).apply();
        if (uuidFirstTimeOnChangedListener != null) {
            uuidFirstTimeOnChangedListener.onChanged(value);
        }
    }

    public boolean containsUuidFirstTime() {
        return preference.contains("uuidFirstTime");
    }

    public void removeUuidFirstTime() {
        preference.edit().remove("uuidFirstTime").apply();
    }

    /**
     * Defaults to false and is independent of shouldRefreshNotificationsIcon; setting one does not
     * set the other.
     */
    @Nullable
    public boolean getShouldRefreshNotifications() {
        return preference.getBoolean("shouldRefreshNotifications", false);
    }

    public void putShouldRefreshNotifications(boolean value) {
        preference.edit().putBoolean("shouldRefreshNotifications", value).apply();
        if (shouldRefreshNotificationsOnChangedListener != null) {
            shouldRefreshNotificationsOnChangedListener.onChanged(value);
        }
    }

    public boolean containsShouldRefreshNotifications() {
        return preference.contains("shouldRefreshNotifications");
    }

    public void removeShouldRefreshNotifications() {
        preference.edit().remove("shouldRefreshNotifications").apply();
    }

    /**
     * Same default and behaviour as shouldRefreshNotifications, under a separate key and listener.
     */
    @Nullable
    public boolean getShouldRefreshNotificationsIcon() {
        return preference.getBoolean("shouldRefreshNotificationsIcon", false);
    }

    public void putShouldRefreshNotificationsIcon(boolean value) {
        preference.edit().putBoolean("shouldRefreshNotificationsIcon", value).apply();
        if (shouldRefreshNotificationsIconOnChangedListener != null) {
            shouldRefreshNotificationsIconOnChangedListener.onChanged(value);
        }
    }

    public boolean containsShouldRefreshNotificationsIcon() {
        return preference.contains("shouldRefreshNotificationsIcon");
    }

    public void removeShouldRefreshNotificationsIcon() {
        preference.edit().remove("shouldRefreshNotificationsIcon").apply();
    }

    /**
     * Defaults to true when absent.
     */
    @Nullable
    public boolean getFirstTimeChatIsEnabled() {
        return preference.getBoolean("firstTimeChatIsEnabled", true);
    }

    public void putFirstTimeChatIsEnabled(boolean value) {
        preference.edit().putBoolean("firstTimeChatIsEnabled", value).apply();
        if (firstTimeChatIsEnabledOnChangedListener != null) {
            firstTimeChatIsEnabledOnChangedListener.onChanged(value);
        }
    }

    public boolean containsFirstTimeChatIsEnabled() {
        return preference.contains("firstTimeChatIsEnabled");
    }

    public void removeFirstTimeChatIsEnabled() {
        preference.edit().remove("firstTimeChatIsEnabled").apply();
    }

    /**
     * Defaults to false, so a fresh install reads as not agreed until true is stored.
     */
    @Nullable
    public boolean getAgreedPromise() {
        return preference.getBoolean("agreedPromise", false);
    }

    public void putAgreedPromise(boolean value) {
        preference.edit().putBoolean("agreedPromise", value).apply();
        if (agreedPromiseOnChangedListener != null) {
            agreedPromiseOnChangedListener.onChanged(value);
        }
    }

    public boolean containsAgreedPromise() {
        return preference.contains("agreedPromise");
    }

    public void removeAgreedPromise() {
        preference.edit().remove("agreedPromise").apply();
    }

    /**
     * Stores the UserType value as JSON text through the converter, so reading it back depends on
     * that type's shape staying compatible with what was written earlier.
     */
    @Nullable
    public UserRequest.Companion.UserType getUserType() {
        BaseGsonConverter<UserRequest.Companion.UserType> converter = new BaseGsonConverter<>(UserRequest.Companion.UserType.class);
        return converter.convertType(preference.getString("userType", null));
    }

    /**
     * The listener receives the value exactly as passed, null included.
     */
    public void putUserType(UserRequest.Companion.UserType value) {
        BaseGsonConverter<UserRequest.Companion.UserType> converter = new BaseGsonConverter<>(UserRequest.Companion.UserType.class);
        preference.edit().putString("userType", converter.convertObject(value)).apply();
        if (userTypeOnChangedListener != null) {
            userTypeOnChangedListener.onChanged(value);
        }
    }

    public boolean containsUserType() {
        return preference.contains("userType");
    }

    public void removeUserType() {
        preference.edit().remove("userType").apply();
    }

    /**
     * Defaults to false when absent.
     */
    @Nullable
    public boolean getFirstPet() {
        return preference.getBoolean("firstPet", false);
    }

    public void putFirstPet(boolean value) {
        preference.edit().putBoolean("firstPet", value).apply();
        if (firstPetOnChangedListener != null) {
            firstPetOnChangedListener.onChanged(value);
        }
    }

    public boolean containsFirstPet() {
        return preference.contains("firstPet");
    }

    public void removeFirstPet() {
        preference.edit().remove("firstPet").apply();
    }

    /**
     * Defaults to false when absent.
     */
    @Nullable
    public boolean getLoggedInWithGoogle() {
        return preference.getBoolean("loggedInWithGoogle", false);
    }

    public void putLoggedInWithGoogle(boolean value) {
        preference.edit().putBoolean("loggedInWithGoogle", value).apply();
        if (loggedInWithGoogleOnChangedListener != null) {
            loggedInWithGoogleOnChangedListener.onChanged(value);
        }
    }

    public boolean containsLoggedInWithGoogle() {
        return preference.contains("loggedInWithGoogle");
    }

    public void removeLoggedInWithGoogle() {
        preference.edit().remove("loggedInWithGoogle").apply();
    }

    /**
     * Removes every entry in the "Prefs" file at once, including keys not listed in
     * getkeyNameList, and calls none of the listeners. Afterwards each getter returns its default:
     * for example, getFirstTime() gives true, getMuted() gives false and getToken() gives null.
     */
    public void clear() {
        preference.edit().clear().apply();
    }

    /**
     * Builds a new raw List on each call, holding the 27 keys in the same order as the accessors.
     * Nothing derives this list from the accessors, so a new key must be added here and given its
     * own KeyName method.
     */
    public List getkeyNameList() {
        List keyNameList = new ArrayList<>();

        keyNameList.add("token");
        keyNameList.add("sendbirdToken");
        keyNameList.add("muted");
        keyNameList.add("mutedBackup");
        keyNameList.add("user");
        keyNameList.add("currentPet");
        keyNameList.add("petShowStatus");
        keyNameList.add("lastAccessPetShowStatus");
        keyNameList.add("logoutCalled");
        keyNameList.add("wasCurrentPetInvalidated");
        keyNameList.add("followingVisible");
        keyNameList.add("canPostToNeedsLove");
        keyNameList.add("canPostToZoopermart");
        keyNameList.add("lastPicturePath");
        keyNameList.add("profileTabVisible");
        keyNameList.add("galleryMuted");
        keyNameList.add("winnerNotificationsRead");
        keyNameList.add("firstTime");
        keyNameList.add("showPopUpFirstTime");
        keyNameList.add("uuidFirstTime");
        keyNameList.add("shouldRefreshNotifications");
        keyNameList.add("shouldRefreshNotificationsIcon");
        keyNameList.add("firstTimeChatIsEnabled");
        keyNameList.add("agreedPromise");
        keyNameList.add("userType");
        keyNameList.add("firstPet");
        keyNameList.add("loggedInWithGoogle");
        return keyNameList;
    }

    /**
     * Returns the same literal as the file name opened in the constructor; the two stay in step
     * only if they are edited together.
     */
    public String getEntityName() {
        return "Prefs";
    }

    /**
     * Each KeyName method returns the literal key its accessors use. Renaming a key in only one
     * place would make them address different entries, and existing installs would read defaults
     * for the renamed key.
     */
    public String tokenKeyName() {
        return "token";
    }

    public String sendbirdTokenKeyName() {
        return "sendbirdToken";
    }

    public String mutedKeyName() {
        return "muted";
    }

    public String mutedBackupKeyName() {
        return "mutedBackup";
    }

    public String userKeyName() {
        return "user";
    }

    public String currentPetKeyName() {
        return "currentPet";
    }

    public String petShowStatusKeyName() {
        return "petShowStatus";
    }

    public String lastAccessPetShowStatusKeyName() {
        return "lastAccessPetShowStatus";
    }

    public String logoutCalledKeyName() {
        return "logoutCalled";
    }

    public String wasCurrentPetInvalidatedKeyName() {
        return "wasCurrentPetInvalidated";
    }

    public String followingVisibleKeyName() {
        return "followingVisible";
    }

    public String canPostToNeedsLoveKeyName() {
        return "canPostToNeedsLove";
    }

    public String canPostToZoopermartKeyName() {
        return "canPostToZoopermart";
    }

    public String lastPicturePathKeyName() {
        return "lastPicturePath";
    }

    public String profileTabVisibleKeyName() {
        return "profileTabVisible";
    }

    public String galleryMutedKeyName() {
        return "galleryMuted";
    }

    public String winnerNotificationsReadKeyName() {
        return "winnerNotificationsRead";
    }

    public String firstTimeKeyName() {
        return "firstTime";
    }

    public String showPopUpFirstTimeKeyName() {
        return "showPopUpFirstTime";
    }

    public String uuidFirstTimeKeyName() {
        return "uuidFirstTime";
    }

    public String shouldRefreshNotificationsKeyName() {
        return "shouldRefreshNotifications";
    }

    public String shouldRefreshNotificationsIconKeyName() {
        return "shouldRefreshNotificationsIcon";
    }

    public String firstTimeChatIsEnabledKeyName() {
        return "firstTimeChatIsEnabled";
    }

    public String agreedPromiseKeyName() {
        return "agreedPromise";
    }

    public String userTypeKeyName() {
        return "userType";
    }

    public String firstPetKeyName() {
        return "firstPet";
    }

    public String loggedInWithGoogleKeyName() {
        return "loggedInWithGoogle";
    }

    /**
     * One callback interface per setting. Each extends the library's PreferenceChangedListener and
     * takes that setting's own value type, so the typed fields accept only a matching listener.
     */
    public interface TokenOnChangedListener extends PreferenceChangedListener {
        void onChanged(String value);
    }

    public interface SendbirdTokenOnChangedListener extends PreferenceChangedListener {
        void onChanged(String value);
    }

    public interface MutedOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface MutedBackupOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    /**
     * Object-valued listeners receive the instance passed to put. A listener that changes it
     * affects the caller's object, but not the stored JSON, which was written before the call.
     */
    public interface UserOnChangedListener extends PreferenceChangedListener {
        void onChanged(User value);
    }

    public interface CurrentPetOnChangedListener extends PreferenceChangedListener {
        void onChanged(Pet value);
    }

    public interface PetShowStatusOnChangedListener extends PreferenceChangedListener {
        void onChanged(PetShowStatus value);
    }

    public interface LastAccessPetShowStatusOnChangedListener extends PreferenceChangedListener {
        void onChanged(PetShowStatus value);
    }

    public interface LogoutCalledOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface WasCurrentPetInvalidatedOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface FollowingVisibleOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface CanPostToNeedsLoveOnChangedListener extends PreferenceChangedListener {
        void onChanged(String value);
    }

    public interface CanPostToZoopermartOnChangedListener extends PreferenceChangedListener {
        void onChanged(String value);
    }

    public interface LastPicturePathOnChangedListener extends PreferenceChangedListener {
        void onChanged(String value);
    }

    public interface ProfileTabVisibleOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface GalleryMutedOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    /**
     * Receives the ArrayList<Integer> passed to putWinnerNotificationsRead with its Integer
     * elements intact, because it is not decoded from JSON before the call.
     */
    public interface WinnerNotificationsReadOnChangedListener extends PreferenceChangedListener {
        void onChanged(ArrayList<Integer> value);
    }

    public interface FirstTimeOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface ShowPopUpFirstTimeOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface UuidFirstTimeOnChangedListener extends PreferenceChangedListener {
        void onChanged(String value);
    }

    public interface ShouldRefreshNotificationsOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface ShouldRefreshNotificationsIconOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface FirstTimeChatIsEnabledOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface AgreedPromiseOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    /**
     * Called with whatever putUserType was given, including null.
     */
    public interface UserTypeOnChangedListener extends PreferenceChangedListener {
        void onChanged(UserRequest.Companion.UserType value);
    }

    public interface FirstPetOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }

    public interface LoggedInWithGoogleOnChangedListener extends PreferenceChangedListener {
        void onChanged(boolean value);
    }
}
