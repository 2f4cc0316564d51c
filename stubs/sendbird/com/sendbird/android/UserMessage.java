// Stand-in for the SendBird Android SDK's UserMessage (com.sendbird.android): a text message.
package com.sendbird.android;

/**
 * copy() rebuilds the message from its fields and carries over message id and update time.
 */
public class UserMessage extends BaseMessage {
    final String mMessage;

    UserMessage(String requestId, String channelUrl, User sender, long createdAt, String message, String data, String customType) {
        super(requestId, channelUrl, sender, createdAt, data, customType);
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    BaseMessage copy() {
        UserMessage m = new UserMessage(mRequestId, mChannelUrl, mSender, mCreatedAt, mMessage, mData, mCustomType);
        m.mMessageId = mMessageId;
        m.mUpdatedAt = mUpdatedAt;
        return m;
    }
}
