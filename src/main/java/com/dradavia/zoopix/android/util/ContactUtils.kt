package com.dradavia.zoopix.android.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.provider.ContactsContract
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.single.BasePermissionListener
import com.dradavia.zoopix.android.model.CONTACT_SOURCE_PHONE
import com.dradavia.zoopix.android.model.Contact
import com.dradavia.zoopix.android.repository.MyUserRepository
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

/**
 * Sends the user's contacts (the phone's e-mail addresses, or Facebook friends) to the server,
 * which then finds the pets of those that are on ZooPix.
 */
object ContactUtils {

    /**
     * Asks for READ_CONTACTS and, once granted, sends the e-mail contacts of the phone. onDone runs
     * on the main thread after the server took them; onPermissionDenied when the permission is
     * refused.
     */
    fun syncContacts(activity: Activity?, onDone: () -> Unit, onPermissionDenied: () -> Unit) {
        val act = activity ?: return
        Dexter.withActivity(act)
            .withPermission(Manifest.permission.READ_CONTACTS)
            .withListener(object : BasePermissionListener() {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    val context = act.applicationContext
                    context.doAsync {
                        val contacts = readPhoneContacts(context)
                        synchronize(context, contacts, onDone, { Timber.e(it) })
                    }
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    onPermissionDenied()
                }
            })
            .check()
    }

    /**
     * Sends the contacts off the main thread; onSuccess or onError runs on the main thread.
     */
    fun synchronize(context: Context, contacts: List<Contact>, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        context.doAsync {
            try {
                val response = MyUserRepository.saveUserContacts(context, contacts)
                uiThread {
                    if (response?.isSuccessful == true) {
                        onSuccess()
                    } else {
                        onError(Exception("Saving contacts failed: ${response?.code()}"))
                    }
                }
            } catch (e: Exception) {
                uiThread { onError(e) }
            }
        }
    }

    private fun readPhoneContacts(context: Context): List<Contact> {
        val contacts = ArrayList<Contact>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            ),
            null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val email = cursor.getString(0)
                if (!email.isNullOrBlank()) {
                    contacts.add(Contact(null).apply {
                        source = CONTACT_SOURCE_PHONE
                        this.email = email
                        name = cursor.getString(1)
                    })
                }
            }
        }
        return contacts
    }
}
