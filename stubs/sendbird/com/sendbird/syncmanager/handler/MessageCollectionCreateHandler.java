// Stand-in for the SendBird SyncManager's MessageCollectionCreateHandler (com.sendbird.syncmanager.handler).
package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.MessageCollection;

public interface MessageCollectionCreateHandler {
    void onResult(MessageCollection collection, SendBirdException e);
}
