package com.dradavia.zoopix.android.network.api.response

/**
 * We get a SendBird token.
 */
class ChatTokenResponse { var sendbirdToken: String = ""}
