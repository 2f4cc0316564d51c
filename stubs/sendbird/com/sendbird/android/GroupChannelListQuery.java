// Stand-in for the SendBird Android SDK's GroupChannelListQuery (com.sendbird.android): pages through the
// connected user's group channels, by member state, name and order.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Filters the in-memory ChatServer's channels under ChatServer.LOCK by member state, name and
 * emptiness, sorts them by the chosen order and hands them out page by page through a
 * ChannelPager, posting the page or the connection error via SendBird.post; the real SDK query
 * fetches each page from the SendBird server instead.
 */
public class GroupChannelListQuery {
    public enum MemberStateFilter { ALL, JOINED, INVITED }

    public enum Order { LATEST_LAST_MESSAGE, CHRONOLOGICAL, CHANNEL_NAME_ALPHABETICAL }

    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> list, SendBirdException e);
    }

    private MemberStateFilter mMemberStateFilter = MemberStateFilter.ALL;
    private Order mOrder = Order.LATEST_LAST_MESSAGE;
    private String mChannelNameContainsFilter;
    private boolean mIncludeEmpty;
    private final ChannelPager mPager = new ChannelPager();

    GroupChannelListQuery() {
    }

    public MemberStateFilter getMemberStateFilter() {
        return mMemberStateFilter;
    }

    public void setMemberStateFilter(MemberStateFilter filter) {
        mMemberStateFilter = filter;
    }

    public Order getOrder() {
        return mOrder;
    }

    public void setOrder(Order order) {
        mOrder = order;
    }

    public String getChannelNameContainsFilter() {
        return mChannelNameContainsFilter;
    }

    public void setChannelNameContainsFilter(String filter) {
        mChannelNameContainsFilter = filter;
    }

    public boolean getIncludeEmpty() {
        return mIncludeEmpty;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        mIncludeEmpty = includeEmpty;
    }

    public int getLimit() {
        return mPager.limit;
    }

    public void setLimit(int limit) {
        mPager.limit = limit;
    }

    public boolean hasNext() {
        return mPager.hasNext;
    }

    public void next(final GroupChannelListQueryResultHandler handler) {
        final List<GroupChannel> page;
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            List<GroupChannel> all = new ArrayList<>();
            if (error == null) {
                for (GroupChannel channel : ChatServer.channels()) {
                    if (matchesMemberState(channel, mMemberStateFilter)
                            && ChannelPager.nameContains(channel, mChannelNameContainsFilter)
                            && (mIncludeEmpty || !channel.mMessages.isEmpty())) {
                        all.add(channel);
                    }
                }
                Collections.sort(all, order(mOrder));
            }
            page = error == null ? mPager.next(all) : null;
        }
        SendBird.post(() -> {
            if (handler != null) handler.onResult(page, error);
        });
    }

    private static Comparator<GroupChannel> order(Order order) {
        if (order == Order.CHANNEL_NAME_ALPHABETICAL) {
            return (a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
        }
        if (order == Order.LATEST_LAST_MESSAGE) {
            return (a, b) -> Long.compare(b.lastActivityAt(), a.lastActivityAt());
        }
        return (a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt());
    }

    static boolean matchesMemberState(GroupChannel channel, MemberStateFilter filter) {
        Member.MemberState state = channel.getMyMemberState();
        if (filter == MemberStateFilter.JOINED) {
            return state == Member.MemberState.JOINED;
        }
        if (filter == MemberStateFilter.INVITED) {
            return state == Member.MemberState.INVITED;
        }
        return state != Member.MemberState.NONE;
    }
}
