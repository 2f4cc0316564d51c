// Part of the SendBird SDK stand-in (com.sendbird.android): the chat service's state, kept in memory in
// this process (users, their access tokens, blocks and settings, and the group channels with their messages).
package com.sendbird.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChatServer {
    static final Object LOCK = new Object();

    static final class UserRecord {
        final String id;
        String accessToken;
        boolean autoAcceptInvitations = true;
        final Set<String> blocked = new HashSet<>();
        final Set<String> pushTokens = new HashSet<>();

        UserRecord(String id) {
            this.id = id;
        }
    }

    private static final Map<String, UserRecord> sUsers = new HashMap<>();
    static final Map<String, GroupChannel> sChannels = new LinkedHashMap<>();
    private static long sLastTimestamp;
    private static long sLastMessageId;
    private static int sLastChannelNumber;

    private ChatServer() {
    }

    static UserRecord user(String id) {
        UserRecord user = sUsers.get(id);
        if (user == null) {
            user = new UserRecord(id);
            sUsers.put(id, user);
        }
        return user;
    }

    static boolean isBlocked(String blocker, String blocked) {
        UserRecord user = sUsers.get(blocker);
        return user != null && user.blocked.contains(blocked);
    }

    /** A strictly increasing clock, so no two events share a timestamp. */
    static long now() {
        sLastTimestamp = Math.max(System.currentTimeMillis(), sLastTimestamp + 1);
        return sLastTimestamp;
    }

    static long nextMessageId() {
        return ++sLastMessageId;
    }

    static String nextChannelUrl() {
        return "sendbird_group_channel_" + (++sLastChannelNumber);
    }

    static List<GroupChannel> channels() {
        return new ArrayList<>(sChannels.values());
    }
}
