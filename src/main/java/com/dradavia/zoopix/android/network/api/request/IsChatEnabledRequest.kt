/*
 * Holds one mutable boolean, chatEnabled, which must be given at construction.
 */
package com.dradavia.zoopix.android.network.api.request

class IsChatEnabledRequest(var chatEnabled: Boolean)
