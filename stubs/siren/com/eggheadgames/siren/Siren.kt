/*
 * Stands in for Siren (com.eggheadgames.siren): checks a version file and asks the user to update
 * when the installed version is older. The file is JSON keyed by package name:
 * {"<package>": {"minVersionName": "1.2.3"}} and/or {"minVersionCode": 42}. Which alert shows
 * depends on the first part of the version name that is behind (major, minor, patch, revision; a
 * newer version code alone counts as major). "Update" opens the app's store page.
 *
 * The version file is fetched from the URL in the setting SIREN_URL_PROPERTY (a Java system
 * property), not from the URL the caller names; with the setting unset no check is made.
 */
package com.eggheadgames.siren

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class Siren private constructor(private val context: Context) {
    private var majorAlertType = SirenAlertType.OPTION
    private var minorAlertType = SirenAlertType.OPTION
    private var patchAlertType = SirenAlertType.OPTION
    private var revisionAlertType = SirenAlertType.OPTION

    fun setMajorUpdateAlertType(type: SirenAlertType) {
        majorAlertType = type
    }

    fun setMinorUpdateAlertType(type: SirenAlertType) {
        minorAlertType = type
    }

    fun setPatchUpdateAlertType(type: SirenAlertType) {
        patchAlertType = type
    }

    fun setRevisionUpdateAlertType(type: SirenAlertType) {
        revisionAlertType = type
    }

    @Suppress("UNUSED_PARAMETER")
    fun checkVersion(activity: Activity, checkType: SirenVersionCheckType, appDescriptionUrl: String) {
        val url = System.getProperty(SIREN_URL_PROPERTY)
        if (url.isNullOrBlank()) {
            Log.i(TAG, "$SIREN_URL_PROPERTY is not set: no version check")
            return
        }
        val handler = Handler(Looper.getMainLooper())
        thread(name = "Siren") {
            try {
                val required = JSONObject(fetch(url)).optJSONObject(context.packageName) ?: return@thread
                val alert = alertFor(required) ?: return@thread
                handler.post { if (!activity.isFinishing) showAlert(activity, alert.first, alert.second) }
            } catch (e: Exception) {
                Log.w(TAG, "Version check failed", e)
            }
        }
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode} from $url")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    // The alert type and the required version, or null when the installed version is current.
    private fun alertFor(required: JSONObject): Pair<SirenAlertType, String>? {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val minName = required.optString("minVersionName")
        if (minName.isNotEmpty()) {
            val installed = parts(info.versionName ?: "")
            val wanted = parts(minName)
            for (i in 0 until maxOf(installed.size, wanted.size)) {
                val have = installed.getOrElse(i) { 0 }
                val want = wanted.getOrElse(i) { 0 }
                if (have > want) return null
                if (have < want) {
                    val type = when (i) {
                        0 -> majorAlertType
                        1 -> minorAlertType
                        2 -> patchAlertType
                        else -> revisionAlertType
                    }
                    return if (type == SirenAlertType.NONE || isSkipped(minName)) null else type to minName
                }
            }
        }
        val minCode = required.optInt("minVersionCode", 0)
        @Suppress("DEPRECATION")
        if (minCode > info.versionCode && majorAlertType != SirenAlertType.NONE && !isSkipped(minCode.toString())) {
            return majorAlertType to minCode.toString()
        }
        return null
    }

    private fun parts(version: String): List<Int> =
        version.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    private fun isSkipped(version: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SKIPPED, null) == version

    private fun showAlert(activity: Activity, type: SirenAlertType, version: String) {
        val builder = AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage("A new version of the app is available. Please update to version $version.")
            .setPositiveButton("Update") { _, _ -> openStore(activity) }
            .setCancelable(type != SirenAlertType.FORCE)
        if (type != SirenAlertType.FORCE) builder.setNegativeButton("Next time", null)
        if (type == SirenAlertType.SKIP) {
            builder.setNeutralButton("Skip this version") { _, _ ->
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SKIPPED, version).apply()
            }
        }
        builder.show()
    }

    private fun openStore(activity: Activity) {
        val uri = Uri.parse("market://details?id=${activity.packageName}")
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No store app to open", e)
        }
    }

    companion object {
        /** The setting (Java system property) that holds the version file's URL. */
        const val SIREN_URL_PROPERTY = "siren.url"
        private const val TAG = "Siren"
        private const val PREFS = "siren"
        private const val KEY_SKIPPED = "skipped_version"
        private const val TIMEOUT_MS = 10_000

        private var instance: Siren? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Siren =
            instance ?: Siren(context.applicationContext).also { instance = it }
    }
}
