/*
 * Pairs a parent comment id with the comment text, and both are required.
 */
package com.dradavia.zoopix.android.network.api.request

class CommentReplyRequest(
        var parentCommentId: Int,
        var comment: String
)
