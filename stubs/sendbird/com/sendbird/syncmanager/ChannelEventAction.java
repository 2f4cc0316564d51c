// Stand-in for the SendBird SyncManager's ChannelEventAction (com.sendbird.syncmanager).
package com.sendbird.syncmanager;

public enum ChannelEventAction { INSERT, UPDATE, MOVE, REMOVE, CLEAR }
