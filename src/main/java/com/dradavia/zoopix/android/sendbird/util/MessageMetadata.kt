package com.dradavia.zoopix.android.sendbird.util

/**
 * The data of a chat message, read from a chat push message: who sent it.
 */
class MessageMetadata {
    var sender: Sender? = null

    class Sender {
        var id: String? = null
        var name: String? = null
    }
}
