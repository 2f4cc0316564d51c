// Stand-in for the SendBird Android SDK's PublicGroupChannelListQuery (com.sendbird.android): pages through
// the public group channels of the in-memory chat service, by name and membership.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks public channels from the in-memory ChatServer under ChatServer.LOCK by emptiness, name and
 * membership, keeps ChatServer's order, and pages them through a ChannelPager, posting the result
 * via SendBird.post; the real SDK query fetches each page from the SendBird server.
 */
public class PublicGroupChannelListQuery {
    public enum MembershipFilter { ALL, JOINED }

    public interface PublicGroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> list, SendBirdException e);
    }

    private boolean mIncludeEmpty;
    private String mChannelNameContainsFilter;
    private MembershipFilter mMembershipFilter = MembershipFilter.JOINED;
    private final ChannelPager mPager = new ChannelPager();

    PublicGroupChannelListQuery() {
    }

    public boolean getIncludeEmpty() {
        return mIncludeEmpty;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        mIncludeEmpty = includeEmpty;
    }

    public String getChannelNameContainsFilter() {
        return mChannelNameContainsFilter;
    }

    public void setChannelNameContainsFilter(String filter) {
        mChannelNameContainsFilter = filter;
    }

    public MembershipFilter getMembershipFilter() {
        return mMembershipFilter;
    }

    public void setMembershipFilter(MembershipFilter filter) {
        mMembershipFilter = filter;
    }

    public void setLimit(int limit) {
        mPager.limit = limit;
    }

    public boolean hasNext() {
        return mPager.hasNext;
    }

    /** Oldest channel first. */
    public void next(final PublicGroupChannelListQueryResultHandler handler) {
        final List<GroupChannel> page;
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            List<GroupChannel> all = new ArrayList<>();
            if (error == null) {
                for (GroupChannel channel : ChatServer.channels()) {
                    if (channel.mIsPublic
                            && (mIncludeEmpty || !channel.mMessages.isEmpty())
                            && ChannelPager.nameContains(channel, mChannelNameContainsFilter)
                            && (mMembershipFilter == MembershipFilter.ALL || channel.getMyMemberState() == Member.MemberState.JOINED)) {
                        all.add(channel);
                    }
                }
            }
            page = error == null ? mPager.next(all) : null;
        }
        SendBird.post(() -> {
            if (handler != null) handler.onResult(page, error);
        });
    }
}
