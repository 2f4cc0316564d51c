// Stand-in for the SendBird SyncManager's CompletionHandler (com.sendbird.syncmanager.handler).
package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;

public interface CompletionHandler {
    void onCompleted(SendBirdException e);
}
