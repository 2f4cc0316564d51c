/*
 * Turns a Contact into a JSON object with facebookId, name and a fixed "facebook" source, leaving
 * out email and the contact's own source.
 */
package com.dradavia.zoopix.android.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class ContactFacebookSerializer : JsonSerializer<Contact> {
    override fun serialize(src: Contact?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        val obj = JsonObject()
        // With a null src, addProperty stores these values as JSON null.
        obj.addProperty("facebookId", src?.facebookId)
        obj.addProperty("name", src?.name)
        obj.addProperty("source", "facebook")
        return obj
    }
}
