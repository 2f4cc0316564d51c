// Stand-in for the SendBird Android SDK's Member (com.sendbird.android): a channel member seen by the connected user.
package com.sendbird.android;

public class Member extends User {
    public enum MemberState { NONE, INVITED, JOINED }

    private final MemberState mState;
    private final boolean mBlockedByMe;
    private final boolean mBlockingMe;

    Member(String userId, MemberState state, boolean blockedByMe, boolean blockingMe) {
        super(userId);
        mState = state;
        mBlockedByMe = blockedByMe;
        mBlockingMe = blockingMe;
    }

    public MemberState getState() {
        return mState;
    }

    public boolean isBlockedByMe() {
        return mBlockedByMe;
    }

    public boolean isBlockingMe() {
        return mBlockingMe;
    }
}
