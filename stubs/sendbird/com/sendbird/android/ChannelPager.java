// Stand-in part of the SendBird SDK (com.sendbird.android): the paging and the name filter that
// GroupChannelListQuery and PublicGroupChannelListQuery share.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

final class ChannelPager {
    int limit = 20;
    boolean hasNext = true;
    private int offset;

    /** The page of [all] after the pages already handed out; empty once [all] has no more. */
    List<GroupChannel> next(List<GroupChannel> all) {
        int end = Math.min(all.size(), offset + limit);
        List<GroupChannel> page = new ArrayList<>(all.subList(Math.min(offset, end), end));
        offset = end;
        hasNext = end < all.size();
        return page;
    }

    static boolean nameContains(GroupChannel channel, String filter) {
        return filter == null || (channel.getName() != null && channel.getName().contains(filter));
    }
}
