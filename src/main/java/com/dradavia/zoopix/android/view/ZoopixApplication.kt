/*
 * Sets up app-wide services in onCreate: logging, the AWS mobile client, analytics, chat
 * auto-disconnection, a session id, SendBird and preferences. It also holds shared state for the
 * rest of the app: a lazily built Room database, session flags, and a weakly held current
 * activity. sessionUUID is only valid once onCreate has run.
 */
package com.dradavia.zoopix.android.view

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.config.AWSConfiguration
import com.sendbird.android.SendBird
import com.dradavia.zoopix.android.room.api.AppDatabase
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.LoggingUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdAutoDisconnectionManager

import java.lang.ref.WeakReference
import java.util.UUID

import timber.log.Timber

open class ZoopixApplication : Application() {


    override fun onCreate() {
        super.onCreate()

        LoggingUtils.initLogs()


        val awsConfiguration = AWSConfiguration(this)
        // Initialization reports back through the callback, and both the success and error
        // outcomes are only logged.
        AWSMobileClient.getInstance().initialize(this, awsConfiguration, object : Callback<UserStateDetails> {
            override fun onResult(userStateDetails: UserStateDetails?) {
                // Each Timber call is guarded by treeCount, so nothing is logged when no tree is
                // planted.
                if (Timber.treeCount() > 0) Timber.d(userStateDetails?.userState.toString())
            }

            override fun onError(error: Exception?) {
                if (Timber.treeCount() > 0) Timber.e(error, "AWSMobileClient initialization error for analytics. Error: ${error?.message}")
            }
        })

        AnalyticsUtils.init(applicationContext)

        SendBirdAutoDisconnectionManager.init(this)

        // A new random UUID is made on each process start, so it identifies this run of the app
        // rather than the user.
        sessionUUID = UUID.randomUUID()

        SendBird.init("YOUR_SENDBIRD_APP_ID", applicationContext)
        PreferenceUtils.init(applicationContext)
    }



    private var roomDatabaseInstance: AppDatabase? = null
    /**
     * The database is built on first access and cached in roomDatabaseInstance, so later reads
     * return the same instance.
     */
    val roomDatabase: AppDatabase
        get() {
            val db = roomDatabaseInstance

            if (db != null) {
                return db
            }

            // With fallbackToDestructiveMigration, a schema version change that has no migration
            // makes Room drop and recreate the tables, losing their stored rows.
            val roomDatabase = Room.databaseBuilder(
                    applicationContext,
                    AppDatabase::class.java,
                    "zoopix-database")
                    .fallbackToDestructiveMigration()
                    .build()


            roomDatabaseInstance = roomDatabase


            return roomDatabase
        }

    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var sessionUUID : UUID

    /**
     * Renamed so the generated setter does not clash with the explicit setChatVisitedInSession
     * below.
     */
    @set:JvmName("chatVisitedInSessionValue")
    var chatVisitedInSession = false

    fun setChatVisitedInSession(chatVisitedInSession: Boolean) {
        this.chatVisitedInSession = chatVisitedInSession
    }

    /**
     * For an "is" property, Kotlin generates setSyncManagerSetup, so it is renamed to avoid a
     * clash with the explicit function below.
     */
    @set:JvmName("syncManagerSetupValue")
    var isSyncManagerSetup = false

    fun setSyncManagerSetup(isSyncManagerSetup: Boolean) {
        this.isSyncManagerSetup = isSyncManagerSetup
    }

    /** The value to indicate if the user is using a third party login */
    var isUsingThirdPartyLogin = false
    var fragmentsFirstTime = ArrayList<String>()

   /**
    * Held weakly so the Application does not keep a finished activity in memory.
    */
   private var currentActivityRef: WeakReference<AppCompatActivity>? = null

   /**
    * Property form of getCurrentActivity()/setCurrentActivity(), which the base activity uses.
    */
   var currentActivity: AppCompatActivity?
       @JvmName("currentActivityValue") get() = getCurrentActivity()
       /**
        * Both accessors are renamed on the JVM to avoid clashing with the explicit get and set
        * functions. The getter and setter differ in parameters, so they can share the name.
        */
       @JvmName("currentActivityValue") set(value) = setCurrentActivity(value)

     fun getCurrentActivity() : AppCompatActivity? {
         if (Timber.treeCount() > 0) Timber.d( " getCurrentActivity =======> ${currentActivityRef?.get()}")
         // Returns null when no activity was set, or when the referenced activity has been
         // garbage-collected.
         return currentActivityRef?.get()
     }

     fun setCurrentActivity( cActivity : AppCompatActivity? ) {
         // Passing null clears the reference itself rather than wrapping null.
         if(cActivity != null) {
             if (Timber.treeCount() > 0) Timber.d( " setCurrentActivity cActivity =======> $cActivity")
             currentActivityRef = WeakReference(cActivity)
         } else {
             if (Timber.treeCount() > 0) Timber.d( " setCurrentActivity cActivity =======> NULL")
             currentActivityRef = null
         }
    }
}
