/*
 * Declares a source of messaging tokens delivered through a TokenListener.
 */
package com.jaldevik.dwf.utils;

public interface Messaging {

    public interface TokenListener {
        void onToken(String token);
    }

    void setTokenListener(TokenListener listener);
}
