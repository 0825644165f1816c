/*
 * Numeric codes carried by Error payloads; DISCONNECTED is the one GameClient raises itself when
 * the socket closes.
 */
package com.jaldevik.dwf.model;

public class ErrorCode {
    public static final int NOT_LOGGED_IN = 1;
    public static final int ALREADY_LOGGED_IN = 2;
    public static final int BAD_REQUEST = 3;
    public static final int NOT_PLAYER_TURN = 4;
    public static final int UNKNOWN_UUID = 5;
    public static final int DISCONNECTED = 99;
}
