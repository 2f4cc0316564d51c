/*
 * Posts a high-importance direct-message notification that opens MainActivity with the group
 * channel URL and a push flag. On Android O and later, it first deletes and then recreates the
 * "direct_message" channel, so the sound, light and vibration settings are applied on every call.
 * It then builds the notification with NotificationCompat on that same channel id. Each call posts
 * with notification id 0 and request code 0, so a new message replaces the previous notification,
 * and the pending intent's extras are updated in place.
 */
package com.dradavia.zoopix.android.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.activity.MainActivity

object NotificationsUtil {

    fun sendMessageNotification(context: Context, messageBody: String?, senderName: String?, channelUrl: String?, fromPush: Boolean = false) {
        val notificationManger =  context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // If API Level >= 26, Notification Channel is required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "direct_message"

            if (notificationManger.getNotificationChannel(channelId) != null) {
                // Delete old channel if it exists
                notificationManger.deleteNotificationChannel(channelId)
            }
            // Initialize Channel
            val chan = NotificationChannel(channelId, "Direct messages", NotificationManager.IMPORTANCE_HIGH)
            // Marks the channel sound as a notification sonification so it plays on the
            // notification audio stream.
            val attributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            chan.enableLights(true)
            chan.enableVibration(true)
            chan.setSound(defaultSoundUri, attributes)
            // Channel settings only take effect if set before the channel is created
            notificationManger.createNotificationChannel(chan)
        }

        // CLEAR_TOP finishes any activities above an existing MainActivity instead of stacking a
        // second one.
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("GROUP_CHANNEL_URL", channelUrl)
            .putExtra("FROM PUSH NOTIFICATION", fromPush)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_UPDATE_CURRENT replaces the extras of the earlier pending intent with this call's
        // channel URL, and FLAG_IMMUTABLE states the mutability that newer Android versions
        // require.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Must match the channel id created above, because on Android O and later a notification
        // whose channel does not exist is not shown.
        val channelId = "direct_message"
        // The first value is the delay before vibrating (500 ms), and the second is the vibration
        // length (1000 ms).
        val vibrationPattern = longArrayOf(500, 1000)

        // The title is the sender name with its first letter capitalized, or the app name when the
        // sender is null.
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(senderName?.capitalize() ?: context.getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_notification_camera)
            .setColor(ContextCompat.getColor(context, android.R.color.black))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setVibrate(vibrationPattern)
            .setContentIntent(pendingIntent)
            .apply {
                setContentText(messageBody)
            }

        notificationManger.notify(0, notificationBuilder.build())
    }

}
