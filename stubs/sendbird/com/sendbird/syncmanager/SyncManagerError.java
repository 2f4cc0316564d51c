// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): its error codes as exceptions.
package com.sendbird.syncmanager;

import com.sendbird.android.SendBirdException;

final class SyncManagerError {
    static final int NOT_SET_UP = 810100;
    static final int INVALID_PARAMETER = 810200;
    static final int COLLECTION_REMOVED = 810300;

    private SyncManagerError() {
    }

    static SendBirdException getException(int code) {
        String message;
        switch (code) {
            case NOT_SET_UP:
                message = "SendBirdSyncManager is not set up: call SendBirdSyncManager.setup() first.";
                break;
            case INVALID_PARAMETER:
                message = "Invalid parameter.";
                break;
            case COLLECTION_REMOVED:
                message = "The collection was removed.";
                break;
            default:
                message = "SyncManager error.";
        }
        return new SendBirdException(message, code);
    }
}
