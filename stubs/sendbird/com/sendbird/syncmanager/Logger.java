// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): its log, through android.util.Log.
package com.sendbird.syncmanager;

import android.util.Log;

final class Logger {
    private Logger() {
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
