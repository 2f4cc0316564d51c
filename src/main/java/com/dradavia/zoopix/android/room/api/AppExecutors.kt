/*
 * Holds three executors so that disk work, network work and UI updates each have their own
 * threads. The injected no-argument constructor builds the defaults, and the primary constructor
 * accepts substitutes.
 */
package com.dradavia.zoopix.android.room.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
open class AppExecutors(
    private val diskIO: Executor,
    private val networkIO: Executor,
    private val mainThread: Executor
) {

    @Inject
    constructor() : this(
        Executors.newSingleThreadExecutor(),
        Executors.newFixedThreadPool(3),
        MainThreadExecutor()
    )

    fun diskIO(): Executor = diskIO

    fun networkIO(): Executor = networkIO

    fun mainThread(): Executor = mainThread

    // Runs submitted tasks on the Android main (UI) thread.
    private class MainThreadExecutor : Executor {
        private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            // post queues the task, so it runs after the current main-thread work, even when
            // called from the main thread.
            mainThreadHandler.post(command)
        }
    }

}
