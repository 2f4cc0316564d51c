/*
 * Keeps the signed-in user's session and app settings in a generated preferences store, and drives
 * logout and current-pet recovery through the UI. Nearly every method first reassigns the shared
 * prefs field from Preference_Prefs.getInstance(context), then reads or writes one key, so prefs
 * is always set within the same call before it is used. logout clears the session keys, signs out
 * of the social providers and restarts at AuthActivity. invalidateCurrentPet fetches the user's
 * pets on a background thread and, by how many come back, opens AddPetActivity, switches
 * MainActivity to the only pet, or shows SwitchPetDialog. setMainActivity must run before the
 * no-argument logout or the one-pet branch, or the lateinit read throws.
 */
package com.dradavia.zoopix.android.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.skydoves.preferenceroom.InjectPreference
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.model.User
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import com.dradavia.zoopix.android.view.activity.AuthActivity
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchPetDialog
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.repository.MyPetsRepository

import java.lang.ref.WeakReference
import java.util.ArrayList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

object UserUtils {
    /**
     * Held weakly, so this object does not keep a destroyed MainActivity alive. Reading it before
     * setMainActivity throws UninitializedPropertyAccessException, and get() returns null once the
     * activity has been collected.
     */
    lateinit var mainActivity: WeakReference<MainActivity>

    @JvmStatic
    fun setMainActivity(activity: MainActivity) {
        mainActivity = WeakReference(activity)
    }

    /**
     * Marked for injection, but every method here reassigns it from getInstance(context) before
     * use, so between calls it only holds the last instance fetched.
     */
    @InjectPreference
    lateinit var prefs: Preference_Prefs

    @JvmStatic
    fun login(context: Context, token: String) {
        // Only the token is stored here; the user, current pet and permission flags are saved by
        // their own calls.
        prefs = Preference_Prefs.getInstance(context)
        prefs.putToken(token)
    }

    @JvmStatic
    fun logout() {
        // Does nothing when the weak reference has been cleared, so the session stays stored in
        // that case.
        mainActivity.get()?.also { activity ->
            logout(activity)
        }
    }

    @JvmStatic
    fun logout(context: AppCompatActivity) {
        Timber.d(" ==>>==>> logout")
        // The chat disconnect runs before any preference is removed, while the tokens are still
        // stored.
        SendBirdUtil.disconnectFromSendBird(context)
        prefs = Preference_Prefs.getInstance(context)

        // Google sign-out happens only when the stored flag says the user signed in that way;
        // signOutFromGoogle also resets that flag to false.
        if (getLoggedInWithGoogle(context)) {
            signOutFromGoogle(context)
        }

        // The token and current pet are removed only when present, while the two posting flags and
        // the user type are removed unconditionally. The stored user, the SendBird token and the
        // muted settings are left in place.
        if (getToken(context) != null) {
            prefs.removeToken()
        }
        if (getCurrentPet(context) != null) {
            prefs.removeCurrentPet()
        }
        prefs.removeCanPostToZoopermart()
        prefs.removeCanPostToNeedsLove()
        prefs.removeUserType()

        // Facebook logout runs whatever provider the user signed in with.
        LoginManager.getInstance().logOut()

        // CLEAR_TOP with NEW_TASK starts the auth screen on top, and finish() then closes the
        // calling activity so Back cannot return to it.
        val intent = Intent(context, AuthActivity::class.java).also {
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent)
        context.finish()
    }

    fun signOutFromGoogle(context: AppCompatActivity) {
        // The options mirror a sign-in that asked for an ID token for the server client id and the
        // email. The client is built from them only so that signOut can be called.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.server_client_id))
            .requestEmail()
            .build()

        GoogleSignIn.getClient(context as Activity, gso).signOut()
        // The flag is cleared right away; the result of signOut is not awaited.
        putLoggedInWithGoogle(context, false)
    }

