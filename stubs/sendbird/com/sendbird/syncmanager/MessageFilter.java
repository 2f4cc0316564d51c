// Stand-in for the SendBird SyncManager's MessageFilter (com.sendbird.syncmanager): which messages a
// MessageCollection holds (message type, custom type and senders; null means any).
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.UserMessage;

import java.util.List;
import java.util.Objects;

public class MessageFilter {
    private final BaseChannel.MessageTypeFilter mMessageTypeFilter;
    private final String mCustomType;
    private final List<String> mSenderUserIds;

    public MessageFilter(BaseChannel.MessageTypeFilter messageTypeFilter, String customType, List<String> senderUserIds) {
        mMessageTypeFilter = messageTypeFilter == null ? BaseChannel.MessageTypeFilter.ALL : messageTypeFilter;
        mCustomType = customType;
        mSenderUserIds = senderUserIds;
    }

    BaseChannel.MessageTypeFilter getMessageTypeFilter() {
        return mMessageTypeFilter;
    }

    String getCustomType() {
        return mCustomType;
    }

    List<String> getSenderUserIds() {
        return mSenderUserIds;
    }

    boolean matches(BaseMessage message) {
        if (mMessageTypeFilter == BaseChannel.MessageTypeFilter.USER && !(message instanceof UserMessage)) {
            return false;
        }
        if (mMessageTypeFilter == BaseChannel.MessageTypeFilter.FILE && !(message instanceof FileMessage)) {
            return false;
        }
        if (mCustomType != null && !mCustomType.equals(message.getCustomType())) {
            return false;
        }
        return mSenderUserIds == null || mSenderUserIds.isEmpty()
                || (message.getSender() != null && mSenderUserIds.contains(message.getSender().getUserId()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageFilter)) {
            return false;
        }
        MessageFilter other = (MessageFilter) o;
        return mMessageTypeFilter == other.mMessageTypeFilter && Objects.equals(mCustomType, other.mCustomType)
                && Objects.equals(mSenderUserIds, other.mSenderUserIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMessageTypeFilter, mCustomType, mSenderUserIds);
    }
}
