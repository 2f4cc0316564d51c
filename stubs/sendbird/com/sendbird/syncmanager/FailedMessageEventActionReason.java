// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): why failed messages changed.
package com.sendbird.syncmanager;

enum FailedMessageEventActionReason { UPDATE_RESEND_FAILED, REMOVE_RESEND_SUCCEEDED, REMOVE_EXPIRED, REMOVE_MANUAL_ACTION, NONE }
