// Stand-in for the SendBird SyncManager's ChannelCollection (com.sendbird.syncmanager): the group channels a
// GroupChannelListQuery lists, fetched page by page and kept up to date from the SDK's channel events
// (inserted, updated, moved in the query's order, removed), told to its handler on the main thread.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.Member;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.syncmanager.handler.ChannelCollectionHandler;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Holds the query's channels in memory, sorted by the query's order: fetch adds each page's
 * channels not yet held, and a channel handler registered at construction re-checks each changed
 * channel against the query's filters to insert, move, update or remove it, telling the collection
 * handler each time.
 */
public class ChannelCollection {
    private final GroupChannelListQuery mQuery;
    private final String mHandlerId = "ChannelCollection-" + UUID.randomUUID();
    private final List<GroupChannel> mChannels = new ArrayList<>();
    private ChannelCollectionHandler mHandler;
    private boolean mFetchedOnce;
    private boolean mRemoved;

    public ChannelCollection(GroupChannelListQuery query) {
        mQuery = query;
        SendBird.addChannelHandler(mHandlerId, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
                onChanged(channel);
            }

            @Override
            public void onMessageDeleted(BaseChannel channel, long msgId) {
                onChanged(channel);
            }

            @Override
            public void onChannelChanged(BaseChannel channel) {
                onChanged(channel);
            }

            @Override
            public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {
                onChanged(channel);
            }

            @Override
            public void onUserJoined(GroupChannel channel, User user) {
                onChanged(channel);
            }

            @Override
            public void onUserLeft(GroupChannel channel, User user) {
                onChanged(channel);
            }

            @Override
            public void onReadReceiptUpdated(GroupChannel channel) {
                onChanged(channel);
            }
        });
    }

    public GroupChannelListQuery getQuery() {
        return mQuery;
    }

    public void setCollectionHandler(ChannelCollectionHandler handler) {
        mHandler = handler;
    }

    /** Loads the query's next page; channels not listed yet are inserted. */
    public void fetch(final CompletionHandler handler) {
        if (mRemoved) {
            if (handler != null) handler.onCompleted(SyncManagerError.getException(SyncManagerError.COLLECTION_REMOVED));
            return;
        }
        if (!mQuery.hasNext()) {
            if (handler != null) handler.onCompleted(null);
            return;
        }
        mQuery.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(List<GroupChannel> list, SendBirdException e) {
                if (e == null && !mRemoved) {
                    mFetchedOnce = true;
                    List<GroupChannel> inserted = new ArrayList<>();
                    for (GroupChannel channel : list) {
                        if (!mChannels.contains(channel)) {
                            mChannels.add(channel);
                            inserted.add(channel);
                        }
                    }
                    Collections.sort(mChannels, order());
                    dispatch(inserted, ChannelEventAction.INSERT);
                }
                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    public void remove() {
        mRemoved = true;
        SendBird.removeChannelHandler(mHandlerId);
        mChannels.clear();
    }

    /** Runs on the main thread, where the SDK calls its handlers. */
    private void onChanged(BaseChannel baseChannel) {
        // Events before the first successful fetch, or after remove(), change nothing.
        if (!(baseChannel instanceof GroupChannel) || mRemoved || !mFetchedOnce) {
            return;
        }
        GroupChannel channel = (GroupChannel) baseChannel;
        int oldIndex = mChannels.indexOf(channel);
        boolean belongs = belongs(channel);
        if (!belongs) {
            if (oldIndex >= 0) {
                mChannels.remove(oldIndex);
                dispatch(Collections.singletonList(channel), ChannelEventAction.REMOVE);
            }
            return;
        }
        if (oldIndex < 0) {
            mChannels.add(channel);
            Collections.sort(mChannels, order());
            dispatch(Collections.singletonList(channel), ChannelEventAction.INSERT);
            return;
        }
        // After re-sorting, a new index for the changed channel is reported as MOVE and the same
        // index as UPDATE.
        Collections.sort(mChannels, order());
        boolean moved = mChannels.indexOf(channel) != oldIndex;
        dispatch(Collections.singletonList(channel), moved ? ChannelEventAction.MOVE : ChannelEventAction.UPDATE);
    }

    private boolean belongs(GroupChannel channel) {
        Member.MemberState state = channel.getMyMemberState();
        GroupChannelListQuery.MemberStateFilter filter = mQuery.getMemberStateFilter();
        boolean stateMatches = filter == GroupChannelListQuery.MemberStateFilter.JOINED ? state == Member.MemberState.JOINED
                : filter == GroupChannelListQuery.MemberStateFilter.INVITED ? state == Member.MemberState.INVITED
                : state != Member.MemberState.NONE;
        String name = mQuery.getChannelNameContainsFilter();
        return stateMatches
                && (name == null || (channel.getName() != null && channel.getName().contains(name)))
                && (mQuery.getIncludeEmpty() || channel.getLastMessage() != null);
    }

    private Comparator<GroupChannel> order() {
        GroupChannelListQuery.Order order = mQuery.getOrder();
        if (order == GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL) {
            return (a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
        }
        if (order == GroupChannelListQuery.Order.LATEST_LAST_MESSAGE) {
            return (a, b) -> Long.compare(lastActivity(b), lastActivity(a));
        }
        return (a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt());
    }

    private static long lastActivity(GroupChannel channel) {
        BaseMessage last = channel.getLastMessage();
        // A channel without messages sorts by its creation time under LATEST_LAST_MESSAGE.
        return last == null ? channel.getCreatedAt() : last.getCreatedAt();
    }

    private void dispatch(List<GroupChannel> channels, ChannelEventAction action) {
        ChannelCollectionHandler handler = mHandler;
        if (handler != null && !channels.isEmpty()) {
            handler.onChannelEvent(this, new ArrayList<>(channels), action);
        }
    }
}
