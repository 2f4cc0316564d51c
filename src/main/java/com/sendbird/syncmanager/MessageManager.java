/*
 * Keeps one process-wide instance that owns the message store and the chunk store, and passes
 * changes on to the registered message collections. init() builds it and registers a SendBird
 * channel handler under a random UUID. deinit() unregisters that handler, and getInstance() throws
 * until init() has run. Most change paths follow the same order: write to the MessageContainer,
 * adjust affected chunks in the MessageChunkContainer where ranges change, then call each
 * collection whose channel URL matches. Broadcasts loop over a copy of the collection list, so
 * collections may register or unregister while one is running. Sync resume and pause are forwarded
 * to every collection and to the FailedMessageDispatcher.
 */
package com.sendbird.syncmanager;

import android.util.Log;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/*
 * - Holds the MessageContainer.
 * - Collections can subscribe to the broadcasts of MessageManager.
 */
class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();

    /**
     * Singleton slot: null before init() and after deinit(), and getInstance() throws in both
     * states.
     */
    private static MessageManager sInstance;

    /**
     * Collections that receive broadcasts, in registration order. add does not check for
     * duplicates, and broadcasts read the list only through the copy that getMessageCollections()
     * returns.
     */
    private List<MessageCollection> mMessageCollections = new ArrayList<>();

    private MessageContainer mMessageContainer;
    private MessageChunkContainer mMessageChunkContainer;


    /**
     * Routes live SendBird events into the same upsert and delete paths used elsewhere, so
     * server-pushed changes reach the store and then the matching collections. A null channel
     * becomes the string "null" in received and updated events, so no collection with a real URL
     * matches it. A deleted event with a null channel is dropped before any store call.
     */
    private SendBird.ChannelHandler mChannelHandler = new SendBird.ChannelHandler() {
        @Override
        public void onMessageReceived(BaseChannel channel, BaseMessage message) {
            Logger.d(TAG, "onMessageReceived, channelUrl = " + getChannelUrl(channel) + ", messageId = " + getMessageId(message));

            appendSucceededMessages(getChannelUrl(channel), Collections.singletonList(message));
        }

        @Override
        public void onMessageDeleted(BaseChannel channel, long msgId) {
            Logger.d(TAG, "onMessageDeleted, channelUrl = " + getChannelUrl(channel) + ", messageId = " + msgId);
            if (channel != null) {
                deleteSucceededMessages(channel.getUrl(), Collections.singletonList(msgId));
            }
        }

        @Override
        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
            Logger.d(TAG, "onMessageUpdated, channelUrl = " + getChannelUrl(channel) + ", messageId = " + getMessageId(message));

            updateSucceededMessages(getChannelUrl(channel), true, Collections.singletonList(message));
        }

        private String getChannelUrl(BaseChannel channel) {
            return channel == null ? "null" : channel.getUrl();
        }

        private String getMessageId(BaseMessage msg) {
            return msg == null ? "null" : String.valueOf(msg.getMessageId());
        }
    };

    /**
     * Random key for the handler registration, so deinit() removes exactly the handler this
     * instance added.
     */
    private String mIdentifier;

    private MessageManager() {
        mIdentifier = UUID.randomUUID().toString();

        mMessageContainer = new MessageContainer();
        mMessageChunkContainer = new MessageChunkContainer();

        SendBird.addChannelHandler(mIdentifier, mChannelHandler);
    }

    /**
     * Throws a RuntimeException built from a SyncManager error code when init() has not run or
     * deinit() has cleared the instance.
     */
    public static MessageManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(SyncManagerError.getException(810100));
        }
        return sInstance;
    }

    /**
     * Repeated calls keep the first instance, so this class registers only one channel handler at
     * a time.
     */
    static void init() {
        if (sInstance == null) {
            sInstance = new MessageManager();
        }
    }

    /**
     * Unregisters the handler before dropping the instance. The stores are not cleared here, and a
     * later init() constructs new ones.
     */
    static void deinit() {
        if (sInstance != null) {
            SendBird.removeChannelHandler(sInstance.mIdentifier);
        }
        sInstance = null;
    }

    /**
     * Sets up the message store first and starts the chunk store only from its callback. The
     * handler receives the chunk store's result, and the message store's error argument is not
     * forwarded.
     */
    void setup(final CompletionHandler handler) {
        mMessageContainer.setup(new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                mMessageChunkContainer.setup(new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        if (handler != null) {
                            handler.onCompleted(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Goes through getInstance(), so it throws after deinit().
     */
    void addMessageCollection(MessageCollection collection) {
        getInstance().mMessageCollections.add(collection);
    }

    /**
     * ArrayList.remove drops only the first matching entry if the collection was added twice.
     */
    void removeMessageCollection(MessageCollection collection) {
        getInstance().mMessageCollections.remove(collection);
    }


    /*
     * Broadcast
     */
    void broadcastFailedMessagesInserted(String channelUrl, final List<BaseMessage> messageList) {
        // An empty list produces no callbacks. Otherwise each collection whose channel URL equals
        // channelUrl receives the same list.
        if (messageList.size() == 0) {
            return;
        }

        for (MessageCollection collection : getInstance().getMessageCollections()) {
            if (!collection.getChannelUrl().equals(channelUrl)) {
                continue;
            }
            collection.onFailedMessagesInserted(messageList);
        }
    }

    /**
     * Same filtering as broadcastFailedMessagesInserted, with the reason passed through unchanged.
     */
    void broadcastFailedMessagesUpdated(String channelUrl, final List<BaseMessage> messageList, FailedMessageEventActionReason reason) {
        if (messageList.size() == 0) {
            return;
        }

        for (MessageCollection collection : getInstance().getMessageCollections()) {
            if (!collection.getChannelUrl().equals(channelUrl)) {
                continue;
            }

            collection.onFailedMessagesUpdated(messageList, reason);
        }
    }

    /**
     * Unlike the two methods above, this one also accepts a null list. It compares from
     * channelUrl's side, so a collection with a null URL is skipped rather than dereferenced.
     */
    void broadcastFailedMessagesDeleted(String channelUrl, final List<String> requestIds, FailedMessageEventActionReason reason) {
        if (requestIds == null || requestIds.size() == 0) {
            return;
        }

        for (MessageCollection collection : getInstance().getMessageCollections()) {
            if (!channelUrl.equals(collection.getChannelUrl())) {
                continue;
            }

            collection.onFailedMessagesDeleted(requestIds, reason);
        }
    }

    /**
     * Upserts with isNew true and, only on success, passes the caller's whole list to matching
     * collections as inserted, whatever split the container reports between inserted and updated.
     * On error no collection is called.
     */
    void appendSucceededMessages(final String channelUrl, final List<BaseMessage> messageList) {
        MessageContainer messageContainer = getInstance().getMessageContainer();

        messageContainer.upsertSucceededMessages(messageList, true, new MessageContainer.UpsertMessageHandler() {
            @Override
            public void onResult(List<BaseMessage> insertedMessageList, List<BaseMessage> updatedMessageList, SendBirdException e) {
                if (e != null) {
                    return;
                }

                for (MessageCollection collection : getInstance().getMessageCollections()) {
                    if (!collection.getChannelUrl().equals(channelUrl)) {
                        continue;
                    }

                    collection.onSucceededMessagesInserted(messageList);
                }
            }
        });
    }

    /**
     * Same flow as appendSucceededMessages, except that isNew comes from the caller and
     * collections get onSucceededMessagesUpdated with the full input list.
     */
    void updateSucceededMessages(final String channelUrl, boolean isNew, final List<BaseMessage> messageList) {
        MessageContainer messageContainer = getInstance().getMessageContainer();

        messageContainer.upsertSucceededMessages(messageList, isNew, new MessageContainer.UpsertMessageHandler() {
            @Override
            public void onResult(List<BaseMessage> insertedMessageList, List<BaseMessage> updatedMessageList, SendBirdException e) {
                if (e != null) {
                    return;
                }

                for (MessageCollection collection : getInstance().getMessageCollections()) {
                    if (!collection.getChannelUrl().equals(channelUrl)) {
                        continue;
                    }

                    collection.onSucceededMessagesUpdated(messageList);
                }
            }
        });
    }

    /**
     * After the store removes the messages, each chunk reported as having a deleted message at its
     * edge is adjusted before any collection is told. Collections are not notified at all if the
     * store reports an error or a null result.
     */
    void deleteSucceededMessages(final String channelUrl, final List<Long> messageIds) {
        MessageContainer messageContainer = getInstance().getMessageContainer();

        messageContainer.removeSucceededMessages(messageIds, new MessageContainer.DeleteMessageHandler() {
            @Override
            public void onResult(final List<BaseMessage> deletedMessageList, SendBirdException e) {
                if (e != null || deletedMessageList == null) {
                    return;
                }

                for (BaseMessage message : deletedMessageList) {
                    List<MessageChunk> chunkList = mMessageChunkContainer.getChunksContainingMessageAsEdge(message);
                    if (chunkList == null || chunkList.size() == 0) {
                        continue;
                    }

                    // One count per chunk. countDown comes from handler after the chunk upsert or
                    // delete, or directly when the previous-message lookup fails, so await()
                    // returns once every chunk for this message has settled.
                    final CountDownLatch lock = new CountDownLatch(chunkList.size());

                    final CompletionHandler handler = new CompletionHandler() {
                        @Override
                        public void onCompleted(SendBirdException e) {
                            lock.countDown();
                        }
                    };

                    for (final MessageChunk chunk : chunkList) {
                        mMessageChunkContainer.getPreviousMessageInChunk(chunk, new MessageContainer.GetSingleMessageHandler() {
                            @Override
                            public void onResult(BaseMessage message, SendBirdException e) {
                                if (e != null) {
                                    lock.countDown();
                                    return;
                                }

                                if (message != null) {
                                    // For a chunk ending at a deleted message created at 500 whose
                                    // previous message was created at 420, endAt becomes 420. A
                                    // chunk with no previous message is deleted instead.
                                    chunk.setEndAt(message.getCreatedAt());
                                    mMessageChunkContainer.upsertChunk(chunk, handler);

                                } else {
                                    mMessageChunkContainer.deleteChunks(Arrays.asList(chunk), handler);
                                }
                            }
                        });
                    }

                    try {
                        // Blocks the store's callback thread until all chunk writes for this
                        // message finish. On interrupt the error is logged and the loop moves on
                        // to the next deleted message.
                        lock.await();

                    } catch (InterruptedException ie) {
                        Logger.e(TAG, Log.getStackTraceString(ie));
                    }
                }

                // Collections receive the requested ids, not the list the store reported as
                // removed.
                for (MessageCollection collection : getInstance().getMessageCollections()) {
                    if (!channelUrl.equals(collection.getChannelUrl())) {
                        continue;
                    }

                    collection.onSucceededMessagesDeleted(messageIds);
                }
            }
        });
    }

    /**
     * Drops messages older than offset from the store, then trims or drops chunks, then tells
     * matching collections, and finally reports to the handler. A store error goes straight to the
     * handler and skips every later step.
     */
    void deleteMessagesBeforeOffset(final String channelUrl, final long offset, final CompletionHandler handler) {
        Logger.d(TAG, "deleteMessagesBeforeOffset: channelUrl : " + channelUrl + ", offset : " + offset);

        MessageContainer messageContainer = getInstance().getMessageContainer();

        messageContainer.removeMessagesBeforeOffset(channelUrl, offset, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onCompleted(e);
                    }
                    return;
                }

                List<MessageChunk> chunkList = mMessageChunkContainer.getChunksStartAtBeforeOffset(channelUrl, offset);

                final CountDownLatch lock = new CountDownLatch(chunkList.size());
                final CompletionHandler chunkHandler = new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        lock.countDown();
                    }
                };

                for (MessageChunk chunk : chunkList) {
                    // A chunk that still reaches past offset keeps its tail. With offset 1000, a
                    // chunk from 500 to 1500 becomes 1000 to 1500, while one from 200 to 800, or
                    // one ending exactly at 1000, is deleted.
                    if (chunk.getEndAt() > offset) {
                        chunk.setStartAt(offset);
                        mMessageChunkContainer.upsertChunk(chunk, chunkHandler);

                    } else {
                        mMessageChunkContainer.deleteChunks(Collections.singletonList(chunk), chunkHandler);
                    }
                }

                try {
                    // Errors from the chunk writes only count down and are not reported. An
                    // interrupt is logged, and the method still notifies collections and reports
                    // success.
                    lock.await();
                } catch (InterruptedException ie) {
                    Logger.e(TAG, Log.getStackTraceString(ie));
                }

                for (MessageCollection collection : getMessageCollections()) {
                    if (!collection.getChannelUrl().equals(channelUrl)) {
                        continue;
                    }
                    collection.removeMessagesBeforeOffset(offset);
                }

                if (handler != null) {
                    handler.onCompleted(null);
                }
            }
        });
    }

    void broadcastChannelUpdated(List<GroupChannel> channelList) {
        Logger.d(TAG, "broadcastChannelUpdated.");

        if (channelList == null || channelList.isEmpty()) {
            return;
        }

        // Every channel in the list is checked against every registered collection, so each
        // collection hears once for each listed channel that has its URL.
        for (GroupChannel channel : channelList) {
            for (MessageCollection collection : getMessageCollections()) {
                if (!collection.getChannelUrl().equals(channel.getUrl())) {
                    continue;
                }

                collection.onChannelUpdated(channel);
            }
        }
    }

    void broadcastChannelRemoved(List<String> deletedChannelUrls) {
        Logger.d(TAG, "broadcastChannelRemoved.");

        if (deletedChannelUrls == null || deletedChannelUrls.isEmpty()) {
            return;
        }

        // Each URL starts its own asynchronous removal. Matching collections get onChannelRemoved
        // when it completes, even if the removal reported an error.
        for (final String deletedChannelUrl : deletedChannelUrls)  {
            getInstance().getMessageContainer().removeAllMessagesInChannel(deletedChannelUrl, new CompletionHandler() {
                @Override
                public void onCompleted(SendBirdException e) {
                    for (MessageCollection collection : getMessageCollections()) {
                        if (!collection.getChannelUrl().equals(deletedChannelUrl)) {
                            continue;
                        }

                        collection.onChannelRemoved();
                    }
                }
            });
        }
    }


    /*
     * Synchronize Sync with server.
     */
    void resumeSync() {
        FailedMessageDispatcher.getInstance().startFailedMessageRetentionChecker();

        List<MessageCollection> collectionList = getMessageCollections();
        Logger.e(TAG, "resumeSync. count : " + collectionList.size());

        // One count per collection, counted down whatever error each reports. The failed-message
        // queues resume once the last collection has synced, or at once when there is none.
        if (collectionList.isEmpty()) {
            FailedMessageDispatcher.getInstance().resumeAllQueues();
        }
        final CountDownLatch counter = new CountDownLatch(collectionList.size());
        for (MessageCollection collection : collectionList) {
            collection.resumeSync(true, new MessageSynchronizer.MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    counter.countDown();
                    Logger.e(TAG, "resumeSync onSynced. count : " + counter.getCount());

                    // Once the latch reaches zero getCount stays at zero, so any later onSynced
                    // call from a collection also reaches resumeAllQueues.
                    if (counter.getCount() <= 0) {
                        FailedMessageDispatcher.getInstance().resumeAllQueues();
                    }
                }
            });
        }
    }

    void pauseSync() {
        // Failed-message dispatch is paused first, then each collection stops syncing.
        FailedMessageDispatcher.getInstance().pause();

        for (MessageCollection collection : getMessageCollections()) {
            collection.pauseSync();
        }
    }

    /*
     * Util
     */
    MessageContainer getMessageContainer() { return mMessageContainer; }
    MessageChunkContainer getMessageChunkContainer() { return mMessageChunkContainer; }

    /**
     * Returns a new list, so callbacks that add or remove collections during a broadcast do not
     * disturb the loop.
     */
    private List<MessageCollection> getMessageCollections() {
        return new ArrayList<>(mMessageCollections);
    }

    /**
     * Each collection leaves the list through the iterator before its remove() runs, which keeps
     * the iteration valid. Afterwards the chunk store is cleared, while the message store is left
     * as it is.
     */
    public void clearCache() {
        Iterator<MessageCollection> iterator = mMessageCollections.iterator();
        while (iterator.hasNext()) {
            MessageCollection collection = iterator.next();
            iterator.remove();

            collection.remove();
        }
        mMessageChunkContainer.clear();
    }
}
