/*
 * Builds a Contact from a JSON object through Gson, copying "id" into facebookId and "name" into
 * name, and sets the source to "facebook", the same text as CONTACT_SOURCE_FACEBOOK.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

class ContactFacebookDeserializer : JsonDeserializer<Contact> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Contact {
        val jsonObject = json?.asJsonObject
        // A null input skips the branch and returns this Contact with every field null; email is
        // never filled here.
        val contact = Contact(null)
        if (jsonObject != null) {
            contact.facebookId = jsonObject.get("id").asString
            contact.name = jsonObject.get("name").asString
            contact.source = "facebook"
        }
        return contact
    }
}
