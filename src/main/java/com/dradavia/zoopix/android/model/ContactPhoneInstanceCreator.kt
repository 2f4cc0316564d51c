/*
 * Gives Gson a starting Contact marked as coming from the phone; any field present in the JSON
 * then overwrites it, source included.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.InstanceCreator

import java.lang.reflect.Type

class ContactPhoneInstanceCreator : InstanceCreator<Contact> {
    override fun createInstance(type: Type?): Contact {
        val contact = Contact(null)
        contact.source = CONTACT_SOURCE_PHONE
        return contact
    }
}
