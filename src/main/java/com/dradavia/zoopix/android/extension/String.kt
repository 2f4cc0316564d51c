package com.dradavia.zoopix.android.extension

import com.vdurmont.emoji.EmojiParser

/**
 * Truncates the string after 50 characters to make it a valid pinpoint event name.
 */
fun String.toPinpointValidEventName() = when {
    length > 50 -> substring(0, 50)
    else -> this
}

/**
 * Replaces '-', ',' and spaces with underscores, removes the other invalid characters for firebase events
 * (number, character and underscore are allowed) and truncates the string after 40 characters.
 */
fun String.toFirebaseValidEventName(): String {
    // Separators are mapped before filtering so they become underscores instead of being dropped.
    // Example: "My-Event, 1" becomes "My_Event__1".
    var name = replace("-", "_").replace(",", "_").replace(" ", "_")
    name = name.replace("[^a-zA-Z0-9_]".toRegex(), "")
    return when {
        name.length > 40 -> name.substring(0, 40)
        else -> name
    }
}

/**
 * Replaces ',' and spaces with underscores, removes the other invalid characters for facebook events
 * (number, character, underscore, and dashes are allowed) and truncates the string after 40 characters.
 */
fun String.toFacebookValidEventName(): String {
    var name = replace(",", "_").replace(" ", "_")
    // Unlike the Firebase rule, dashes are kept here.
    name = name.replace("[^a-zA-Z0-9_-]".toRegex(), "")
    return when {
        name.length > 40 -> name.substring(0, 40)
        else -> name
    }
}

/**
 * A leftover U+FE0F variation selector, which renders nothing alone, is stripped as well.
 */
fun String.removeEmojis() = EmojiParser.replaceAllEmojis(this, "").replace("\uFE0F", "")
