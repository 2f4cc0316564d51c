// Stand-in for the SendBird Android SDK's SendBird entry point (com.sendbird.android): the connection of
// this process's user to the in-memory chat service (ChatServer), the channel handlers and user settings.
// Every callback runs on the main thread.
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SendBird {
    public enum ConnectionState { CONNECTING, OPEN, CLOSED }

    public enum PushTokenRegistrationStatus { SUCCESS, PENDING, ERROR }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    /** Told when this process's user connects or disconnects. */
    public interface ConnectionHandler {
        void onConnected(User user);

        void onDisconnected();
    }

    public interface SetChannelInvitationPreferenceHandler {
        void onResult(SendBirdException e);
    }

    public interface RegisterPushTokenWithStatusHandler {
        void onRegistered(PushTokenRegistrationStatus status, SendBirdException e);
    }

    public interface GetTotalUnreadMessageCountHandler {
        void onResult(int totalUnreadMessageCount, SendBirdException e);
    }

    public interface UserBlockHandler {
        void onBlocked(User user, SendBirdException e);
    }

    public interface UserUnblockHandler {
        void onUnblocked(SendBirdException e);
    }

    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onMessageDeleted(BaseChannel channel, long msgId) {
        }

        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
        }

        public void onChannelChanged(BaseChannel channel) {
        }

        public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {
        }

        public void onUserJoined(GroupChannel channel, User user) {
        }

        public void onUserLeft(GroupChannel channel, User user) {
        }

        public void onTypingStatusUpdated(GroupChannel channel) {
        }

        public void onReadReceiptUpdated(GroupChannel channel) {
        }
    }

    interface ChannelEvent {
        void deliver(ChannelHandler handler);
    }

    private static final Map<String, ChannelHandler> sChannelHandlers = new LinkedHashMap<>();
    private static final Map<String, ConnectionHandler> sConnectionHandlers = new LinkedHashMap<>();
    private static String sAppId;
    private static volatile ConnectionState sState = ConnectionState.CLOSED;
    private static volatile User sCurrentUser;
    private static ConnectHandler sPendingConnect;
    private static String sPendingPushToken;

    private SendBird() {
    }

    /**
     * The Context argument is ignored here, whereas the SDK uses it to set itself up. Any app ID
     * is stored and true is returned.
     */
    public static boolean init(String appId, Context context) {
        sAppId = appId;
        return true;
    }

    public static void connect(final String userId, final String accessToken, final ConnectHandler handler) {
        final ConnectHandler cancelled;
        synchronized (ChatServer.LOCK) {
            cancelled = sPendingConnect;
            sPendingConnect = handler;
            sState = ConnectionState.CONNECTING;
        }
        if (cancelled != null) {
            post(() -> cancelled.onConnected(null, new SendBirdException("Connection canceled.", SendBirdException.ERR_CONNECTION_CANCELED)));
        }
        post(() -> {
            User user = null;
            SendBirdException error = null;
            synchronized (ChatServer.LOCK) {
                if (sPendingConnect != handler) {
                    return;
                }
                sPendingConnect = null;
                if (sAppId == null || userId == null || userId.isEmpty()) {
                    error = new SendBirdException("Invalid parameter.", SendBirdException.ERR_INVALID_PARAMETER);
                } else if (accessToken == null || accessToken.isEmpty()) {
                    error = new SendBirdException("Invalid access token.", SendBirdException.ERR_INVALID_ACCESS_TOKEN);
                } else {
                    ChatServer.UserRecord record = ChatServer.user(userId);
                    record.accessToken = accessToken;
                    if (sPendingPushToken != null) {
                        record.pushTokens.add(sPendingPushToken);
                        sPendingPushToken = null;
                    }
                    user = new User(userId);
                    sCurrentUser = user;
                }
                sState = error == null ? ConnectionState.OPEN : ConnectionState.CLOSED;
            }
            if (error == null) {
                for (ConnectionHandler h : connectionHandlers()) {
                    h.onConnected(user);
                }
            }
            if (handler != null) {
                handler.onConnected(user, error);
            }
        });
    }

    public static void disconnect(final DisconnectHandler handler) {
        final boolean wasOpen;
        synchronized (ChatServer.LOCK) {
            wasOpen = sState == ConnectionState.OPEN;
            User user = sCurrentUser;
            if (user != null) {
                for (GroupChannel channel : ChatServer.sChannels.values()) {
                    channel.mTyping.remove(user.getUserId());
                }
            }
            sCurrentUser = null;
            sPendingConnect = null;
            sState = ConnectionState.CLOSED;
        }
        post(() -> {
            if (wasOpen) {
                for (ConnectionHandler h : connectionHandlers()) {
                    h.onDisconnected();
                }
            }
            if (handler != null) {
                handler.onDisconnected();
            }
        });
    }

    public static ConnectionState getConnectionState() {
        return sState;
    }

    public static User getCurrentUser() {
        return sCurrentUser;
    }

    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        synchronized (sChannelHandlers) {
            sChannelHandlers.put(identifier, handler);
        }
    }

    public static ChannelHandler removeChannelHandler(String identifier) {
        synchronized (sChannelHandlers) {
            return sChannelHandlers.remove(identifier);
        }
    }

    public static void addConnectionHandler(String identifier, ConnectionHandler handler) {
        synchronized (sConnectionHandlers) {
            sConnectionHandlers.put(identifier, handler);
        }
    }

    public static ConnectionHandler removeConnectionHandler(String identifier) {
        synchronized (sConnectionHandlers) {
            return sConnectionHandlers.remove(identifier);
        }
    }

    public static void setChannelInvitationPreference(final boolean autoAccept, final SetChannelInvitationPreferenceHandler handler) {
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = connectionError();
            if (error == null) {
                ChatServer.user(sCurrentUser.getUserId()).autoAcceptInvitations = autoAccept;
            }
        }
        post(() -> {
            if (handler != null) handler.onResult(error);
        });
    }

    /** A token given while no user is connected is kept and registered at the next connection. */
    public static void registerPushTokenForCurrentUser(final String token, final RegisterPushTokenWithStatusHandler handler) {
        final PushTokenRegistrationStatus status;
        synchronized (ChatServer.LOCK) {
            if (sState == ConnectionState.OPEN) {
                ChatServer.user(sCurrentUser.getUserId()).pushTokens.add(token);
                status = PushTokenRegistrationStatus.SUCCESS;
            } else {
                sPendingPushToken = token;
                status = PushTokenRegistrationStatus.PENDING;
            }
        }
        post(() -> {
            // Registration never fails in this stub: the error is always null and the status is
            // SUCCESS or PENDING, whereas the SDK can report ERROR with an exception.
            if (handler != null) handler.onRegistered(status, null);
        });
    }

    public static void getTotalUnreadMessageCount(final GetTotalUnreadMessageCountHandler handler) {
        int total = 0;
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = connectionError();
            if (error == null) {
                for (GroupChannel channel : ChatServer.sChannels.values()) {
                    if (channel.getMyMemberState() == Member.MemberState.JOINED) {
                        total += channel.getUnreadMessageCount();
                    }
                }
            }
        }
        final int count = total;
        post(() -> {
            if (handler != null) handler.onResult(count, error);
        });
    }

    public static void getGroupChannelCount(final GroupChannelListQuery.MemberStateFilter filter, final GroupChannel.GroupChannelChannelCountHandler handler) {
        int total = 0;
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = connectionError();
            if (error == null) {
                for (GroupChannel channel : ChatServer.sChannels.values()) {
                    if (GroupChannelListQuery.matchesMemberState(channel, filter)) {
                        total++;
                    }
                }
            }
        }
        final int count = total;
        post(() -> {
            if (handler != null) handler.onResult(count, error);
        });
    }

    public static void blockUserWithUserId(final String userId, final UserBlockHandler handler) {
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = connectionError();
            if (error == null) {
                ChatServer.user(sCurrentUser.getUserId()).blocked.add(userId);
            }
        }
        post(() -> {
            // The blocked user is built from the ID alone, whereas the SDK returns the user as the
            // server knows it.
            if (handler != null) handler.onBlocked(error == null ? new User(userId) : null, error);
        });
    }

    public static void unblockUserWithUserId(final String userId, final UserUnblockHandler handler) {
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = connectionError();
            if (error == null) {
                ChatServer.user(sCurrentUser.getUserId()).blocked.remove(userId);
            }
        }
        post(() -> {
            if (handler != null) handler.onUnblocked(error);
        });
    }

    /*
     * Internals of the stand-in.
     */
    static String currentUserId() {
        User user = sCurrentUser;
        return user == null ? null : user.getUserId();
    }

    /** An error when no user is connected, else null. Called with ChatServer.LOCK held. */
    static SendBirdException connectionError() {
        if (sState != ConnectionState.OPEN || sCurrentUser == null) {
            return new SendBirdException("Connection must be made before you send a request.", SendBirdException.ERR_CONNECTION_REQUIRED);
        }
        return null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Delivers an event to every channel handler, on the main thread. */
    static void notifyHandlers(final ChannelEvent event) {
        post(() -> {
            List<ChannelHandler> handlers;
            synchronized (sChannelHandlers) {
                handlers = new ArrayList<>(sChannelHandlers.values());
            }
            for (ChannelHandler handler : handlers) {
                event.deliver(handler);
            }
        });
    }

    private static List<ConnectionHandler> connectionHandlers() {
        synchronized (sConnectionHandlers) {
            return new ArrayList<>(sConnectionHandlers.values());
        }
    }
}
