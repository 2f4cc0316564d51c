/*
 * Holds one non-null comment string that can be reassigned after construction.
 */
package com.dradavia.zoopix.android.network.api.request

class CommentRequest(var comment: String)
