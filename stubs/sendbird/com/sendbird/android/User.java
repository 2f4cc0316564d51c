// Stand-in for the SendBird Android SDK's User (com.sendbird.android): a chat user known by id.
package com.sendbird.android;

public class User {
    final String mUserId;

    User(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).mUserId.equals(mUserId);
    }

    @Override
    public int hashCode() {
        return mUserId.hashCode();
    }
}
