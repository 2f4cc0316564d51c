// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): the resend queues of failed messages.
// This stand-in queues nothing (the app keeps failed messages in its chat adapter and resends them itself);
// it keeps whether the queues are paused and when the retention checker last started.
package com.sendbird.syncmanager;

final class FailedMessageDispatcher {
    private static final String TAG = FailedMessageDispatcher.class.getSimpleName();
    private static final FailedMessageDispatcher sInstance = new FailedMessageDispatcher();

    private volatile boolean mPaused;
    private volatile long mRetentionCheckerStartedAt;

    private FailedMessageDispatcher() {
    }

    static FailedMessageDispatcher getInstance() {
        return sInstance;
    }

    void pause() {
        Logger.d(TAG, "pause");
        mPaused = true;
    }

    void resumeAllQueues() {
        Logger.d(TAG, "resumeAllQueues");
        mPaused = false;
    }

    void startFailedMessageRetentionChecker() {
        mRetentionCheckerStartedAt = System.currentTimeMillis();
    }

    boolean isPaused() {
        return mPaused;
    }
}
