/*
 * Looks up a pet by hash as a background block for Anko's async helpers. Back on the UI thread it
 * logs the response code, may hide the fragment's progress, and opens the pet's profile on
 * success.
 */
package com.dradavia.zoopix.android.view.fragment

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.repository.UnauthenticatedRepository
import com.dradavia.zoopix.android.util.NavigatorUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import timber.log.Timber

class ProfileLookupTask(private val activity: AppCompatActivity, private val hash: String, private val fragment: FeedFollowingFragment): (AnkoAsyncContext<FeedFollowingFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<FeedFollowingFragment>) {
        // Runs off the main thread; the response may be null, which is checked below.
        val response = UnauthenticatedRepository.getPet(activity, hash)

        asyncContext.uiThread {
            Timber.d(",,,, response code: ${response?.code()} ")

            // The progress is hidden only when finishOnBackPressed is false (its start value).
            if (fragment.provideMainViewModel()?.finishOnBackPressed?.value == false) {
                fragment.showProgress(false)
            }

            // A null, failed or profile-less response ends here with only the log line; nothing is
            // shown to the user.
            if (response != null && response.isSuccessful) {
                val profile: Pet? = response.body()?.profile?.getPet()
                if (profile != null) {
                    Timber.d(",,,, pet username: ${profile.username} ")
                    NavigatorUtils.navigateToProfile(activity, profile, false, false, true)
                }
            }
        }
    }
}
