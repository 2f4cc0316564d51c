// Stand-in for the SendBird SyncManager's MessageCollectionHandler (com.sendbird.syncmanager.handler).
package com.sendbird.syncmanager.handler;

import com.sendbird.android.BaseMessage;
import com.sendbird.syncmanager.MessageCollection;
import com.sendbird.syncmanager.MessageEventAction;

import java.util.List;

public abstract class MessageCollectionHandler {
    public abstract void onMessageEvent(MessageCollection collection, List<BaseMessage> messageList, MessageEventAction action);
}
