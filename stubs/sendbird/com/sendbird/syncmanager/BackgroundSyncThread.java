// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): a thread that syncs the cache with
// the chat service in the background, and its state.
package com.sendbird.syncmanager;

abstract class BackgroundSyncThread extends Thread {
    enum SyncState { INIT, RUNNING, PAUSED, FINISHED }

    private volatile SyncState mSyncState = SyncState.INIT;
    private volatile boolean mStopped;

    SyncState getSyncState() {
        return mSyncState;
    }

    void setSyncState(SyncState state) {
        mSyncState = state;
    }

    boolean isStopped() {
        return mStopped;
    }

    void stopSync() {
        mStopped = true;
        if (mSyncState != SyncState.FINISHED) {
            mSyncState = SyncState.PAUSED;
        }
        interrupt();
    }
}
