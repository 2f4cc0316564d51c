// Stand-in for the SendBird SyncManager's MessageEventAction (com.sendbird.syncmanager).
package com.sendbird.syncmanager;

public enum MessageEventAction { INSERT, UPDATE, REMOVE, CLEAR }
