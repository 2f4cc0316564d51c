// Part of the SendBird SDK stand-in (com.sendbird.android): the chat service's server side (SendBird's Platform API,
// which a backend calls, not the SDK): a message or an invitation another member sends, arriving for the connected
// user, and the blocks the backend keeps in step with its own.
package com.sendbird.android;

import java.util.List;
import java.util.UUID;

public final class PlatformApi {
    private PlatformApi() {
    }

    /** Stores [text] from [senderId] in the channel; the connected user, if a member, hears of it as it arrives. */
    public static void sendUserMessage(String channelUrl, String senderId, String text) {
        final GroupChannel channel;
        final UserMessage message;
        final boolean heard;
        synchronized (ChatServer.LOCK) {
            channel = ChatServer.sChannels.get(channelUrl);
            message = new UserMessage(UUID.randomUUID().toString(), channelUrl, new User(senderId), ChatServer.now(), text, null, null);
            message.mMessageId = ChatServer.nextMessageId();
            message.mUpdatedAt = message.mCreatedAt;
            channel.mMessages.add(message);
            String me = SendBird.currentUserId();
            heard = me != null && !me.equals(senderId) && channel.mMembers.containsKey(me) && !ChatServer.isBlocked(me, senderId);
        }
        if (heard) {
            SendBird.notifyHandlers(h -> h.onMessageReceived(channel, message.copy()));
        }
        channel.notifyChanged();
    }

    /**
     * [inviterId], a member of the channel, invites [userIds] as GroupChannel.inviteWithUserIds does; the connected
     * user, if a member now (the inviter or an invitee), hears of it.
     */
    public static void inviteUsers(String channelUrl, String inviterId, List<String> userIds) {
        final GroupChannel channel;
        final List<User> invitees;
        final boolean heard;
        synchronized (ChatServer.LOCK) {
            channel = ChatServer.sChannels.get(channelUrl);
            invitees = channel.invite(inviterId, userIds);
            String me = SendBird.currentUserId();
            heard = me != null && channel.mMembers.containsKey(me);
        }
        if (invitees.isEmpty()) {
            return;
        }
        if (heard) {
            SendBird.notifyHandlers(h -> h.onUserReceivedInvitation(channel, new User(inviterId), invitees));
        }
        channel.notifyChanged();
    }

    public static void blockUser(String userId, String blockedId) {
        synchronized (ChatServer.LOCK) {
            ChatServer.user(userId).blocked.add(blockedId);
        }
    }

    public static void unblockUser(String userId, String blockedId) {
        synchronized (ChatServer.LOCK) {
            ChatServer.user(userId).blocked.remove(blockedId);
        }
    }
}
