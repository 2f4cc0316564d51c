// Stand-in for the SendBird SyncManager's SendBirdSyncManager (com.sendbird.syncmanager): sets up the
// project's MessageManager (and its in-memory caches) for a user, pauses and resumes syncing as the SDK
// disconnects and connects, passes channel changes on to the message collections (a history the connected
// user reset drops the cached messages before it), and clears the cache.
package com.sendbird.syncmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.User;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.Collections;

public class SendBirdSyncManager {
    private static final String HANDLER_ID = "SendBirdSyncManager";
    private static SendBirdSyncManager sInstance;

    private final String mUserId;

    private SendBirdSyncManager(String userId) {
        mUserId = userId;
    }

    /** For another user than the last one set up, the cache starts empty. */
    public static synchronized void setup(Context context, String userId, final CompletionHandler handler) {
        if (sInstance != null && sInstance.mUserId != null && !sInstance.mUserId.equals(userId)) {
            sInstance.clearCache(sInstance.mUserId);
        }
        sInstance = new SendBirdSyncManager(userId);
        MessageManager.init();

        SendBird.addConnectionHandler(HANDLER_ID, new SendBird.ConnectionHandler() {
            @Override
            public void onConnected(User user) {
                MessageManager.getInstance().resumeSync();
            }

            @Override
            public void onDisconnected() {
                MessageManager.getInstance().pauseSync();
            }
        });
        SendBird.addChannelHandler(HANDLER_ID, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
            }

            @Override
            public void onChannelChanged(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    long offset = ((GroupChannel) channel).getMessageOffsetTimestamp();
                    if (offset > 0) {
                        MessageManager.getInstance().deleteMessagesBeforeOffset(channel.getUrl(), offset, null);
                    }
                    MessageManager.getInstance().broadcastChannelUpdated(Collections.singletonList((GroupChannel) channel));
                }
            }

            @Override
            public void onUserLeft(GroupChannel channel, User user) {
                User me = SendBird.getCurrentUser();
                if (me != null && me.getUserId().equals(user.getUserId())) {
                    MessageManager.getInstance().broadcastChannelRemoved(Collections.singletonList(channel.getUrl()));
                }
            }
        });

        MessageManager.getInstance().setup(new CompletionHandler() {
            @Override
            public void onCompleted(final com.sendbird.android.SendBirdException e) {
                if (handler != null) {
                    new Handler(Looper.getMainLooper()).post(() -> handler.onCompleted(e));
                }
            }
        });
    }

    public static synchronized SendBirdSyncManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(SyncManagerError.getException(SyncManagerError.NOT_SET_UP));
        }
        return sInstance;
    }

    /** Drops the cached messages and chunks of the user, and removes the message collections. */
    public void clearCache(String userId) {
        MessageManager manager = MessageManager.getInstance();
        manager.clearCache();
        manager.getMessageContainer().clear();
    }
}
