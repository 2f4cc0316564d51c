// Stand-in for the SendBird Android SDK's BaseChannel (com.sendbird.android): a channel of the in-memory chat
// service with its messages (kept oldest first), message sending and history queries.
package com.sendbird.android;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BaseChannel {
    public enum MessageTypeFilter { ALL, USER, FILE }

    public interface SendUserMessageHandler {
        void onSent(UserMessage userMessage, SendBirdException e);
    }

    public interface SendFileMessageWithProgressHandler {
        void onProgress(int bytesSent, int totalBytesSent, int totalBytesToSend);

        void onSent(FileMessage fileMessage, SendBirdException e);
    }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    public interface DeleteMessageHandler {
        void onResult(SendBirdException e);
    }

    final String mUrl;
    String mName;
    String mCoverUrl;
    String mData;
    String mCustomType;
    final long mCreatedAt;
    final List<BaseMessage> mMessages = new ArrayList<>();

    BaseChannel(String url, String name, String coverUrl, String data, String customType, long createdAt) {
        mUrl = url;
        mName = name;
        mCoverUrl = coverUrl;
        mData = data;
        mCustomType = customType;
        mCreatedAt = createdAt;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public String getData() {
        return mData;
    }

    public String getCustomType() {
        return mCustomType;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    /** Checks that the connected user may send here; null when allowed. Called with ChatServer.LOCK held. */
    abstract SendBirdException checkCanSend();

    /** The time before which the connected user sees no messages (a reset history). */
    abstract long historyStart(String userId);

    /** Called with ChatServer.LOCK held after the connected user sent a message. */
    abstract void onMessageSent(BaseMessage message);

    abstract void notifyChanged();

    /** Returns the pending message at once; the handler gets the sent one (same request id) or an error. */
    public UserMessage sendUserMessage(String message, final SendUserMessageHandler handler) {
        final User sender = SendBird.getCurrentUser();
        final UserMessage pending = new UserMessage(UUID.randomUUID().toString(), mUrl, sender, System.currentTimeMillis(), message, null, null);
        final SendBirdException error;
        final UserMessage sent;
        synchronized (ChatServer.LOCK) {
            error = message == null ? new SendBirdException("Invalid parameter.", SendBirdException.ERR_INVALID_PARAMETER) : checkCanSend();
            if (error == null) {
                sent = new UserMessage(pending.mRequestId, mUrl, sender, ChatServer.now(), message, null, null);
                store(sent);
            } else {
                sent = null;
            }
        }
        SendBird.post(() -> {
            if (handler != null) handler.onSent(error == null ? sent : pending, error);
        });
        if (error == null) {
            notifyChanged();
        }
        return pending;
    }

    /** The file is not uploaded anywhere: the message's url is the file's own uri. */
    public FileMessage sendFileMessage(File file, String name, String type, final int size, String data, final SendFileMessageWithProgressHandler handler) {
        final User sender = SendBird.getCurrentUser();
        final String url = file == null ? null : Uri.fromFile(file).toString();
        final FileMessage pending = new FileMessage(UUID.randomUUID().toString(), mUrl, sender, System.currentTimeMillis(), url, name, type, size, data, null);
        final SendBirdException error;
        final FileMessage sent;
        synchronized (ChatServer.LOCK) {
            error = (file == null || !file.exists()) ? new SendBirdException("Invalid parameter.", SendBirdException.ERR_INVALID_PARAMETER) : checkCanSend();
            if (error == null) {
                sent = new FileMessage(pending.mRequestId, mUrl, sender, ChatServer.now(), url, name, type, size, data, null);
                store(sent);
            } else {
                sent = null;
            }
        }
        SendBird.post(() -> {
            if (handler == null) {
                return;
            }
            if (error == null) {
                // Unlike the real SDK, which reports progress step by step while it uploads the
                // file, this stub makes a single progress call that gives the caller's size
                // argument as bytes sent, total sent and total to send, with no upload at all.
                handler.onProgress(size, size, size);
            }
            handler.onSent(error == null ? sent : pending, error);
        });
        if (error == null) {
            notifyChanged();
        }
        return pending;
    }

    private void store(BaseMessage message) {
        message.mMessageId = ChatServer.nextMessageId();
        message.mUpdatedAt = message.mCreatedAt;
        mMessages.add(message);
        onMessageSent(message);
    }

    /**
     * Up to prevLimit messages created at or before the timestamp and up to nextLimit created after it,
     * oldest first (newest first when reverse), of the given type, custom type and senders (null: any).
     */
    public void getPreviousAndNextMessagesByTimestamp(long timestamp, int prevLimit, int nextLimit, boolean reverse,
                                                      MessageTypeFilter messageType, String customType, List<String> senderUserIds,
                                                      boolean includeMetaArray, final GetMessagesHandler handler) {
        // includeMetaArray is ignored in this stub, so returned messages carry no meta arrays,
        // whereas the real SDK attaches them when it is true.
        final List<BaseMessage> result = new ArrayList<>();
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            if (error == null) {
                long start = historyStart(SendBird.currentUserId());
                List<BaseMessage> before = new ArrayList<>();
                List<BaseMessage> after = new ArrayList<>();
                for (BaseMessage message : mMessages) {
                    if (message.mCreatedAt <= start || !matches(message, messageType, customType, senderUserIds)) {
                        continue;
                    }
                    if (message.mCreatedAt <= timestamp) {
                        before.add(message.copy());
                    } else if (after.size() < nextLimit) {
                        after.add(message.copy());
                    }
                }
                result.addAll(before.subList(Math.max(0, before.size() - prevLimit), before.size()));
                result.addAll(after);
                if (reverse) {
                    java.util.Collections.reverse(result);
                }
            }
        }
        SendBird.post(() -> {
            if (handler != null) handler.onResult(error == null ? result : null, error);
        });
    }

    static boolean matches(BaseMessage message, MessageTypeFilter messageType, String customType, List<String> senderUserIds) {
        if (messageType == MessageTypeFilter.USER && !(message instanceof UserMessage)) {
            return false;
        }
        if (messageType == MessageTypeFilter.FILE && !(message instanceof FileMessage)) {
            return false;
        }
        if (customType != null && !customType.equals(message.mCustomType)) {
            return false;
        }
        return senderUserIds == null || senderUserIds.isEmpty()
                || (message.mSender != null && senderUserIds.contains(message.mSender.getUserId()));
    }

    /** Only the sender may delete a message. */
    public void deleteMessage(final BaseMessage message, final DeleteMessageHandler handler) {
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            BaseMessage stored = null;
            if (error == null) {
                for (BaseMessage m : mMessages) {
                    if (m.mMessageId == message.getMessageId()) {
                        stored = m;
                    }
                }
                if (stored == null) {
                    error = new SendBirdException("Message not found.", SendBirdException.ERR_NOT_FOUND);
                } else if (stored.mSender == null || !stored.mSender.getUserId().equals(SendBird.currentUserId())) {
                    error = new SendBirdException("Not authorized.", SendBirdException.ERR_NOT_AUTHORIZED);
                } else {
                    mMessages.remove(stored);
                }
            }
        }
        final SendBirdException result = error;
        SendBird.post(() -> {
            if (handler != null) handler.onResult(result);
        });
        if (result == null) {
            final long messageId = message.getMessageId();
            SendBird.notifyHandlers(h -> h.onMessageDeleted(this, messageId));
            notifyChanged();
        }
    }
}
