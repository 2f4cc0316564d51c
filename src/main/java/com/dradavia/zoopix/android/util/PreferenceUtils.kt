/*
 * Stores chat flags, ids, the app version, a JSON category list and a banner close time in one
 * private SharedPreferences file named "sendbird", reached through a weakly held context. init
 * must run first: until then, or once the context is collected, every setter does nothing and
 * every getter returns its fallback. Each property reads or writes the file on every access with
 * no cache, and writes go through apply(). The getX/setX functions give Java callers the usual
 * names, and clearZooChatPreferences wipes only the chat keys.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dradavia.zoopix.android.model.SearchCategory2
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference

/**
 * This class wraps multiple preference keys with actual methods
 */
object PreferenceUtils {

    private const val PREFERENCE_KEY_USER_ID = "userId"
    private const val PREFERENCE_KEY_HAS_UNREAD_MESSAGES = "hasUnreadMessages"
    private const val PREFERENCE_KEY_HAS_MESSAGES = "hasMessages"
    private const val PREFERENCE_KEY_HAS_MANY_REQUESTS = "hasManyRequests"
    private const val PREFERENCE_KEY_DEVICE_ID = "deviceId"
    private const val PREFERENCE_KEY_APP_VERSION = "appVersion"
    private const val PREFERENCE_KEY_ZOOTIVITIES = "zootivities"
    private const val PREFERENCE_KEY_CLOSED_ZT_BANNER = "closedZtBannerTime"

    /**
     * Weak so this singleton does not keep the context alive; the caller must hold it, which an
     * application context does.
     */
    private var mAppContext: WeakReference<Context>? = null

    // Parses JSON into a generic type using a reified TypeToken
    private inline fun <reified T> Gson.fromJson(json: String): T =
        fromJson(json, object : TypeToken<T>() {}.type)

    /**
     * Keys removed by clearZooChatPreferences; deviceId, appVersion, zootivities and the banner
     * time are not listed and survive it.
     */
    val zoochatPreferences = listOf(
       PREFERENCE_KEY_HAS_MESSAGES,
       PREFERENCE_KEY_HAS_UNREAD_MESSAGES,
       PREFERENCE_KEY_HAS_MANY_REQUESTS,
       PREFERENCE_KEY_USER_ID
    )

    /**
     * Null before init or after the context is collected; the callers' ?. chains then skip writes
     * and return defaults.
     */
    private fun getSharedPreferences(): SharedPreferences? {
        return mAppContext?.get()?.getSharedPreferences("sendbird", Context.MODE_PRIVATE)
    }

    /**
     * The getter gives an empty string for a missing key but null when there is no preferences
     * file.
     */
    @get:JvmName("userIdValue") @set:JvmName("userIdValue")
    var userId: String?
        set(userId) {
            getSharedPreferences()?.edit()?.putString(PREFERENCE_KEY_USER_ID, userId)?.apply()
        }
        get() = getSharedPreferences()?.getString(PREFERENCE_KEY_USER_ID, "")

    @get:JvmName("hasUnreadMessagesValue") @set:JvmName("hasUnreadMessagesValue")
    var hasUnreadMessages: Boolean
        set(tf) {
            getSharedPreferences()?.edit()?.putBoolean(PREFERENCE_KEY_HAS_UNREAD_MESSAGES, tf)?.apply()
        }
        get() = getSharedPreferences()?.getBoolean(PREFERENCE_KEY_HAS_UNREAD_MESSAGES, false) ?: false


    @get:JvmName("hasMessagesValue") @set:JvmName("hasMessagesValue")
    var hasMessages: Boolean
        set(hasMessages) {
            getSharedPreferences()?.edit()?.putBoolean(PREFERENCE_KEY_HAS_MESSAGES, hasMessages)?.apply()
        }
        get() = getSharedPreferences()?.getBoolean(PREFERENCE_KEY_HAS_MESSAGES, false) ?: false


    /**
     * Only the setter is renamed, so the getter keeps the JVM name getHasManyRequests and no
     * separate Java-style getter is declared below.
     */
    @set:JvmName("hasManyRequestsValue")
    var hasManyRequests: Boolean
        set(hasManyRequests) {
            getSharedPreferences()?.edit()?.putBoolean(PREFERENCE_KEY_HAS_MANY_REQUESTS, hasManyRequests)?.apply()
        }
        get() = getSharedPreferences()?.getBoolean(PREFERENCE_KEY_HAS_MANY_REQUESTS, false) ?: false

