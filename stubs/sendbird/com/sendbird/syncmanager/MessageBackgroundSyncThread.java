// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): fetches a channel's history beyond one
// edge of a cached chunk (newer messages when isNext, else older ones), page by page, into the message cache,
// widening the chunk, until the service has no more. The listener hears of each page.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class MessageBackgroundSyncThread extends BackgroundSyncThread {
    private static final String TAG = MessageBackgroundSyncThread.class.getSimpleName();
    private static final int PAGE_SIZE = 30;

    private final BaseChannel mChannel;
    private final MessageChunk mChunk;
    private final boolean mIsNext;
    private final boolean mIsApiCallRequired;
    private volatile MessageSynchronizer.MessageBackgroundSyncEventListener mListener;

    MessageBackgroundSyncThread(BaseChannel channel, MessageChunk baseChunk, boolean isNext, boolean isApiCallRequired) {
        mChannel = channel;
        mChunk = baseChunk;
        mIsNext = isNext;
        mIsApiCallRequired = isApiCallRequired;
    }

    void setEventListener(MessageSynchronizer.MessageBackgroundSyncEventListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        setSyncState(SyncState.RUNNING);

        // Without a chunk the channel had no history; a synced edge cannot grow older.
        if (mChunk == null || !mIsApiCallRequired || (!mIsNext && mChunk.isStartSynced())) {
            setSyncState(SyncState.FINISHED);
            return;
        }

        while (!isStopped()) {
            final long edge = mIsNext ? mChunk.getEndAt() : mChunk.getStartAt();
            final List<BaseMessage> page = new ArrayList<>();
            final SendBirdException[] error = new SendBirdException[1];
            final CountDownLatch latch = new CountDownLatch(1);
            MessageFilter filter = mChunk.getFilter();

            mChannel.getPreviousAndNextMessagesByTimestamp(edge, mIsNext ? 0 : PAGE_SIZE + 1, mIsNext ? PAGE_SIZE : 0, false,
                    filter.getMessageTypeFilter(), filter.getCustomType(), filter.getSenderUserIds(), true,
                    new BaseChannel.GetMessagesHandler() {
                        @Override
                        public void onResult(List<BaseMessage> messages, SendBirdException e) {
                            error[0] = e;
                            if (messages != null) {
                                for (BaseMessage message : messages) {
                                    // The edge message itself is already cached.
                                    if (mIsNext ? message.getCreatedAt() > edge : message.getCreatedAt() < edge) {
                                        page.add(message);
                                    }
                                }
                            }
                            latch.countDown();
                        }
                    });

            try {
                latch.await();
            } catch (InterruptedException ie) {
                return;
            }
            if (isStopped()) {
                return;
            }

            if (error[0] != null) {
                Logger.e(TAG, "sync failed: " + error[0].getMessage());
                setSyncState(SyncState.PAUSED);
                notifySynced(error[0]);
                return;
            }

            Logger.d(TAG, "synced " + page.size() + (mIsNext ? " newer" : " older") + " messages of " + mChannel.getUrl());
            MessageManager manager = MessageManager.getInstance();
            if (!page.isEmpty()) {
                manager.getMessageContainer().upsertSucceededMessages(page, true, null);
                if (mIsNext) {
                    mChunk.setEndAt(page.get(page.size() - 1).getCreatedAt());
                } else {
                    mChunk.setStartAt(page.get(0).getCreatedAt());
                }
            }
            boolean reachedEnd = page.size() < PAGE_SIZE;
            if (reachedEnd) {
                if (mIsNext) {
                    mChunk.setEndSynced(true);
                } else {
                    mChunk.setStartSynced(true);
                }
            }
            manager.getMessageChunkContainer().mergeIntersectedChunks(mChunk, null);

            if (reachedEnd) {
                setSyncState(SyncState.FINISHED);
            }
            notifySynced(null);
            if (reachedEnd) {
                return;
            }
        }
    }

    private void notifySynced(SendBirdException e) {
        MessageSynchronizer.MessageBackgroundSyncEventListener listener = mListener;
        if (listener != null) {
            listener.onSynced(e);
        }
    }
}
