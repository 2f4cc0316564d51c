/*
 * Syncs one channel's messages for one filter around a viewpoint timestamp by seeding the local
 * stores, then running one background thread for the next direction and one for the previous
 * direction. start() does its work off the caller's thread. It reuses a stored chunk at the
 * timestamp if there is one. Otherwise it fetches an initial batch from the server, upserts it
 * into the MessageContainer and merges a chunk for it into the MessageChunkContainer. Callers
 * subscribe one-shot listeners per direction, and each is called at most once, on that direction's
 * next sync report. stop() halts both threads and drops pending listeners, and a later start() can
 * then create new threads.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;

/*
 * - Sync with server.
 * - Runs background threads.
 */
class MessageSynchronizer {
    private static final String TAG = MessageSynchronizer.class.getSimpleName();

    /**
     * Messages requested on each side of the viewpoint in the initial fetch, and also the
     * threshold that decides whether the new chunk's edges count as synced.
     */
    private static final int MESSAGE_QUERY_INITIAL_RESULT_SIZE = 30;
    private BaseChannel mChannel;
    private MessageFilter mFilter;
    /**
     * Timestamp the sync centers on, used by both the stored-chunk lookup and the server fetch.
     */
    private long mViewpointTimestamp;
    /**
     * At most one thread per direction: startNext and startPrev create one only while the field is
     * null, and stop() nulls both.
     */
    private MessageBackgroundSyncThread mNextThread;
    private MessageBackgroundSyncThread mPrevThread;

    /**
     * Set when a stored chunk is found or a fetch succeeds, and never set back to false.
     */
    private boolean mIsSyncedOnce = false;

    /**
     * Counts retries of the initial fetch, reset to zero each time start() goes to the server.
     */
    private int mRetryCounter = 0;

    /**
     * Volatile because start()'s worker threads read it after stop() may have set it on another
     * thread.
     */
    private volatile boolean mIsStopped = false;

    interface MessageBackgroundSyncEventListener {
        void onSynced(SendBirdException e);
    }
    /**
     * Pending listeners per direction, each guarded by synchronizing on the list itself.
     */
    private final List<MessageBackgroundSyncEventListener> mPrevEventListeners = new ArrayList<>();
    private final List<MessageBackgroundSyncEventListener> mNextEventListeners = new ArrayList<>();

    /**
     * State reported for a direction that has no thread yet: INIT until a failed initial sync or
     * stop() sets PAUSED.
     */
    private BackgroundSyncThread.SyncState mSyncState = BackgroundSyncThread.SyncState.INIT;

    MessageSynchronizer(BaseChannel channel, MessageFilter filter, long messageOffsetTimestamp) {
        mChannel = channel;
        mFilter = filter;
        mViewpointTimestamp = messageOffsetTimestamp;
    }

    /**
     * A running thread's own state takes precedence over mSyncState.
     */
    BackgroundSyncThread.SyncState getSyncState(boolean isNext) {
        MessageBackgroundSyncThread syncThread = isNext ? mNextThread : mPrevThread;
        if (syncThread == null) {
            return mSyncState;
        }

        return syncThread.getSyncState();
    }

    /**
     * False while the direction's thread has not been created, even if the initial fetch has
     * already failed.
     */
    boolean isSyncFinished(boolean isNext) {
        boolean isSyncFished;

        if (isNext) {
            if (mNextThread == null) {
                return false;
            }

            isSyncFished = (mNextThread.getSyncState() == BackgroundSyncThread.SyncState.FINISHED);

        } else {
            if (mPrevThread == null) {
                return false;
            }

            isSyncFished = (mPrevThread.getSyncState() == BackgroundSyncThread.SyncState.FINISHED);
        }

        return isSyncFished;
    }

