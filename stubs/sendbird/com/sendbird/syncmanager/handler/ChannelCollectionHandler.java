// Stand-in for the SendBird SyncManager's ChannelCollectionHandler (com.sendbird.syncmanager.handler).
package com.sendbird.syncmanager.handler;

import com.sendbird.android.GroupChannel;
import com.sendbird.syncmanager.ChannelCollection;
import com.sendbird.syncmanager.ChannelEventAction;

import java.util.List;

public interface ChannelCollectionHandler {
    void onChannelEvent(ChannelCollection collection, List<GroupChannel> channelList, ChannelEventAction action);
}
