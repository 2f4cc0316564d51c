package com.dradavia.zoopix.android.sendbird.model

import com.google.gson.annotations.SerializedName

/**
 * The "sendbird" part of a chat push message: the channel it came from and the message's data (itself a
 * JSON string).
 */
class SendBirdResponse {
    var channel: Channel? = null
    var data: String? = null

    class Channel {
        @SerializedName("channel_url")
        var channelUrl: String? = null

        var name: String? = null
    }
}
