// Stand-in for the SendBird Android SDK's FileMessage (com.sendbird.android): a message carrying a file,
// whose url points at the file on this device (there is no file server).
package com.sendbird.android;

public class FileMessage extends BaseMessage {
    final String mUrl;
    final String mName;
    final String mType;
    final int mSize;

    FileMessage(String requestId, String channelUrl, User sender, long createdAt, String url, String name, String type, int size, String data, String customType) {
        super(requestId, channelUrl, sender, createdAt, data, customType);
        mUrl = url;
        mName = name;
        mType = type;
        mSize = size;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    BaseMessage copy() {
        FileMessage m = new FileMessage(mRequestId, mChannelUrl, mSender, mCreatedAt, mUrl, mName, mType, mSize, mData, mCustomType);
        m.mMessageId = mMessageId;
        m.mUpdatedAt = mUpdatedAt;
        return m;
    }
}
