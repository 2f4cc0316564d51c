/*
 * Wraps a single mutable integer vote to send in a request.
 */
package com.dradavia.zoopix.android.network.api.request

class VoteRequest(var vote: Int)
