/*
 * Holds mutable name and email strings, both optional in the constructor.
 */
package com.dradavia.zoopix.android.network.api.response

class ProfileToConfirm (
    var name: String = "",
    var email: String = "")
