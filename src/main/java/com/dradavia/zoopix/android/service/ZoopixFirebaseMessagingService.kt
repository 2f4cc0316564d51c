/*
 * Handles Firebase Cloud Messaging events for the app. It saves each new token and registers it
 * with SendBird, and it turns each data message into either an app notification or a SendBird chat
 * notification. A message with a "title" key goes the app route: it sets refresh flags, sends a
 * local broadcast, builds a MainActivity intent with integer ids, picks a raw sound resource,
 * rebuilds the channel on Android O and later, and posts only when no foreground process lists
 * this package. Any other message is parsed as a SendBird payload and passed to NotificationsUtil.
 * The companion's register and unregister calls read the token that onNewToken saved to the
 * private preferences file "_", so they find nothing until a token has been delivered.
 */
package com.dradavia.zoopix.android.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.sendbird.android.SendBird
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.enqueue
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.network.api.endpoint.NotificationsEndpoint
import com.dradavia.zoopix.android.network.api.request.DeviceRequest
import com.dradavia.zoopix.android.sendbird.model.SendBirdResponse
import com.dradavia.zoopix.android.sendbird.util.MessageMetadata
import com.dradavia.zoopix.android.sendbird.util.TextUtils
import com.dradavia.zoopix.android.util.NotificationsUtil
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import java.text.ParseException
import timber.log.Timber

/**
 * Every notification this service posts uses id 1, so a newer one replaces the one still on
 * screen.
 */
class ZoopixFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        // Notification channels
        const val MESSAGES_CHANNEL_ID = "direct_message"
        const val MESSAGES_CHANNEL_NAME = "Direct messages"
        const val DEFAULT_CHANNEL_NAME = "Other notifications"
        const val UPLOAD_CHANNEL_ID = "Upload post"
        const val UPLOAD_CHANNEL_NAME = "Post upload progress"

        // Notification data
        const val TITLE = "title"
        /**
         * These keys are read from RemoteMessage.data, and the id keys plus NOTIFICATION_TYPE are
         * reused as Bundle keys on the MainActivity intent, so renaming one changes both the
         * payload contract and the intent extras.
         */
        const val BODY = "body"
        const val AVATAR = "icon"
        const val SOUND = "sound"
        const val EMITTER_USER_ID = "emitterUserId"
        const val EMITTER_PET_ID = "emitterPetId"
        const val POST_ID = "postId"
        const val PET_ID = "petId"
        const val POSTER_PET_ID = "posterPetId"
        const val POSTER_USER_ID = "posterUserId"
        const val PETSHOW_ID = "petShowId"
        const val COMMENT_ID = "commentId"
        const val PETSHOW_COMMENT_ID = "petShowCommentId"
        const val NOTIFICATION_TYPE = "type"

        /**
         * Written by onNewToken and read by getToken, both using the preferences file named "_".
         */
        const val FCM_TOKEN = "fcmToken"

        // Sendbird message
        const val SENDBIRD = "sendbird"
        const val MESSAGE = "message"

        // Local broadcast actions and extras
        const val MESSAGE_RECEIVED = "MessageReceived"
        /**
         * Used as the action and extra of the broadcast from notifyUnreadNotifications; the extra
         * is always true.
         */
        const val EXTRA_HAS_UNREAD_NOTIFICATIONS = "has unread notifications"
        const val UNREAD_NOTIFICATIONS_INTENT = "unread notifications intent"

        /**
         * Always put as true in the extras, so a launch from a tapped app notification can be told
         * apart.
         */
        const val FROM_PUSH_NOTIFICATION = "from push notification"

        /**
         * Reads with "" as the default and maps both null and "" to null, so callers need only a
         * null check.
         */
        private fun getToken(context: Context): String? {

            val currentToken = context
                    .getSharedPreferences("_", Context.MODE_PRIVATE)
                    .getString(FCM_TOKEN, "")

            return if (currentToken.isNullOrEmpty()) {
                null

            } else {
                currentToken
            }
        }

        /**
         * The POST is enqueued asynchronously with platform "android", and both outcomes are only
         * logged. With no stored token no request is made.
         */
        fun registerDevice(context: Context) {

            val deviceToken = getToken(context)

            if (deviceToken != null) {
                enqueue(ServiceGenerator.createAuthOnlyService(context, NotificationsEndpoint::class.java)
                        .postDevice(DeviceRequest("android", deviceToken)), {
                    Timber.d("FirebaseMessaging registerDevice Successfully registered device token: $deviceToken")

                }, { error ->
                    Timber.e(error, "FirebaseMessaging registerDevice Error while registering device. Message: ${error.message}")

                })

            } else {
                Timber.e(Exception("registerDeviceError"), "registerDevice Error while registering device. null deviceToken")

            }
        }

        /**
         * onFinish runs exactly once: on success, on error, or when there is no stored token or
         * no current pet.
         */
        fun unRegisterDevice(context: Context, onFinish: () -> Unit) {

            val deviceToken = getToken(context)

            if (deviceToken != null) {
                // The pet id is computed while the request is being built. If it is null, the
                // inline run block logs, calls onFinish and returns from unRegisterDevice itself,
                // so nothing is enqueued and onFinish is not called a second time.
                enqueue(ServiceGenerator.createAuthOnlyService(context, NotificationsEndpoint::class.java)
                        .deleteDevice(DeviceRequest("android", deviceToken, UserUtils.getCurrentPet(context)?.id
                                ?: run {
                                    Timber.e(Exception("unRegisterDeviceError"), "FirebaseMessaging unRegisterDevice Error while unRegisterDevice. currentPetId is null")

                                    onFinish()

                                    return
                                })), {
                    Timber.d("FirebaseMessaging unRegisterDevice Successfully unRegisterDevice token: $deviceToken")

                    onFinish()

                }, { error ->
                    Timber.e(error, "FirebaseMessaging unRegisterDevice Error while unRegisterDevice. Message: ${error.message}")

                    onFinish()
                })
            } else {
                onFinish()
            }
        }
    }

    /**
     * The token is saved before SendBird registration, so later registerDevice or unRegisterDevice
     * calls can find it. This method does not call registerDevice.
     */
    override fun onNewToken(token: String) {

        super.onNewToken(token)

        Timber.d("======>>>>>>> FirebaseMessaging New Token: $token")

        getSharedPreferences("_", Context.MODE_PRIVATE)
                .edit()
                .putString(FCM_TOKEN, token)
                .apply()

        // An error is logged when present, but status is still logged afterwards: any status
        // except PENDING is reported as registered.
        SendBird.registerPushTokenForCurrentUser(token) { status, e ->

            e?.let {
                Timber.e(it, "======>>>>>>> FirebaseMessaging Sendbird register error: ${it.message}.")
            }

            when (status) {
                SendBird.PushTokenRegistrationStatus.PENDING -> Timber.d("======>>>>>>> FirebaseMessaging Sendbird pending to register for push notifications")

                else -> Timber.d("======>>>>>>> FirebaseMessaging Sendbird registered for push notifications")
            }
        }
    }

    /**
     * Whether data contains TITLE picks the route. This also means an empty data map falls into
     * the SendBird branch.
     */
    override fun onMessageReceived(message: RemoteMessage) {

        Timber.d("======>>>>>>> FirebaseMessaging onMessageReceived ===> $message")

        val data = message?.data

        Timber.d("======>>>>>>> FirebaseMessaging data ===> $data")

        val title = data?.get(TITLE)

        val body = data?.get(BODY)

        data?.get(AVATAR)

        val soundName = data?.get(SOUND)

        val emitterUserId = data?.get(EMITTER_USER_ID)

        val emitterPetId = data?.get(EMITTER_PET_ID)

        val postId = data?.get(POST_ID)

        val petId = data?.get(PET_ID)

        val posterPetId = data?.get(POSTER_PET_ID)

        val posterUserId = data?.get(POSTER_USER_ID)

        val petShowId = data?.get(PETSHOW_ID)

        val notificationType = data?.get(NOTIFICATION_TYPE)

        val commentId = data?.get(COMMENT_ID)

        val petshowCommentId = data?.get(PETSHOW_COMMENT_ID)

        // Below, each id string is converted with toInt, which throws NumberFormatException on
        // non-numeric or out-of-range text, and this branch has no try/catch.
        if (title != null) {
            val context = this

            // Both flags are written before the broadcast goes out, so a receiver that reads them
            // after the broadcast sees true.
            UserUtils.putShouldRefreshNotifications(context, true)

            UserUtils.putShouldRefreshNotificationsIcon(context, true)

            notifyUnreadNotifications(context)

            val extras = Bundle()

            extras.putBoolean(FROM_PUSH_NOTIFICATION, true)

            extras.putString(NOTIFICATION_TYPE, notificationType)

            if (emitterUserId != null) {
                extras.putInt(EMITTER_USER_ID, emitterUserId.toInt())
            }

            if (emitterPetId != null) {
                extras.putInt(EMITTER_PET_ID, emitterPetId.toInt())
            }

            if (petId != null) {
                extras.putInt(PET_ID, petId.toInt())
            }

            if (postId != null) {
                extras.putInt(POST_ID, postId.toInt())
            }

            if (posterPetId != null) {
                extras.putInt(POSTER_PET_ID, posterPetId.toInt())
            }

            if (posterUserId != null) {
                extras.putInt(POSTER_USER_ID, posterUserId.toInt())
            }

            if (petShowId != null) {
                extras.putInt(PETSHOW_ID, petShowId.toInt())
            }

            if (commentId != null) {
                extras.putInt(COMMENT_ID, commentId.toInt())
            }

            if (petshowCommentId != null) {
                extras.putInt(PETSHOW_COMMENT_ID, petshowCommentId.toInt())
            }

            val intent = Intent(context, MainActivity::class.java)

            intent.putExtras(extras)

            // addNextIntentWithParentStack also adds any parent activities declared for
            // MainActivity, which sets what Back leads to after a tap.
            val taskStackBuilder = TaskStackBuilder.create(context)

            taskStackBuilder.addNextIntentWithParentStack(intent)

            // The request code is always 0 and the intent differs only in extras, so every app
            // notification shares one PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest
            // extras. FLAG_IMMUTABLE is required on Android 12 and later.
            val pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Keeps the text before the first dot: "bark.mp3" gives "bark", "my.sound.mp3" gives
            // "my", and a name with no dot is kept whole.
            val soundNameWithoutExtension = soundName?.substringBefore(".")

            // This URI is built whether or not the resource exists; the check below decides
            // whether it is kept.
            var soundUri: Uri? = soundNameWithoutExtension?.let { Uri.parse("android.resource://$packageName/raw/$it") }

            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            // Check if the sound from push notification exists
            if (!soundNameWithoutExtension.isNullOrEmpty() && resources.getIdentifier(soundNameWithoutExtension, "raw", packageName) != 0) {
                // push notification soundUri exists
            } else {
                // Reached when the sound name is null or empty, or when getIdentifier returns 0
                // because res/raw has no such name. For example, "bark.mp3" with no raw "bark"
                // logs "/raw/bark.mp3" and falls back to the default notification sound.
                Timber.d("FirebaseMessaging sound ${soundUri?.path}.mp3 does not exist")

                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            Timber.d("FirebaseMessaging sound ===> $soundUri")

            // The pattern alternates off and on times: wait 500 ms, then vibrate for 1000 ms. On O
            // and later the channel's vibration setting applies instead.
            val vibrationPattern = longArrayOf(500, 1000)

            // The id is the full sound name with its extension, such as "bark.mp3", so each
            // distinct sound gets its own channel. That holds even when the resource is missing
            // and the default sound is used.
            val channelId: String = soundName ?: getString(R.string.notifications_channel_id)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreate the notification channel so it picks up the current sound

                val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                if (notificationManager.getNotificationChannel(channelId) != null) {
                    notificationManager.deleteNotificationChannel(channelId)
                }

                // The default channel is deleted too, even when channelId is a sound name.
                val defaultChannelId = getString(R.string.notifications_channel_id)

                if (notificationManager.getNotificationChannel(defaultChannelId) != null) {
                    notificationManager.deleteNotificationChannel(defaultChannelId)
                }

                // The channel name is derived from the sound name; the channel id is the raw sound name
                var channelName = if (soundNameWithoutExtension != null && soundNameWithoutExtension.length > 1) soundNameWithoutExtension.substring(0, 1).toUpperCase() + soundNameWithoutExtension.substring(1)
                else ""

                // "bark" becomes "Bark". A one-letter or empty name gives "" and so takes
                // DEFAULT_CHANNEL_NAME.
                if (channelName.isEmpty()) channelName = DEFAULT_CHANNEL_NAME

                // IMPORTANCE_HIGH lets the system show the notification as heads-up on O and
                // later.
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)

                val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()

                // The description is the body of whichever message rebuilt the channel last, so it
                // changes with each message.
                channel.description = body

                channel.enableLights(true)

                channel.enableVibration(true)

                channel.setSound(soundUri, audioAttributes)

                notificationManager.createNotificationChannel(channel)
            }

            // On O and later the channel's sound, vibration and importance win. setSound,
            // setVibrate and setPriority only take effect on older versions.
            val builder = NotificationCompat.Builder(applicationContext, channelId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_notification_camera)
                    .setColor(ContextCompat.getColor(context, android.R.color.black))
                    .setStyle(NotificationCompat.BigTextStyle())
                    .setSound(soundUri) // This sets the sound to play
                    .setVibrate(vibrationPattern)
                    .setContentIntent(pendingIntent) // This sets the pending intent

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            }

            // When the app is in the foreground nothing is posted, but the flags and the broadcast
            // above have already taken effect.
            notify(builder)

        } else {
            // Sendbird notifications

            try {
                // This flag and the chat-icon broadcast happen before parsing, so they still take
                // effect when the payload turns out to be missing or malformed.
                PreferenceUtils.setHasUnreadMessages(true)

                notifyToRefreshChatIcon()

                // If the SENDBIRD key is absent, Gson returns null for the null string, and
                // reading channel throws a NullPointerException that the Exception clause below
                // catches.
                val jsonObject = Gson().fromJson<SendBirdResponse>(data?.get(SENDBIRD), SendBirdResponse::class.java)

                val channelUrl = jsonObject.channel?.channelUrl
                val sendbirdMessage = data?.get(MESSAGE)

                Timber.d(">>> data: ${jsonObject.data}")

                // The payload's data field is itself a JSON string, so it is parsed a second time
                // into the sender metadata.
                val metadata = Gson().fromJson<MessageMetadata>(jsonObject.data, MessageMetadata::class.java)

                Timber.d(">>> sender: ${metadata.sender?.name}")

                Timber.d("======>>>>>>> FirebaseMessaging sending notification. Message: $sendbirdMessage")

                // senderName and channelUrl may be null here; any nulls are passed on as they are.
                NotificationsUtil.sendMessageNotification(this, sendbirdMessage, metadata.sender?.name, channelUrl, true)// context, message, senderName, channelUrl, sendbirdChat

            } catch (e: ParseException) {
                Timber.e(e, " ======>>>>>>> ParseException: ${e.cause?.message}")

            } catch (e: Exception) {
                Timber.e(e, TextUtils.getStackTraceAsString(e))
            }
        }
    }

    /**
     * Posts only when isAppInBackground returns true. FLAG_AUTO_CANCEL makes a tap dismiss the
     * notification.
     */
    private fun notify(builder: NotificationCompat.Builder) {

        if (isAppInBackground()) {
            // Get an instance of the NotificationManager service
            val notificationManager = NotificationManagerCompat.from(this)

            // Build the notification and notify it using notification manager
            val notification = builder.build()

            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

            notificationManager.notify(1, notification)
        }
    }

    private fun notifyToRefreshChatIcon() {

        val intent = Intent(MESSAGE_RECEIVED)

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Uses the caller's context for LocalBroadcastManager, while notifyToRefreshChatIcon uses
     * applicationContext.
     */
    private fun notifyUnreadNotifications(context: Context) {

        val unreadNotificationsIntent = Intent(UNREAD_NOTIFICATIONS_INTENT)

        // Add data to the intent, the receiving app will decide what to do with it.
        unreadNotificationsIntent.putExtra(EXTRA_HAS_UNREAD_NOTIFICATIONS, true)

        LocalBroadcastManager.getInstance(context).sendBroadcast(unreadNotificationsIntent)
    }

    /**
     * Starts at true, so a missing ActivityManager or a null process list counts as background,
     * and the notification is posted.
     */
    private fun isAppInBackground(): Boolean {

        // The app is in the foreground if one of its packages runs in a foreground process
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        var isInBackground = true

        // One foreground process whose pkgList contains packageName is enough to return false. For
        // example, this app's own process at IMPORTANCE_FOREGROUND suppresses the notification.
        activityManager?.runningAppProcesses?.forEach {

            if (it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                it.pkgList.forEach { activeProcess ->

                    if (activeProcess == packageName) {
                        isInBackground = false
                    }
                }
            }
        }

        return isInBackground
    }
}
