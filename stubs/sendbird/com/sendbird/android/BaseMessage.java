// Stand-in for the SendBird Android SDK's BaseMessage (com.sendbird.android): a message of a channel.
package com.sendbird.android;

public abstract class BaseMessage {
    long mMessageId;
    final String mRequestId;
    final String mChannelUrl;
    final User mSender;
    long mCreatedAt;
    long mUpdatedAt;
    String mData;
    String mCustomType;

    BaseMessage(String requestId, String channelUrl, User sender, long createdAt, String data, String customType) {
        mRequestId = requestId;
        mChannelUrl = channelUrl;
        mSender = sender;
        mCreatedAt = createdAt;
        mData = data;
        mCustomType = customType;
    }

    /** 0 while the message is pending or failed. */
    public long getMessageId() {
        return mMessageId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getChannelUrl() {
        return mChannelUrl;
    }

    public User getSender() {
        return mSender;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getData() {
        return mData;
    }

    public String getCustomType() {
        return mCustomType;
    }

    abstract BaseMessage copy();
}
