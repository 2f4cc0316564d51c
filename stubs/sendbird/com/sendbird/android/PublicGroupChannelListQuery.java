// Stand-in for the SendBird Android SDK's PublicGroupChannelListQuery (com.sendbird.android): pages through
// the public group channels of the in-memory chat service, by name and membership.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class PublicGroupChannelListQuery {
    public enum MembershipFilter { ALL, JOINED }

    public interface PublicGroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> list, SendBirdException e);
    }

    private boolean mIncludeEmpty;
    private String mChannelNameContainsFilter;
    private MembershipFilter mMembershipFilter = MembershipFilter.JOINED;
    private int mLimit = 20;
    private int mOffset;
    private boolean mHasNext = true;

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
        mLimit = limit;
    }

    public boolean hasNext() {
        return mHasNext;
    }

    /** Oldest channel first. */
    public void next(final PublicGroupChannelListQueryResultHandler handler) {
        final List<GroupChannel> page = new ArrayList<>();
        final SendBirdException error;
        synchronized (ChatServer.LOCK) {
            error = SendBird.connectionError();
            if (error == null) {
                List<GroupChannel> all = new ArrayList<>();
                for (GroupChannel channel : ChatServer.channels()) {
                    if (channel.mIsPublic
                            && (mIncludeEmpty || !channel.mMessages.isEmpty())
                            && (mChannelNameContainsFilter == null || (channel.getName() != null && channel.getName().contains(mChannelNameContainsFilter)))
                            && (mMembershipFilter == MembershipFilter.ALL || channel.getMyMemberState() == Member.MemberState.JOINED)) {
                        all.add(channel);
                    }
                }
                int end = Math.min(all.size(), mOffset + mLimit);
                if (mOffset < end) {
                    page.addAll(all.subList(mOffset, end));
                }
                mOffset = end;
                mHasNext = end < all.size();
            }
        }
        SendBird.post(() -> {
            if (handler != null) handler.onResult(error == null ? page : null, error);
        });
    }
}
