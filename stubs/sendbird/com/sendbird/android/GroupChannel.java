// Stand-in for the SendBird Android SDK's GroupChannel (com.sendbird.android): a channel of the in-memory chat
// service with members (invited or joined), invitations, read receipts, unread counts, typing status, push
// settings and metadata. One object stands for each channel; its getters answer for the connected user.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupChannel extends BaseChannel {
    public enum PushTriggerOption { ALL, DEFAULT, OFF }

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface GroupChannelGetHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface GroupChannelUpdateHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface GroupChannelJoinHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelLeaveHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelInviteHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelAcceptInvitationHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelDeclineInvitationHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelResetMyHistoryHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelSetMyPushTriggerOptionHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelChannelCountHandler {
        void onResult(int count, SendBirdException e);
    }

    /** Typing stops counting this long after the last startTyping(). */
    private static final long TYPING_TIMEOUT_MS = 10000;

    static final class MemberRecord {
        Member.MemberState state;
        String inviterId;
        long lastReadAt;
        long historyResetAt;
        PushTriggerOption pushTriggerOption = PushTriggerOption.DEFAULT;

        MemberRecord(Member.MemberState state, String inviterId) {
            this.state = state;
            this.inviterId = inviterId;
        }
    }

    final Map<String, MemberRecord> mMembers = new LinkedHashMap<>();
    final Map<String, Long> mTyping = new LinkedHashMap<>();
    final boolean mIsPublic;
    final boolean mIsDistinct;
    final String mAccessCode;

    private GroupChannel(String url, GroupChannelParams params, long createdAt) {
        super(url, params.mName, params.mCoverUrl, params.mData, params.mCustomType, createdAt);
        mIsPublic = params.mIsPublic;
        mIsDistinct = params.mIsDistinct;
        mAccessCode = params.mAccessCode;
    }

    /*
     * Channels
     */
    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    public static PublicGroupChannelListQuery createPublicGroupChannelListQuery() {
        return new PublicGroupChannelListQuery();
    }

    /**
     * The creator joins; the other users join too, or are invited by the creator when they turned off
     * auto-accepting invitations. A distinct channel with the same members is returned instead of a new one.
     */
    public static void createChannel(GroupChannelParams params, final GroupChannelCreateHandler handler) {
        GroupChannel channel = null;
        SendBirdException error;
        final List<User> invitees = new ArrayList<>();
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            if (error == null) {
                String me = SendBird.currentUserId();
                Set<String> userIds = new HashSet<>(params.mUserIds);
                userIds.add(me);
                if (params.mIsDistinct) {
                    for (GroupChannel existing : ChatServer.sChannels.values()) {
                        if (existing.mIsDistinct && existing.mMembers.keySet().equals(userIds)) {
                            channel = existing;
                        }
                    }
                }
                if (channel == null) {
                    channel = new GroupChannel(ChatServer.nextChannelUrl(), params, ChatServer.now());
                    channel.mMembers.put(me, new MemberRecord(Member.MemberState.JOINED, null));
                    for (String userId : params.mUserIds) {
                        if (userId.equals(me)) {
                            continue;
                        }
                        boolean autoAccept = ChatServer.user(userId).autoAcceptInvitations;
                        channel.mMembers.put(userId, new MemberRecord(autoAccept ? Member.MemberState.JOINED : Member.MemberState.INVITED, me));
                        if (!autoAccept) {
                            invitees.add(new User(userId));
                        }
                    }
                    ChatServer.sChannels.put(channel.mUrl, channel);
                }
            }
        }
        final GroupChannel result = channel;
        final SendBirdException resultError = error;
        SendBird.post(() -> {
            if (handler != null) handler.onResult(result, resultError);
        });
        if (result != null) {
            if (!invitees.isEmpty()) {
                final User inviter = SendBird.getCurrentUser();
                SendBird.notifyHandlers(h -> h.onUserReceivedInvitation(result, inviter, invitees));
            }
            result.notifyChanged();
        }
    }

    /** A channel is found when the connected user is a member of it or it is public. */
    public static void getChannel(final String channelUrl, final GroupChannelGetHandler handler) {
        GroupChannel channel = null;
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            if (error == null) {
                channel = ChatServer.sChannels.get(channelUrl);
                if (channel == null || (!channel.mIsPublic && !channel.mMembers.containsKey(SendBird.currentUserId()))) {
                    channel = null;
                    error = new SendBirdException("Channel not found.", SendBirdException.ERR_NOT_FOUND);
                }
            }
        }
        final GroupChannel result = channel;
        final SendBirdException resultError = error;
        SendBird.post(() -> {
            if (handler != null) handler.onResult(result, resultError);
        });
    }

    /*
     * As seen by the connected user
     */
    private MemberRecord me() {
        String me = SendBird.currentUserId();
        return me == null ? null : mMembers.get(me);
    }

    public List<Member> getMembers() {
        synchronized (ChatServer.LOCK) {
            String me = SendBird.currentUserId();
            List<Member> members = new ArrayList<>();
            for (Map.Entry<String, MemberRecord> entry : mMembers.entrySet()) {
                String id = entry.getKey();
                members.add(new Member(id, entry.getValue().state,
                        me != null && ChatServer.isBlocked(me, id), me != null && ChatServer.isBlocked(id, me)));
            }
            return members;
        }
    }

    public int getMemberCount() {
        synchronized (ChatServer.LOCK) {
            return mMembers.size();
        }
    }

    public Member.MemberState getMyMemberState() {
        synchronized (ChatServer.LOCK) {
            MemberRecord me = me();
            return me == null ? Member.MemberState.NONE : me.state;
        }
    }

    public User getInviter() {
        synchronized (ChatServer.LOCK) {
            MemberRecord me = me();
            return me == null || me.inviterId == null ? null : new User(me.inviterId);
        }
    }

    public PushTriggerOption getMyPushTriggerOption() {
        synchronized (ChatServer.LOCK) {
            MemberRecord me = me();
            return me == null ? PushTriggerOption.DEFAULT : me.pushTriggerOption;
        }
    }

    /** Messages of others (not of users the connected user blocked) after its last read and history reset. */
    public int getUnreadMessageCount() {
        synchronized (ChatServer.LOCK) {
            String me = SendBird.currentUserId();
            MemberRecord record = me();
            if (record == null || record.state != Member.MemberState.JOINED) {
                return 0;
            }
            long since = Math.max(record.lastReadAt, record.historyResetAt);
            int count = 0;
            for (BaseMessage message : mMessages) {
                if (message.mCreatedAt > since && message.mSender != null
                        && !message.mSender.getUserId().equals(me) && !ChatServer.isBlocked(me, message.mSender.getUserId())) {
                    count++;
                }
            }
            return count;
        }
    }

    public BaseMessage getLastMessage() {
        synchronized (ChatServer.LOCK) {
            if (mMessages.isEmpty()) {
                return null;
            }
            BaseMessage last = mMessages.get(mMessages.size() - 1);
            return last.mCreatedAt > historyStart(SendBird.currentUserId()) ? last.copy() : null;
        }
    }

    /** The connected user's history reset: the messages created up to it are hidden from them (0: none). */
    public long getMessageOffsetTimestamp() {
        synchronized (ChatServer.LOCK) {
            return historyStart(SendBird.currentUserId());
        }
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public boolean isDistinct() {
        return mIsDistinct;
    }

    /** How many joined members besides the sender have not read the message yet. */
    public int getReadReceipt(BaseMessage message) {
        synchronized (ChatServer.LOCK) {
            String sender = message.getSender() == null ? null : message.getSender().getUserId();
            int unread = 0;
            for (Map.Entry<String, MemberRecord> entry : mMembers.entrySet()) {
                if (entry.getValue().state == Member.MemberState.JOINED && !entry.getKey().equals(sender)
                        && entry.getValue().lastReadAt < message.getCreatedAt()) {
                    unread++;
                }
            }
            return unread;
        }
    }

    public boolean isTyping() {
        return !getTypingMembers().isEmpty();
    }

    /** The other members who are typing. */
    public List<Member> getTypingMembers() {
        synchronized (ChatServer.LOCK) {
            long now = System.currentTimeMillis();
            String me = SendBird.currentUserId();
            List<Member> typing = new ArrayList<>();
            for (Member member : getMembers()) {
                Long since = mTyping.get(member.getUserId());
                if (since != null && now - since < TYPING_TIMEOUT_MS && !member.getUserId().equals(me)) {
                    typing.add(member);
                }
            }
            return typing;
        }
    }

    /*
     * The connected user's actions
     */
    public void startTyping() {
        setTyping(true);
    }

    public void endTyping() {
        setTyping(false);
    }

    private void setTyping(boolean typing) {
        synchronized (ChatServer.LOCK) {
            MemberRecord me = me();
            if (SendBird.connectionError() != null || me == null || me.state != Member.MemberState.JOINED) {
                return;
            }
            if (typing) {
                mTyping.put(SendBird.currentUserId(), System.currentTimeMillis());
            } else if (mTyping.remove(SendBird.currentUserId()) == null) {
                return;
            }
        }
        SendBird.notifyHandlers(h -> h.onTypingStatusUpdated(this));
    }

    public void markAsRead() {
        synchronized (ChatServer.LOCK) {
            MemberRecord me = me();
            if (SendBird.connectionError() != null || me == null || me.state != Member.MemberState.JOINED) {
                return;
            }
            me.lastReadAt = ChatServer.now();
        }
        SendBird.notifyHandlers(h -> h.onReadReceiptUpdated(this));
        notifyChanged();
    }

    public void acceptInvitation(String accessCode, final GroupChannelAcceptInvitationHandler handler) {
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            MemberRecord me = me();
            if (error == null && (me == null || me.state != Member.MemberState.INVITED)) {
                error = new SendBirdException("Not invited.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else if (error == null && mAccessCode != null && !mAccessCode.equals(accessCode)) {
                error = new SendBirdException("Invalid access code.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else if (error == null) {
                me.state = Member.MemberState.JOINED;
            }
        }
        finish(error, handler == null ? null : handler::onResult);
        if (error == null) {
            final User user = SendBird.getCurrentUser();
            SendBird.notifyHandlers(h -> h.onUserJoined(this, user));
            notifyChanged();
        }
    }

    public void declineInvitation(final GroupChannelDeclineInvitationHandler handler) {
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            MemberRecord me = me();
            if (error == null && (me == null || me.state != Member.MemberState.INVITED)) {
                error = new SendBirdException("Not invited.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else if (error == null) {
                mMembers.remove(SendBird.currentUserId());
            }
        }
        finish(error, handler == null ? null : handler::onResult);
        if (error == null) {
            notifyChanged();
        }
    }

    public void join(GroupChannelJoinHandler handler) {
        join(null, handler);
    }

    /** Only public channels can be joined without an invitation, with their access code if they have one. */
    public void join(String accessCode, final GroupChannelJoinHandler handler) {
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            MemberRecord me = me();
            if (error == null && (!mIsPublic || (mAccessCode != null && !mAccessCode.equals(accessCode)))) {
                error = new SendBirdException("Not authorized.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else if (error == null && me == null) {
                mMembers.put(SendBird.currentUserId(), new MemberRecord(Member.MemberState.JOINED, null));
            } else if (error == null) {
                me.state = Member.MemberState.JOINED;
            }
        }
        finish(error, handler == null ? null : handler::onResult);
        if (error == null) {
            final User user = SendBird.getCurrentUser();
            SendBird.notifyHandlers(h -> h.onUserJoined(this, user));
            notifyChanged();
        }
    }

    public void leave(final GroupChannelLeaveHandler handler) {
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            if (error == null && mMembers.remove(SendBird.currentUserId()) == null) {
                error = new SendBirdException("Not a member.", SendBirdException.ERR_NOT_AUTHORIZED);
            }
            if (error == null) {
                mTyping.remove(SendBird.currentUserId());
            }
        }
        finish(error, handler == null ? null : handler::onResult);
        if (error == null) {
            final User user = SendBird.getCurrentUser();
            SendBird.notifyHandlers(h -> h.onUserLeft(this, user));
        }
    }

    /** Users who auto-accept invitations join at once; the others are invited by the connected user. */
    public void inviteWithUserIds(List<String> userIds, final GroupChannelInviteHandler handler) {
        SendBirdException error;
        final List<User> invitees = new ArrayList<>();
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            MemberRecord me = me();
            if (error == null && (me == null || me.state != Member.MemberState.JOINED)) {
                error = new SendBirdException("Not a member.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else if (error == null) {
                invitees.addAll(invite(SendBird.currentUserId(), userIds));
            }
        }
        finish(error, handler == null ? null : handler::onResult);
        if (error == null && !invitees.isEmpty()) {
            final User inviter = SendBird.getCurrentUser();
            SendBird.notifyHandlers(h -> h.onUserReceivedInvitation(this, inviter, invitees));
            notifyChanged();
        }
    }

    /** Adds the users not yet members, invited by inviterId (joined if they auto-accept); returns them. Called with ChatServer.LOCK held. */
    List<User> invite(String inviterId, List<String> userIds) {
        List<User> invitees = new ArrayList<>();
        for (String userId : userIds) {
            if (mMembers.containsKey(userId)) {
                continue;
            }
            boolean autoAccept = ChatServer.user(userId).autoAcceptInvitations;
            mMembers.put(userId, new MemberRecord(autoAccept ? Member.MemberState.JOINED : Member.MemberState.INVITED, inviterId));
            invitees.add(new User(userId));
        }
        return invitees;
    }

    /** The connected user no longer sees the messages sent so far. */
    public void resetMyHistory(final GroupChannelResetMyHistoryHandler handler) {
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = joinedError();
            if (error == null) {
                me().historyResetAt = ChatServer.now();
            }
        }
        finish(error, handler == null ? null : handler::onResult);
        if (error == null) {
            notifyChanged();
        }
    }

    public void setMyPushTriggerOption(PushTriggerOption option, final GroupChannelSetMyPushTriggerOptionHandler handler) {
        SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = joinedError();
            if (error == null) {
                me().pushTriggerOption = option;
            }
        }
        finish(error, handler == null ? null : handler::onResult);
        if (error == null) {
            notifyChanged();
        }
    }

    /** A null argument leaves that field as it is. */
    public void updateChannel(String name, String coverUrl, String data, final GroupChannelUpdateHandler handler) {
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = joinedError();
            if (error == null) {
                if (name != null) mName = name;
                if (coverUrl != null) mCoverUrl = coverUrl;
                if (data != null) mData = data;
            }
        }
        SendBird.post(() -> {
            if (handler != null) handler.onResult(error == null ? this : null, error);
        });
        if (error == null) {
            notifyChanged();
        }
    }

    /*
     * Internals of the stand-in
     */
    private interface ErrorCallback {
        void onResult(SendBirdException e);
    }

    private static void finish(final SendBirdException error, final ErrorCallback callback) {
        SendBird.post(() -> {
            if (callback != null) callback.onResult(error);
        });
    }

    private SendBirdException joinedError() {
        SendBirdException error = SendBird.connectionError();
        MemberRecord me = me();
        if (error == null && (me == null || me.state != Member.MemberState.JOINED)) {
            error = new SendBirdException("Not a member.", SendBirdException.ERR_NOT_AUTHORIZED);
        }
        return error;
    }

    @Override
    SendBirdException checkCanSend() {
        return joinedError();
    }

    @Override
    long historyStart(String userId) {
        MemberRecord record = userId == null ? null : mMembers.get(userId);
        return record == null ? 0 : record.historyResetAt;
    }

    @Override
    void onMessageSent(BaseMessage message) {
        MemberRecord me = me();
        if (me != null) {
            me.lastReadAt = message.mCreatedAt;
        }
        mTyping.remove(SendBird.currentUserId());
    }

    @Override
    void notifyChanged() {
        SendBird.notifyHandlers(h -> h.onChannelChanged(this));
    }

    /** Newest activity first: the last message's time, or the creation time of an empty channel. */
    long lastActivityAt() {
        return mMessages.isEmpty() ? mCreatedAt : mMessages.get(mMessages.size() - 1).mCreatedAt;
    }
}
