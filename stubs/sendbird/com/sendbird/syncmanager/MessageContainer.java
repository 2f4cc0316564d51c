// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): the message cache, kept in memory
// (succeeded messages by id, each channel's oldest first). Its handlers are called before a method returns.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cached messages live only in these two maps, so they are gone once the process ends, unlike
 * SendBird's SyncManager, which keeps its message cache in a local database on the device across
 * app launches.
 */
class MessageContainer {
    interface UpsertMessageHandler {
        void onResult(List<BaseMessage> insertedMessageList, List<BaseMessage> updatedMessageList, SendBirdException e);
    }

    interface DeleteMessageHandler {
        void onResult(List<BaseMessage> deletedMessageList, SendBirdException e);
    }

    interface GetSingleMessageHandler {
        void onResult(BaseMessage message, SendBirdException e);
    }

    private static final Comparator<BaseMessage> BY_CREATED_AT = (a, b) -> Long.compare(a.getCreatedAt(), b.getCreatedAt());

    private final Map<Long, BaseMessage> mById = new HashMap<>();
    private final Map<String, List<BaseMessage>> mByChannel = new HashMap<>();

    void setup(CompletionHandler handler) {
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    /** Only sent messages (with an id) are kept. When isNew is false, messages not cached yet are skipped. */
    void upsertSucceededMessages(List<BaseMessage> messageList, boolean isNew, UpsertMessageHandler handler) {
        List<BaseMessage> inserted = new ArrayList<>();
        List<BaseMessage> updated = new ArrayList<>();
        synchronized (this) {
            for (BaseMessage message : messageList) {
                if (message == null || message.getMessageId() <= 0) {
                    continue;
                }
                BaseMessage old = mById.get(message.getMessageId());
                if (old == null && !isNew) {
                    continue;
                }
                List<BaseMessage> channelMessages = channel(message.getChannelUrl());
                if (old != null) {
                    channelMessages.remove(old);
                    updated.add(message);
                } else {
                    inserted.add(message);
                }
                mById.put(message.getMessageId(), message);
                int index = Collections.binarySearch(channelMessages, message, BY_CREATED_AT);
                channelMessages.add(index < 0 ? -index - 1 : index, message);
            }
        }
        if (handler != null) {
            handler.onResult(inserted, updated, null);
        }
    }

    void removeSucceededMessages(List<Long> messageIds, DeleteMessageHandler handler) {
        List<BaseMessage> deleted = new ArrayList<>();
        synchronized (this) {
            for (Long id : messageIds) {
                BaseMessage message = mById.remove(id);
                if (message != null) {
                    channel(message.getChannelUrl()).remove(message);
                    deleted.add(message);
                }
            }
        }
        if (handler != null) {
            handler.onResult(deleted, null);
        }
    }

    void removeMessagesBeforeOffset(String channelUrl, long offset, CompletionHandler handler) {
        synchronized (this) {
            Iterator<BaseMessage> iterator = channel(channelUrl).iterator();
            while (iterator.hasNext()) {
                BaseMessage message = iterator.next();
                if (message.getCreatedAt() < offset) {
                    iterator.remove();
                    mById.remove(message.getMessageId());
                }
            }
        }
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    void removeAllMessagesInChannel(String channelUrl, CompletionHandler handler) {
        synchronized (this) {
            List<BaseMessage> removed = mByChannel.remove(channelUrl);
            if (removed != null) {
                for (BaseMessage message : removed) {
                    mById.remove(message.getMessageId());
                }
            }
        }
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    synchronized void clear() {
        mById.clear();
        mByChannel.clear();
    }

    /** The channel's cached messages of the filter created after `after` and before `before`, oldest first. */
    synchronized List<BaseMessage> getMessages(String channelUrl, MessageFilter filter, long after, long before) {
        List<BaseMessage> result = new ArrayList<>();
        for (BaseMessage message : channel(channelUrl)) {
            if (message.getCreatedAt() > after && message.getCreatedAt() < before && (filter == null || filter.matches(message))) {
                result.add(message);
            }
        }
        return result;
    }

    private List<BaseMessage> channel(String channelUrl) {
        List<BaseMessage> list = mByChannel.get(channelUrl);
        if (list == null) {
            list = new ArrayList<>();
            mByChannel.put(channelUrl, list);
        }
        return list;
    }
}
