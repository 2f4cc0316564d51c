/*
 * Splash screen that decides where the user goes on launch, based on the stored token and the
 * server's answer. Without a token it opens AuthActivity directly. With one, a background task
 * refreshes the token and, on success, starts a second task that loads the user's pets to choose
 * between MainActivity and profile creation. Every navigation goes through finishWithTransition,
 * which starts the next screen and closes this one.
 */
package com.dradavia.zoopix.android.view.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import java.io.IOException

class SplashActivity : ZoopixAppCompatActivity() {
    companion object {
        const val TAG = "SplashActivity"
    }

    override fun getContentName(): String = "splash_screen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // Shifts the container down by the navigation bar height, read from SystemUtils at
        // runtime.
        findViewById<RelativeLayout>(R.id.gif_container).setPadding(
            0,
            SystemUtils.getNavBarHeight(this),
            0,
            0
        )
        findViewById<RelativeLayout>(R.id.gif_container)?.visible()
        // Stores false through putFirstPet on every launch, before any routing decision.
        UserUtils.putFirstPet(this, false)

        if (UserUtils.getToken(this) != null) {
            doAsync {
                // A stored device id takes precedence; the advertising id is fetched only when
                // PreferenceUtils has none, and the lookup runs inside the background block.
                val deviceId = PreferenceUtils.getDeviceId() ?: SystemUtils.getAdvertisingDeviceId(this@SplashActivity)

                AuthenticationRepository.refreshToken(this@SplashActivity, deviceId, {
                    // The pets request is a blocking call, so it gets its own background task;
                    // navigation is posted back with uiThread.
                    this@SplashActivity.doAsync {
                        try {
                            val myPets = MyPetsRepository.getMyPets(this@SplashActivity)
                            // Comparing with true also treats a null response as a failure, which
                            // leads to the logout below.
                            if (myPets?.isSuccessful == true) {
                                val size = myPets.body()?.data?.size

                                if (size != null) {
                                    uiThread {
                                        // For example, a pets count of 3 opens MainActivity, while
                                        // 0 opens AuthActivity with the create-profile extra set.
                                        if (size > 0) {
                                            finishWithTransition {
                                                startActivity(
                                                    intentFor<MainActivity>(
                                                        "origin" to "origin splash"
                                                    ).addFlags(
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    ).addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                    )
                                                )
                                            }
                                        } else {
                                            finishWithTransition {
                                                startActivity(
                                                    intentFor<AuthActivity>(
                                                        "go to create profile" to true
                                                    ).addFlags(
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    ).addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                    )
                                                )
                                            }
                                        }
                                    }

                                    // Returning here skips the logout that follows the if block.
                                    return@doAsync
                                }
                            } else {
                                UserUtils.logout(this@SplashActivity)

                                return@doAsync
                            }

                            // Reached only when the response succeeded but its body or data list
                            // was null.
                            UserUtils.logout(this@SplashActivity)
                        } catch (e: Exception) {
                            // Any exception thrown while loading or reading the pets also ends in
                            // logout.
                            UserUtils.logout(this@SplashActivity)
                        }
                    }
                }, { exception ->
                    // Network failures still let the user in; any other error logs out
                    if (exception is IOException) {
                        finishWithTransition {
                            startActivity(
                                intentFor<MainActivity>(
                                    "origin" to "origin splash"
                                ).addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                ).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                            )
                        }
                    } else {
                        UserUtils.logout(this@SplashActivity)
                    }
                })
            }
        } else {
            // With no stored token, no network call is made and AuthActivity opens without extras.
            finishWithTransition {
                startActivity(
                    intentFor<AuthActivity>().addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
            }
        }
    }

    /**
     * The lambda runs immediately, before finish(), despite the parameter name. The new activity
     * is therefore started first, and then this one is closed. overridePendingTransition must
     * follow that startActivity/finish pair to apply to this switch; here it passes the no_anim
     * resource for both enter and exit.
     */
    private fun finishWithTransition(onAnimationFinished: () -> Unit) {
        onAnimationFinished()
        finish()
        overridePendingTransition(
            R.anim.no_anim,
            R.anim.no_anim
        )
    }
}
