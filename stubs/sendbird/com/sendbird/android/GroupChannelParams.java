// Stand-in for the SendBird Android SDK's GroupChannelParams (com.sendbird.android): what a new group channel gets.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Only gathers a new channel's settings in package-visible fields; addUserIds adds each id once,
 * skipping ones already present.
 */
public class GroupChannelParams {
    final List<String> mUserIds = new ArrayList<>();
    boolean mIsDistinct;
    boolean mIsPublic;
    String mName;
    String mCoverUrl;
    String mData;
    String mCustomType;
    String mAccessCode;

    public GroupChannelParams addUserIds(List<String> userIds) {
        for (String userId : userIds) {
            if (!mUserIds.contains(userId)) {
                mUserIds.add(userId);
            }
        }
        return this;
    }

    public boolean isDistinct() {
        return mIsDistinct;
    }

    public GroupChannelParams setDistinct(boolean distinct) {
        mIsDistinct = distinct;
        return this;
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public GroupChannelParams setPublic(boolean isPublic) {
        mIsPublic = isPublic;
        return this;
    }

    public String getName() {
        return mName;
    }

    public GroupChannelParams setName(String name) {
        mName = name;
        return this;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public GroupChannelParams setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
        return this;
    }

    public String getData() {
        return mData;
    }

    public GroupChannelParams setData(String data) {
        mData = data;
        return this;
    }

    public String getCustomType() {
        return mCustomType;
    }

    public GroupChannelParams setCustomType(String customType) {
        mCustomType = customType;
        return this;
    }

    public GroupChannelParams setAccessCode(String accessCode) {
        mAccessCode = accessCode;
        return this;
    }
}
