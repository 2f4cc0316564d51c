/*
 * Context helpers for screen size, toasts, sharing text through a chooser, and sending an invite
 * email. share queries every activity that accepts plain-text sends, gives packages whose names
 * match the email fragments an HTML intent with a subject and body per share type, and lists the
 * other apps as labeled plain-text intents. The chooser's IntentSender broadcasts to ShareReceiver
 * with the text, source, type and resource id. inviteToZooPix builds one HTML email to a given
 * address and records an analytics event before showing the chooser.
 */
package com.dradavia.zoopix.android.extension

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Point
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.receiver.ShareReceiver
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.windowManager

/**
 * Display size
 */
val Context.displaySize: Point
    get() {
        // Measures the default display of the window manager on each access, so the width and
        // height properties each query it again.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

/**
 * Screen width
 */
val Context.displayWidth: Int
    get() = displaySize.x

/**
 * Screen width, for the callers that use the getter's name: as a Float on a Context, and as a
 * plain function of the context. Their JVM names differ from the property's getter.
 */
@JvmName("getDisplayWidthAsFloat")
fun Context.getDisplayWidth(): Float = displayWidth.toFloat()

/**
 * A distinct JVM name keeps this plain function from clashing with the extension above.
 */
@JvmName("getDisplayWidthOf")
fun getDisplayWidth(context: Context): Int = context.displayWidth

/**
 * Screen height
 */
val Context.displayHeight: Int
    get() = displaySize.y

fun Context.showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

/**
 * This overload takes a string resource id, and Toast resolves it.
 */
fun Context.showToast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

@Suppress("DEPRECATION")
fun Context.share(text: String?, source: AnalyticsUtils.ShareSource, type: AnalyticsUtils.ShareType, resId: Int? = null, username: String? = null, isShareByEmail: Boolean = false, petName: String? = null, zootivityName: String? = null, zootivityDescription: String? = null): Boolean {

    try {
        val receiver = Intent(this, ShareReceiver::class.java).apply {
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra("source", source.name)
            putExtra("type", type.name)
            putExtra("res_id", resId)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means each share replaces the extras of the
        // previous pending broadcast; FLAG_MUTABLE lets the system add the chosen component when
        // it fires.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        //HTML intent for email clients
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/html"

        //plain-text intent used to find share targets
        val textIntent = Intent(android.content.Intent.ACTION_SEND)
        textIntent.type = "text/plain"

        // The plain-text query, not the HTML one, decides which apps are considered at all.
        val resInfo = packageManager.queryIntentActivities(textIntent, 0)

        val labeledIntents = ArrayList<LabeledIntent>()
        for (index in resInfo.indices) {
            val resolveInfo = resInfo[index]
            val packageName = resolveInfo.activityInfo.packageName

            //email apps get the HTML intent, other apps are offered as plain-text targets
            if (packageName.contains("android.gm") || packageName.contains("android.email")) {
                // The loop overwrites the component each time, so if several email packages match,
                // the last one in query order receives the HTML intent.
                i.component = ComponentName(packageName, resolveInfo.activityInfo.name)
                // Each branch sets a subject from a string resource (username, or pet and
                // zootivity names for ShareZootivity) and an HTML body, with the text embedded as
                // the link where one is used.
                when (type) {
                    AnalyticsUtils.ShareType.ShareApp -> {
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject, username))
                        val emailContent = "<h4>Hey! I'm on <font color='#F86F18'> Zoopix</font> with my other furry friends.</h4> <br><h4>Go to Zoopix: <a href='https://petapp.example'>https://petapp.example</a></h4>"
                        i.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(emailContent, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS))
                    }
                    AnalyticsUtils.ShareType.SharePost -> {
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_post_subject, username))
                        val emailContent = "<h4><font color='#F86F18'> See Full Post:</font> <a href='$text'>$text</a></h4> <br><h4>Download ZooPix: <a href='https://petapp.example'>https://petapp.example</a></h4>"
                        i.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml("" + emailContent, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS))
                    }
                    AnalyticsUtils.ShareType.SharePetShowPost -> {
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_petshow_post_subject, username))
                        val emailContent = "<h4>Vote for this photo to help it win this week's Pet Show!</h4> <h4>(you have to download the ZooPix app if you don't already have it: <a href='https://petapp.example'>https://petapp.example</a>)</h4> <br><h4><font color='#F86F18'> See Pet Show Post:</font> <a href='$text'>$text</a></h4>"
                        i.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml("" + emailContent, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS))
                    }
                    AnalyticsUtils.ShareType.ShareProfile -> {
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_profile_subject, username))
                        val emailContent = "<h4>Hey! I'm on <font color='#F86F18'> Zoopix</font> with my other furry friends.</h4> <br><h4>Check out my profile! <a href='$text'>$text</a></h4>"
                        i.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml("" + emailContent, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS))
                    }
                    AnalyticsUtils.ShareType.ShareZootivity -> {
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_zootivity_subject, petName, zootivityName))
                        val emailContent = "<h4>$zootivityDescription</h4><br><h4><a href='$text'>Go to Zootivity > $text</a></h4>"
                        i.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml("" + emailContent, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS))
                    }
                }
            } else {
                // With isShareByEmail set, no extra targets are collected, so the chooser offers
                // only the HTML intent.
                if (!isShareByEmail) {
                    val intent = Intent()
                    intent.component = ComponentName(packageName, resolveInfo.activityInfo.name)
                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                    // Labels and icons come from the resolved activity, so each app appears in the
                    // chooser under its own name.
                    labeledIntents.add(LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon))
                }
            }
        }

        // The HTML intent is the chooser's base target, and the labeled plain-text intents are
        // added as extra initial entries ahead of the resolved list.
        val chooserIntent = Intent.createChooser(i, null, pendingIntent.intentSender)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntents.toTypedArray())
        startActivity(chooserIntent)
        return true

    } catch (anfe: ActivityNotFoundException) {
        anfe.printStackTrace()
        // Returns false only when no activity could be started; callers get true as soon as the
        // chooser is launched.
        return false
    }
}

fun Context.inviteToZooPix(emailToInvite: String?) {
    // A null address does nothing, and no analytics event is sent.
    if (emailToInvite != null) {
        val subject = getString(R.string.invite_to_zoopix)
        val emailIntent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailToInvite))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        val emailContent = "<h4>Hey! I'm on <font color='#F86F18'> Zoopix</font> with my other furry friends.</h4> <br><h4>Come hang out! <a href='https://petapp.example'>https://petapp.example</a></h4>"
        emailIntent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml("" + emailContent, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS))
        // The event is tracked before launching, so it is counted even when no email client
        // exists.
        AnalyticsUtils.trackCustomEvent("invite_contact")
        try {
            startActivity(Intent.createChooser(emailIntent, subject))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.no_email_client_error), Toast.LENGTH_SHORT).show()
        }

    }
}
