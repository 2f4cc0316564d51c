// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): a span of a channel's history
// (from startAt to endAt, for one filter) that the cache holds in full. An edge is "synced" when no
// older (start) or newer (end) message existed on the service when it was fetched.
package com.sendbird.syncmanager;

class MessageChunk {
    private final String mChannelUrl;
    private final MessageFilter mFilter;
    private long mStartAt;
    private long mEndAt;
    private boolean mStartSynced;
    private boolean mEndSynced;

    MessageChunk(String channelUrl, long startAt, long endAt, MessageFilter filter) {
        mChannelUrl = channelUrl;
        mStartAt = startAt;
        mEndAt = endAt;
        mFilter = filter;
    }

    String getChannelUrl() {
        return mChannelUrl;
    }

    MessageFilter getFilter() {
        return mFilter;
    }

    long getStartAt() {
        return mStartAt;
    }

    void setStartAt(long startAt) {
        mStartAt = startAt;
    }

    long getEndAt() {
        return mEndAt;
    }

    void setEndAt(long endAt) {
        mEndAt = endAt;
    }

    boolean isStartSynced() {
        return mStartSynced;
    }

    void setStartSynced(boolean synced) {
        mStartSynced = synced;
    }

    boolean isEndSynced() {
        return mEndSynced;
    }

    void setEndSynced(boolean synced) {
        mEndSynced = synced;
    }
}
