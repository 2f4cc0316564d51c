package com.dradavia.zoopix.android.sendbird.model

/**
 * The pets of a chat channel, kept as JSON in the channel's data.
 */
class MemberList(val members: List<SendBirdPet?>?)
