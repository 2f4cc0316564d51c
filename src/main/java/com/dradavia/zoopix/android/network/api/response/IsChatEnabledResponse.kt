/*
 * Holds one mutable Boolean, chatEnabled, which the constructor requires.
 */
package com.dradavia.zoopix.android.network.api.response

class IsChatEnabledResponse (var chatEnabled: Boolean)
