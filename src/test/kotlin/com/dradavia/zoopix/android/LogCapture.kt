package com.dradavia.zoopix.android

import org.junit.rules.ExternalResource
import timber.log.Timber

/** The app's Timber messages while a test runs (the analytics calls log through it), from any thread. */
class LogCapture : ExternalResource() {
    private val logged = mutableListOf<String>()
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { synchronized(logged) { logged += message } }
    }

    /** What was logged so far. */
    val messages: List<String> get() = synchronized(logged) { logged.toList() }

    override fun before() = Timber.plant(tree)

    override fun after() = Timber.uproot(tree)
}