    @get:JvmName("deviceIdValue") @set:JvmName("deviceIdValue")
    var deviceId: String?
        set(deviceId) {
            getSharedPreferences()?.edit()?.putString(PREFERENCE_KEY_DEVICE_ID, deviceId)?.apply()
        }
        get() = getSharedPreferences()?.getString(PREFERENCE_KEY_DEVICE_ID, null)


    /**
     * Has no renamed accessors and no Java-style pair; it is written only by init.
     */
    var appVersion: String?
        set(appVersion) {
            getSharedPreferences()?.edit()?.putString(PREFERENCE_KEY_APP_VERSION, appVersion)?.apply()
        }
        get() = getSharedPreferences()?.getString(PREFERENCE_KEY_APP_VERSION, null)


    /**
     * Kept as one JSON string, read back with the reified helper so elements come out as
     * SearchCategory2. A null list is written as "null", which reads back as null, like a missing
     * key.
     */
    @get:JvmName("zootivitiesValue") @set:JvmName("zootivitiesValue")
    var zootivities: List<SearchCategory2>?
        set(zootivities) {
            val editor = getSharedPreferences()?.edit()
            val json = Gson().toJson(zootivities)
            editor?.putString(PREFERENCE_KEY_ZOOTIVITIES, json)?.apply()
        }
        get() =
            getSharedPreferences()?.let { sharedPrefs ->
                sharedPrefs.getString(PREFERENCE_KEY_ZOOTIVITIES, null)?.let { json ->
                    Gson().fromJson<List<SearchCategory2>>(
                        json,
                    )
                }
            }

    /**
     * Reads 0L when unset or without a context; only the getter is renamed, matching the single
     * getter function below.
     */
    @get:JvmName("closedZTBannerOnFeedTimeValue")
    var closedZTBannerOnFeedTime: Long
        set(closeTime) {
            getSharedPreferences()?.edit()?.putLong(PREFERENCE_KEY_CLOSED_ZT_BANNER, closeTime)?.apply()
        }
        get() = getSharedPreferences()?.getLong(PREFERENCE_KEY_CLOSED_ZT_BANNER, 0L) ?: 0L

    /*
        Callers use both forms: the property and the Java-style getX()/setX(). The property's JVM
        accessors are renamed (…Value) so these functions can take the Java names.
     */
    fun getUserId() = userId
    fun setUserId(userId: String?) {
        this.userId = userId
    }
    fun getHasUnreadMessages() = hasUnreadMessages
    fun setHasUnreadMessages(hasUnreadMessages: Boolean) {
        this.hasUnreadMessages = hasUnreadMessages
    }
    fun getHasMessages() = hasMessages
    fun setHasMessages(hasMessages: Boolean) {
        this.hasMessages = hasMessages
    }
    fun setHasManyRequests(hasManyRequests: Boolean) {
        this.hasManyRequests = hasManyRequests
    }
    fun getDeviceId() = deviceId
    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId
    }
    fun getZootivities() = zootivities
    fun setZootivities(zootivities: List<SearchCategory2>?) {
        this.zootivities = zootivities
    }
    fun getClosedZTBannerOnFeedTime() = closedZTBannerOnFeedTime

    /**
     * Must be called before any property is used. If the package lookup fails, the trace is
     * printed and appVersion keeps its earlier stored value.
     */
    fun init(appContext: Context) {
        this.mAppContext = WeakReference(appContext)
        try {
            this.appVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Runs off the calling thread; a blank stored id is treated the same as a missing one.
        doAsync {
            if (deviceId.isNullOrBlank()) {
                SystemUtils.getAdvertisingDeviceId(appContext)
            }
        }
    }

    /**
     * All removals share one editor and a single apply(); without a context nothing is removed.
     */
    fun clearZooChatPreferences() {
        val editor = getSharedPreferences()?.edit()
        zoochatPreferences.forEach {
            editor?.remove(it)
        }
        editor?.apply()
    }
}
