package com.dradavia.zoopix.android.sendbird.model

/**
 * A pet as stored in a chat channel's data: [id] is its owner's id (the chat user id), with the pet's own
 * id and username.
 */
class SendBirdPet(var id: Int) {
    var petId: Int = 0
    var username: String = ""
}
