/*
 * Stand-in for the Zoopix backend: blocks between accounts and the reports of users and posts,
 * kept for the moderators.
 */
package com.dradavia.zoopix.apiserver

import java.util.Date

class Report(val reporterId: Int, val kind: String, val targetId: Int, val reason: String, val description: String?, val petId: Int) {
    val createdAt = Date()
}

class ModerationStore {
    /** Blocker's user id to the user ids it blocks, in the order blocked. */
    private val blocks = HashMap<Int, LinkedHashSet<Int>>()
    val reports = mutableListOf<Report>()

    @Synchronized
    fun block(userId: Int, blockedId: Int) {
        blocks.getOrPut(userId) { LinkedHashSet() } += blockedId
    }

    @Synchronized
    fun unblock(userId: Int, blockedId: Int) {
        blocks[userId]?.remove(blockedId)
    }

    @Synchronized
    fun isBlocking(userId: Int, otherId: Int): Boolean = blocks[userId]?.contains(otherId) == true

    @Synchronized
    fun blockedBy(userId: Int): List<Int> = blocks[userId].orEmpty().toList().asReversed()

    @Synchronized
    fun report(report: Report) {
        reports += report
    }
}
