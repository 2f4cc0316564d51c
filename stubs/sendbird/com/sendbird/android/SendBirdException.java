// Stand-in for the SendBird Android SDK's SendBirdException (com.sendbird.android): an error with a numeric code.
package com.sendbird.android;

public class SendBirdException extends Exception {
    static final int ERR_INVALID_PARAMETER = 800110;
    static final int ERR_CONNECTION_REQUIRED = 800101;
    static final int ERR_CONNECTION_CANCELED = 800102;
    static final int ERR_INVALID_ACCESS_TOKEN = 400302;
    static final int ERR_NOT_FOUND = 400201;
    static final int ERR_NOT_AUTHORIZED = 400108;

    private final int mCode;

    public SendBirdException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