    @JvmStatic
    fun getUser(context: Context): User? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getUser()
    }

    @JvmStatic
    fun saveUser(context: Context, user: User) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putUser(user)
    }

    /**
     * Writes the same key as login, with the same effect.
     */
    @JvmStatic
    fun saveToken(context: Context, token: String) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putToken(token)
    }

    @JvmStatic
    fun getToken(context: Context): String? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getToken()
    }

    /**
     * Kept under its own key, apart from the API token, and not removed by logout.
     */
    @JvmStatic
    fun saveSendBirdToken(context: Context, token: String) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putSendbirdToken(token)
    }

    @JvmStatic
    fun getSendBirdToken(context: Context): String? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getSendbirdToken()
    }

    @JvmStatic
    fun invalidateCurrentPet(context: Context) {
        // A persisted flag guards this method, and it is set to true before the request starts, so
        // a second call while the fetch runs returns immediately. Only the one-pet branch sets it
        // back to false. After zero pets, several pets, a failed request or a missing activity,
        // later calls do nothing until setCurrentPetInvalidated(context, false) is called.
        if (!wasCurrentPetInvalidated(context)) {
            setCurrentPetInvalidated(context, true)

            // With the application context, the activity in front is taken from ZoopixApplication.
            // Any other context is used only if it is an AppCompatActivity; otherwise the result
            // is null and the error at the end is logged.
            val appCompatActivity = when (context) {
                is ZoopixApplication -> {
                    Timber.d("is ZoopixApplication ========>")
                    context.getCurrentActivity()
                }
                else -> {
                    Timber.d("is AppCompatActivity ========>")
                    context as? AppCompatActivity
                }
            }
            Timber.d("appCompatActivity ========> $appCompatActivity")

            appCompatActivity?.let { activity ->
                activity.supportFragmentManager?.let { supportFragmentManager ->
                    Timber.d("====== supportFragmentManager context ========> $activity")
                    // The request runs off the main thread. A null or unsuccessful response ends
                    // here with nothing shown and the flag still true.
                    doAsync {
                        MyPetsRepository.getMyPets(activity)?.let { response ->
                            response.takeIf { it.isSuccessful }?.also { success ->
                                val pets = success.body()?.data

                                // The view model is scoped to the activity, so screens of that
                                // activity that share MyPetsViewModel get the fetched list.
                                val model = ViewModelProviders.of(activity).get(MyPetsViewModel::class.java)

                                // postValue is used because this code runs on the background
                                // thread, not the main thread.
                                model.petsLiveData.postValue(pets)

                                // Sin mascotas: agregar una; una sola: seleccionarla; varias: elegir cuál.
                                when (pets?.size) {
                                    // With no pets, the stored current pet is cleared to null and
                                    // the user is sent to add one. Starting the activity and
                                    // finishing this one are posted to the UI thread.
                                    0 -> {
                                        setCurrentPetInvalidated(activity, true)

                                        saveCurrentPet(activity, null)

                                        val intent = Intent(activity, AddPetActivity::class.java).also {
                                            it.putExtra("addPetOrigin", AddPetOrigin.SignUp.name)
                                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        }

                                        uiThread {
                                            activity.startActivity(intent)
                                            activity.finish()
                                        }
                                    }
                                    // With exactly one pet, the flag is cleared even when the weak
                                    // reference is empty and no switch happens.
                                    1 -> {
                                        setCurrentPetInvalidated(activity, false)

                                        mainActivity.get()?.also { activity ->
                                            activity.switchPet(pets.get(0))
                                        }
                                    }
                                    else -> uiThread {
                                        // Reached for two or more pets, and also when the body or
                                        // its data is null, because pets?.size is then null and
                                        // falls through to else.
                                        SwitchPetDialog().also {
                                            it.show(supportFragmentManager, "switchPet Dialog")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } ?: Timber.e(ActivityNotFoundException(), "Activity not found.")
        }
    }

    @JvmStatic
    fun saveCurrentPet(context: Context, currentPet: Pet?) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putCurrentPet(currentPet)
    }

    @JvmStatic
    fun getCurrentPet(context: Context): Pet? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getCurrentPet()
    }

    @JvmStatic
    fun toggleMuted(context: Context) {
        prefs = Preference_Prefs.getInstance(context)
        // Flips the stored value, e.g. false becomes true, by reading and then writing through two
        // separate calls.
        prefs.putMuted(!prefs.getMuted())
    }

    @JvmStatic
    private fun setMuted(context: Context, value: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putMuted(value)
    }

    @JvmStatic
    fun isMuted(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getMuted()
    }

    @JvmStatic
    fun saveMutedToBackup(context: Context) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putMutedBackup(prefs.getMuted())
        setMuted(context, true)
    }

    @JvmStatic
    fun recoverMutedFromBackup(context: Context) {
        prefs = Preference_Prefs.getInstance(context)
        setMuted(context, prefs.getMutedBackup())
    }

    @JvmStatic
    fun savePetShowStatus(context: Context, petShowStatus: PetShowStatus) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putPetShowStatus(petShowStatus)
    }

    @JvmStatic
    fun getPetShowStatus(context: Context): PetShowStatus? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getPetShowStatus()
    }

    /**
     * Only stores the flag; logout neither reads nor sets it.
     */
    @JvmStatic
    fun setLogoutCalled(context: Context, wasCalled: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putLogoutCalled(wasCalled)
    }

    @JvmStatic
    fun wasLogoutCalled(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getLogoutCalled()
    }

    @JvmStatic
    fun setCurrentPetInvalidated(context: Context, wasCalled: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putWasCurrentPetInvalidated(wasCalled)
    }

    @JvmStatic
    fun wasCurrentPetInvalidated(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getWasCurrentPetInvalidated()
    }

    @JvmStatic
    fun saveLastPicturePath(context: Context, path: String?) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putLastPicturePath(path)
    }

    @JvmStatic
    fun getLastPicturePath(context: Context): String? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getLastPicturePath()
    }

    @JvmStatic
    fun removeCanPostToNeedsLove(context: Context) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.removeCanPostToNeedsLove()
    }

    @JvmStatic
    fun setCanPostToNeedsLove(context: Context, value: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putCanPostToNeedsLove(if (value) "true" else "false")
    }

    @JvmStatic
    fun canPostToNeedsLove(context: Context): Boolean? {
        prefs = Preference_Prefs.getInstance(context)
        return if (prefs.getCanPostToNeedsLove() == null) null else prefs.getCanPostToNeedsLove() == "true"
    }

    @JvmStatic
    fun removeCanPostToZoopermart(context: Context) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.removeCanPostToZoopermart()
    }

    @JvmStatic
    fun setCanPostToZoopermart(context: Context, value: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putCanPostToZoopermart(if (value) "true" else "false")
    }

    @JvmStatic
    fun canPostToZoopermart(context: Context): Boolean? {
        prefs = Preference_Prefs.getInstance(context)
        return if (prefs.getCanPostToZoopermart() == null) null else prefs.getCanPostToZoopermart() == "true"
    }

    @JvmStatic
    fun getLastPetShowAccessStatus(context: Context): PetShowStatus? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getLastAccessPetShowStatus()
    }

    @JvmStatic
    fun saveLastAccessPetShowStatus(context: Context, petShowStatus: PetShowStatus?) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putLastAccessPetShowStatus(petShowStatus)
    }

    @JvmStatic
    fun toggleGalleryMuted(context: Context) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putGalleryMuted(!prefs.getGalleryMuted())
    }

    @JvmStatic
    fun isGalleryMuted(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getGalleryMuted()
    }

    @JvmStatic
    fun getWinnerNotificationsRead(context: Context): ArrayList<Int>? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.winnerNotificationsRead
    }

    @JvmStatic
    fun saveWinnerNotificationsRead(context: Context, winnerNotificationsRead: ArrayList<Int>?) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putWinnerNotificationsRead(winnerNotificationsRead)
    }

    @JvmStatic
    fun getFirstTime(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.firstTime
    }

    @JvmStatic
    fun putFirstTime(context: Context, flag: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putFirstTime(flag)
    }

    @JvmStatic
    fun getUUIDFirstTime(context: Context): String {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.uuidFirstTime
    }

    @JvmStatic
    fun putUUIDFirstTime(context: Context, uuid: String) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putUuidFirstTime(uuid)
    }

    @JvmStatic
    fun getShowPopUpFirstTime(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.showPopUpFirstTime
    }

    @JvmStatic
    fun putShowPopUpFirstTime(context: Context, show: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putShowPopUpFirstTime(show)
    }

    fun getShowWellcomeScreen(context: Context): Boolean {
        return getShowPopUpFirstTime(context)
    }

    fun putShowWellcomeScreen(context: Context, show: Boolean) {
        putShowPopUpFirstTime(context, show)
    }

    @JvmStatic
    fun getShouldRefreshNotifications(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getShouldRefreshNotifications()
    }

    @JvmStatic
    fun putShouldRefreshNotifications(context: Context, shouldRefresh: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putShouldRefreshNotifications(shouldRefresh)
    }

    @JvmStatic
    fun getShouldRefreshNotificationsIcon(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getShouldRefreshNotificationsIcon()
    }

    @JvmStatic
    fun putShouldRefreshNotificationsIcon(context: Context, shouldRefresh: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putShouldRefreshNotificationsIcon(shouldRefresh)
    }

    @JvmStatic
    fun getFirstTimeChatIsEnabled(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.firstTimeChatIsEnabled
    }

    @JvmStatic
    fun putFirstTimeChatIsEnabled(context: Context, isFirstTime: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putFirstTimeChatIsEnabled(isFirstTime)
    }

    @JvmStatic
    fun getAgreedPromise(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getAgreedPromise()
    }

    @JvmStatic
    fun putAgreedPromise(context: Context, isAgreed: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putAgreedPromise(isAgreed)
    }

    @JvmStatic
    fun saveUserType(context: Context, type: UserRequest.Companion.UserType) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putUserType(type)
    }

    @JvmStatic
    fun getUserType(context: Context): UserRequest.Companion.UserType? {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getUserType()
    }

    @JvmStatic
    fun getFirstPet(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getFirstPet()
    }

    @JvmStatic
    fun putFirstPet(context: Context, firstPet: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putFirstPet(firstPet)
    }

    @JvmStatic
    fun getLoggedInWithGoogle(context: Context): Boolean {
        prefs = Preference_Prefs.getInstance(context)
        return prefs.getLoggedInWithGoogle()
    }

    @JvmStatic
    fun putLoggedInWithGoogle(context: Context, isLoggedInWithGoogle: Boolean) {
        prefs = Preference_Prefs.getInstance(context)
        prefs.putLoggedInWithGoogle(isLoggedInWithGoogle)
    }
}
