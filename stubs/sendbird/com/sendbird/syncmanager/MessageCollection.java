// Stand-in for the SendBird SyncManager's MessageCollection (com.sendbird.syncmanager): the messages of one
// group channel for one filter, loaded page by page around a viewpoint (Long.MAX_VALUE: the newest). It syncs
// through the project's MessageSynchronizer into the MessageManager's cache, hears of changes from the
// MessageManager, and tells its handler on the main thread.
package com.sendbird.syncmanager;

import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageCollection {
    public enum Direction { PREVIOUS, NEXT }


    private GroupChannel mChannel;
    private final MessageFilter mFilter;
    private final long mViewpointTimestamp;
    private final MessageSynchronizer mSynchronizer;
    private volatile MessageCollectionHandler mHandler;
    private volatile int mLimit = 30;
    private volatile boolean mRemoved;

    /** Loaded messages, oldest first, and failed messages still shown. */
    private final List<BaseMessage> mLoaded = new ArrayList<>();
    private final List<BaseMessage> mFailed = new ArrayList<>();
    private boolean mInitialSynced;
    private boolean mFetchedOnce;
    private final List<Runnable> mAfterInitialSync = new ArrayList<>();
    private final MessageSynchronizer.MessageBackgroundSyncEventListener mInitialSyncListener;

    public MessageCollection(GroupChannel channel, MessageFilter filter, long viewpointTimestamp) {
        mChannel = channel;
        mFilter = filter == null ? new MessageFilter(null, null, null) : filter;
        mViewpointTimestamp = viewpointTimestamp;
        MessageManager.getInstance().addMessageCollection(this);

        mSynchronizer = new MessageSynchronizer(channel, mFilter, viewpointTimestamp);
        mInitialSyncListener = new MessageSynchronizer.MessageBackgroundSyncEventListener() {
            private final AtomicBoolean mDone = new AtomicBoolean();

            @Override
            public void onSynced(SendBirdException e) {
                if (mDone.getAndSet(true)) {
                    return;
                }
                List<Runnable> pending;
                synchronized (MessageCollection.this) {
                    mInitialSynced = true;
                    pending = new ArrayList<>(mAfterInitialSync);
                    mAfterInitialSync.clear();
                }
                // Run off the synchronizer's listener loop, which must not be subscribed to meanwhile.
                for (Runnable runnable : pending) {
                    main().post(runnable);
                }
            }
        };
        mSynchronizer.subscribe(false, mInitialSyncListener);
        mSynchronizer.subscribe(true, mInitialSyncListener);
        mSynchronizer.start();
    }

    public static void create(String channelUrl, final MessageFilter filter, final long viewpointTimestamp, final MessageCollectionCreateHandler handler) {
        GroupChannel.getChannel(channelUrl, new GroupChannel.GroupChannelGetHandler() {
            @Override
            public void onResult(GroupChannel channel, SendBirdException e) {
                if (e != null) {
                    handler.onResult(null, e);
                    return;
                }
                handler.onResult(new MessageCollection(channel, filter, viewpointTimestamp), null);
            }
        });
    }

    public GroupChannel getChannel() {
        return mChannel;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setCollectionHandler(MessageCollectionHandler handler) {
        mHandler = handler;
    }

    /** Loads the next page older (PREVIOUS) or newer (NEXT) than what is loaded, from the synced cache. */
    public void fetch(final Direction direction, final CompletionHandler handler) {
        if (mRemoved) {
            complete(handler, SyncManagerError.getException(SyncManagerError.COLLECTION_REMOVED));
            return;
        }
        final boolean isNext = direction == Direction.NEXT;
        synchronized (this) {
            if (!mInitialSynced) {
                mAfterInitialSync.add(() -> fetchFromCache(isNext, handler));
                return;
            }
        }
        fetchFromCache(isNext, handler);
    }

    private void fetchFromCache(final boolean isNext, final CompletionHandler handler) {
        if (mRemoved) {
            complete(handler, SyncManagerError.getException(SyncManagerError.COLLECTION_REMOVED));
            return;
        }
        MessageContainer container = MessageManager.getInstance().getMessageContainer();
        List<BaseMessage> page;
        synchronized (this) {
            if (isNext) {
                long after = mLoaded.isEmpty() ? mViewpointTimestamp : mLoaded.get(mLoaded.size() - 1).getCreatedAt();
                List<BaseMessage> newer = container.getMessages(getChannelUrl(), mFilter, after, Long.MAX_VALUE);
                page = new ArrayList<>(newer.subList(0, Math.min(mLimit, newer.size())));
            } else {
                long before = !mLoaded.isEmpty() ? mLoaded.get(0).getCreatedAt()
                        : (mViewpointTimestamp == Long.MAX_VALUE ? Long.MAX_VALUE : mViewpointTimestamp + 1);
                List<BaseMessage> older = container.getMessages(getChannelUrl(), mFilter, Long.MIN_VALUE, before);
                page = new ArrayList<>(older.subList(Math.max(0, older.size() - mLimit), older.size()));
            }
        }

        // A short page while the sync thread of that side still runs: wait for its next page.
        if (page.size() < mLimit && mSynchronizer.getSyncState(isNext) == BackgroundSyncThread.SyncState.RUNNING) {
            final AtomicBoolean done = new AtomicBoolean();
            MessageSynchronizer.MessageBackgroundSyncEventListener retry = e -> {
                if (!done.getAndSet(true)) {
                    main().post(() -> fetchFromCache(isNext, handler));
                }
            };
            mSynchronizer.subscribe(isNext, retry);
            if (mSynchronizer.getSyncState(isNext) != BackgroundSyncThread.SyncState.RUNNING) {
                retry.onSynced(null);
            }
            return;
        }

        synchronized (this) {
            mFetchedOnce = true;
            for (Iterator<BaseMessage> it = page.iterator(); it.hasNext(); ) {
                if (indexOf(mLoaded, it.next()) >= 0) {
                    it.remove();
                }
            }
            mLoaded.addAll(page);
            sort(mLoaded);
        }
        dispatch(page, MessageEventAction.INSERT);
        complete(handler, null);
    }

    /** Adds a sent message (to the cache and every collection of its channel); an unsent one is shown as failed. */
    public void appendMessage(BaseMessage message) {
        if (message == null) {
            return;
        }
        if (message.getMessageId() > 0) {
            MessageManager.getInstance().appendSucceededMessages(getChannelUrl(), Collections.singletonList(message));
        } else {
            MessageManager.getInstance().broadcastFailedMessagesInserted(getChannelUrl(), Collections.singletonList(message));
        }
    }

    /** Removes a sent message from the cache and every collection of its channel; an unsent one by request id. */
    public void deleteMessage(BaseMessage message) {
        if (message == null) {
            return;
        }
        if (message.getMessageId() > 0) {
            MessageManager.getInstance().deleteSucceededMessages(getChannelUrl(), Collections.singletonList(message.getMessageId()));
        } else {
            MessageManager.getInstance().broadcastFailedMessagesDeleted(getChannelUrl(),
                    Collections.singletonList(message.getRequestId()), FailedMessageEventActionReason.REMOVE_MANUAL_ACTION);
        }
    }

    public void remove() {
        mRemoved = true;
        mSynchronizer.stop();
        MessageManager.getInstance().removeMessageCollection(this);
        synchronized (this) {
            mLoaded.clear();
            mFailed.clear();
            mAfterInitialSync.clear();
        }
    }

    /*
     * Called by the MessageManager
     */
    String getChannelUrl() {
        return mChannel.getUrl();
    }

    void onSucceededMessagesInserted(List<BaseMessage> messageList) {
        List<BaseMessage> inserted = new ArrayList<>();
        List<BaseMessage> updated = new ArrayList<>();
        List<BaseMessage> sentFailed = new ArrayList<>();
        synchronized (this) {
            for (BaseMessage message : messageList) {
                if (!mFilter.matches(message)) {
                    continue;
                }
                int index = indexOf(mLoaded, message);
                if (index >= 0) {
                    mLoaded.set(index, message);
                    updated.add(message);
                    continue;
                }
                // Until a page is loaded the message is left to fetch(), which reads it from the cache.
                boolean inWindow = mLoaded.isEmpty() ? mFetchedOnce : message.getCreatedAt() > mLoaded.get(0).getCreatedAt();
                if (!inWindow) {
                    continue;
                }
                int failed = indexOfRequest(mFailed, message.getRequestId());
                if (failed >= 0) {
                    sentFailed.add(mFailed.remove(failed));
                }
                mLoaded.add(message);
                inserted.add(message);
            }
            sort(mLoaded);
        }
        dispatch(sentFailed, MessageEventAction.REMOVE);
        dispatch(inserted, MessageEventAction.INSERT);
        dispatch(updated, MessageEventAction.UPDATE);
    }

    void onSucceededMessagesUpdated(List<BaseMessage> messageList) {
        List<BaseMessage> updated = new ArrayList<>();
        synchronized (this) {
            for (BaseMessage message : messageList) {
                int index = indexOf(mLoaded, message);
                if (index >= 0) {
                    mLoaded.set(index, message);
                    updated.add(message);
                }
            }
        }
        dispatch(updated, MessageEventAction.UPDATE);
    }

    void onSucceededMessagesDeleted(List<Long> messageIds) {
        List<BaseMessage> removed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<BaseMessage> it = mLoaded.iterator(); it.hasNext(); ) {
                BaseMessage message = it.next();
                if (messageIds.contains(message.getMessageId())) {
                    it.remove();
                    removed.add(message);
                }
            }
        }
        dispatch(removed, MessageEventAction.REMOVE);
    }

    void onFailedMessagesInserted(List<BaseMessage> messageList) {
        List<BaseMessage> inserted = new ArrayList<>();
        synchronized (this) {
            for (BaseMessage message : messageList) {
                if (indexOfRequest(mFailed, message.getRequestId()) < 0) {
                    mFailed.add(message);
                    inserted.add(message);
                }
            }
        }
        dispatch(inserted, MessageEventAction.INSERT);
    }

    void onFailedMessagesUpdated(List<BaseMessage> messageList, FailedMessageEventActionReason reason) {
        List<BaseMessage> updated = new ArrayList<>();
        synchronized (this) {
            for (BaseMessage message : messageList) {
                int index = indexOfRequest(mFailed, message.getRequestId());
                if (index >= 0) {
                    mFailed.set(index, message);
                    updated.add(message);
                }
            }
        }
        dispatch(updated, MessageEventAction.UPDATE);
    }

    void onFailedMessagesDeleted(List<String> requestIds, FailedMessageEventActionReason reason) {
        List<BaseMessage> removed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<BaseMessage> it = mFailed.iterator(); it.hasNext(); ) {
                BaseMessage message = it.next();
                if (requestIds.contains(message.getRequestId())) {
                    it.remove();
                    removed.add(message);
                }
            }
        }
        dispatch(removed, MessageEventAction.REMOVE);
    }

    void onChannelUpdated(GroupChannel channel) {
        mChannel = channel;
    }

    void onChannelRemoved() {
        List<BaseMessage> cleared;
        synchronized (this) {
            cleared = new ArrayList<>(mLoaded);
            cleared.addAll(mFailed);
            mLoaded.clear();
            mFailed.clear();
        }
        dispatch(cleared, MessageEventAction.CLEAR);
    }

    void removeMessagesBeforeOffset(long offset) {
        List<BaseMessage> removed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<BaseMessage> it = mLoaded.iterator(); it.hasNext(); ) {
                BaseMessage message = it.next();
                if (message.getCreatedAt() < offset) {
                    it.remove();
                    removed.add(message);
                }
            }
        }
        dispatch(removed, MessageEventAction.REMOVE);
    }

    void pauseSync() {
        mSynchronizer.stop();
    }

    /** Syncs again; once synced, newer messages cached meanwhile are loaded and the listener is told. */
    void resumeSync(final boolean isNext, final MessageSynchronizer.MessageBackgroundSyncEventListener listener) {
        // A first sync that failed (and was dropped by pauseSync) still lets waiting fetches run.
        mSynchronizer.subscribe(isNext, mInitialSyncListener);
        mSynchronizer.subscribe(isNext, e -> {
            if (e == null && !mRemoved) {
                synchronized (MessageCollection.this) {
                    if (mLoaded.isEmpty() && !mFetchedOnce) {
                        listener.onSynced(null);
                        return;
                    }
                }
                main().post(() -> fetchFromCache(true, null));
            }
            listener.onSynced(e);
        });
        mSynchronizer.start();
    }

    /*
     * Util
     */
    private static int indexOf(List<BaseMessage> list, BaseMessage message) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMessageId() == message.getMessageId()) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfRequest(List<BaseMessage> list, String requestId) {
        for (int i = 0; i < list.size(); i++) {
            if (requestId != null && requestId.equals(list.get(i).getRequestId())) {
                return i;
            }
        }
        return -1;
    }

    private static void sort(List<BaseMessage> list) {
        Collections.sort(list, (a, b) -> Long.compare(a.getCreatedAt(), b.getCreatedAt()));
    }

    private void dispatch(final List<BaseMessage> messages, final MessageEventAction action) {
        if (messages.isEmpty() && action != MessageEventAction.CLEAR) {
            return;
        }
        main().post(() -> {
            MessageCollectionHandler handler = mHandler;
            if (handler != null && !mRemoved) {
                handler.onMessageEvent(this, messages, action);
            }
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static void complete(final CompletionHandler handler, final SendBirdException e) {
        if (handler == null) {
            return;
        }
        main().post(() -> handler.onCompleted(e));
    }
}
