/*
 * Callback that receives each incoming or error Event that GameClient dispatches to its registered
 * listeners.
 */
package com.jaldevik.dwf.client;

public interface EventListener {

    void onEvent(final Event event);
}
