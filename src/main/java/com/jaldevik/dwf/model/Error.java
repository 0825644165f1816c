package com.jaldevik.dwf.model;

/**
 * An error sent by the server, or raised by GameClient (code ErrorCode.DISCONNECTED).
 */
public class Error {
    public int code;
    public String message;

    public Error() {}

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