    /**
     * Clears the stop flag and moves the chunk lookup and the server call onto a new thread, so
     * the caller does not wait for them.
     */
    void start() {
        Logger.i(TAG, "start()");
        mIsStopped = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageChunkContainer chunkContainer = MessageManager.getInstance().getMessageChunkContainer();
                // A stored chunk for this channel and filter at the viewpoint skips the server
                // fetch, and both threads start from it.
                MessageChunk messageChunk = chunkContainer.getChunkByTimestamp(mChannel.getUrl(), mFilter, mViewpointTimestamp, false);

                if (messageChunk == null) {
                    mRetryCounter = 0;

                    // Asks for up to 30 messages on each side of the viewpoint, using the filter's
                    // message type, custom type and sender ids.
                    mChannel.getPreviousAndNextMessagesByTimestamp(mViewpointTimestamp,
                            MESSAGE_QUERY_INITIAL_RESULT_SIZE, MESSAGE_QUERY_INITIAL_RESULT_SIZE, false,
                            mFilter.getMessageTypeFilter(), mFilter.getCustomType(), mFilter.getSenderUserIds(),
                            true, new BaseChannel.GetMessagesHandler() {
                            @Override
                            public void onResult(final List<BaseMessage> messageList, final SendBirdException e) {
                                Logger.d(TAG, "getPreviousAndNextMessagesByTimestamp. list size = " + (messageList == null ? "null" : messageList.size()) + ", e = " + e);

                                final BaseChannel.GetMessagesHandler retryHander = this;
                                // The result is handled on a fresh thread, so retries and store
                                // writes run off the thread that delivered it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (e != null) {
                                            // With the counter starting at zero, errors lead to up
                                            // to three retries, four requests in all. The fourth
                                            // failure sets PAUSED and reports the error to both
                                            // directions without starting any thread. The stack
                                            // trace is printed in both branches.
                                            if (mRetryCounter < 3) {
                                                mRetryCounter++;

                                                mChannel.getPreviousAndNextMessagesByTimestamp(mViewpointTimestamp,
                                                        MESSAGE_QUERY_INITIAL_RESULT_SIZE, MESSAGE_QUERY_INITIAL_RESULT_SIZE, false,
                                                        mFilter.getMessageTypeFilter(), mFilter.getCustomType(), mFilter.getSenderUserIds(),
                                                        true, retryHander);

                                            } else {
                                                mSyncState = BackgroundSyncThread.SyncState.PAUSED;
                                                onSynced(true, e);
                                                onSynced(false, e);
                                            }

                                            e.printStackTrace();
                                            return;
                                        }

                                        mIsSyncedOnce = true;

                                        // An empty result still counts as a sync. Listeners hear
                                        // success and, unless stop() has run, both threads start
                                        // with no base chunk and no required API call.
                                        if (messageList == null || messageList.size() == 0) {
                                            onSynced(true, null);
                                            onSynced(false, null);

                                            if (mIsStopped) {
                                                return;
                                            }

                                            startPrev(null, false);
                                            startNext(null, false);
                                            return;
                                        }

                                        MessageManager.getInstance().getMessageContainer().upsertSucceededMessages(messageList, true, new MessageContainer.UpsertMessageHandler() {
                                            @Override
                                            public void onResult(List<BaseMessage> insertedMessageList, List<BaseMessage> updatedMessageList, SendBirdException e) {
                                                if (e != null) {
                                                    Logger.d(TAG, "upsertSucceededMessages. e = " + e);
                                                    mSyncState = BackgroundSyncThread.SyncState.PAUSED;
                                                    onSynced(true, e);
                                                    onSynced(false, e);
                                                    return;
                                                }
                                                Logger.d(TAG, "upsertSucceededMessages. insertedMessage list size = " + insertedMessageList.size() +" updatedMessage list size = " + updatedMessageList.size() + ", e = " + e);
                                                // The combined count from both sides is compared
                                                // with 30. Twelve messages mark both chunk edges
                                                // synced and start the threads without an API call,
                                                // while 45 leave both edges unsynced and require
                                                // one.
                                                boolean apiResultCountOverMinimum = (messageList.size() >= MESSAGE_QUERY_INITIAL_RESULT_SIZE) ? true : false;

                                                // Chunk bounds come from the createdAt of the first
                                                // and last messages, in the order the list was
                                                // returned.
                                                long startAt = messageList.get(0).getCreatedAt();
                                                long endAt = messageList.get(messageList.size() - 1).getCreatedAt();

                                                final MessageChunk newChunk = new MessageChunk(mChannel.getUrl(), startAt, endAt, mFilter);
                                                newChunk.setStartSynced(!apiResultCountOverMinimum);
                                                newChunk.setEndSynced(!apiResultCountOverMinimum);

                                                final boolean isApiCallRequired = apiResultCountOverMinimum;
                                                // Listeners are notified only after the merge, with
                                                // the merge's error. Unless stopped, the threads
                                                // start from newChunk whether or not the merge
                                                // failed.
                                                MessageManager.getInstance().getMessageChunkContainer().mergeIntersectedChunks(newChunk, new CompletionHandler() {
                                                    @Override
                                                    public void onCompleted(SendBirdException e) {
                                                        Logger.d(TAG, "mergeIntersectedChunks. e = " + e);

                                                        onSynced(true, e);
                                                        onSynced(false, e);

                                                        if (mIsStopped) {
                                                            return;
                                                        }

                                                        startPrev(newChunk, isApiCallRequired);
                                                        startNext(newChunk, isApiCallRequired);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).start();
                            }
                    });
                } else {
                    // A stored chunk counts as synced once, and both threads start from it with an
                    // API call required.
                    mIsSyncedOnce = true;

                    startPrev(messageChunk, true);
                    startNext(messageChunk, true);
                }
            }
        }).start();
    }

    /**
     * Pending listeners are dropped without being called. With both threads gone, getSyncState
     * reports PAUSED for each direction. A start() worker still in flight checks mIsStopped before
     * starting threads.
     */
    void stop() {
        mIsStopped = true;
        if (mNextThread != null) {
            mNextThread.stopSync();
            mNextThread = null;
        }

        if (mPrevThread != null) {
            mPrevThread.stopSync();
            mPrevThread = null;
        }

        synchronized (mNextEventListeners) {
            mNextEventListeners.clear();
        }
        synchronized (mPrevEventListeners) {
            mPrevEventListeners.clear();
        }

        mSyncState = BackgroundSyncThread.SyncState.PAUSED;
    }

    /**
     * Creates and starts the next-direction thread only if none exists, routing its reports into
     * onSynced(true, ...).
     */
    private void startNext(MessageChunk baseChunk, boolean isAfterApiCallRequired) {
        Logger.e(TAG, "startNext");

        if (mNextThread == null) {
            mNextThread = new MessageBackgroundSyncThread(mChannel, baseChunk, true, isAfterApiCallRequired);
            mNextThread.setEventListener(new MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    MessageSynchronizer.this.onSynced(true, e);
                }
            });

            mNextThread.start();

        }
    }

    /**
     * Mirror of startNext for the previous direction, reporting into onSynced(false, ...).
     */
    private void startPrev(MessageChunk baseChunk, boolean isAfterApiCallRequired) {
        Logger.e(TAG, "startPrev");

        if (mPrevThread == null) {
            mPrevThread = new MessageBackgroundSyncThread(mChannel, baseChunk, false, isAfterApiCallRequired);
            mPrevThread.setEventListener(new MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    MessageSynchronizer.this.onSynced(false, e);
                }
            });

            mPrevThread.start();
        }
    }

    /**
     * Adding a listener that is already pending has no effect.
     */
    void subscribe(boolean isNext, MessageBackgroundSyncEventListener listener) {
        Logger.e(TAG, "subscribe. isNext : " + isNext);

        if (isNext) {
            synchronized (mNextEventListeners) {
                if (!mNextEventListeners.contains(listener)) {
                    mNextEventListeners.add(listener);
                }
            }

        } else {
            synchronized (mPrevEventListeners) {
                if (!mPrevEventListeners.contains(listener)) {
                    mPrevEventListeners.add(listener);
                }
            }
        }
    }

    boolean isSyncedOnce() {
        return mIsSyncedOnce;
    }

    /**
     * Calls every pending listener for the direction while holding that list's lock, then empties
     * the list. Each subscription therefore fires at most once, and a caller that wants the next
     * report must subscribe again.
     */
    private void onSynced(boolean isNext, SendBirdException e) {
        Logger.e(TAG, "onSynced. isNext : " + isNext);

        if (isNext) {
            synchronized (mNextEventListeners) {
                if (!mNextEventListeners.isEmpty()) {
                    for (MessageBackgroundSyncEventListener listener: mNextEventListeners) {
                        listener.onSynced(e);
                    }

                    mNextEventListeners.clear();
                }
            }

        } else {
            synchronized (mPrevEventListeners) {
                if (!mPrevEventListeners.isEmpty()) {
                    for (MessageBackgroundSyncEventListener listener : mPrevEventListeners) {
                        listener.onSynced(e);
                    }

                    mPrevEventListeners.clear();
                }
            }
        }
    }
}
