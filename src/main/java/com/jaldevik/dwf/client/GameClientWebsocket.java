/*
 * Thin WebSocketClient subclass that forwards each text message and each close to a single
 * MessageListener and logs when the connection opens. Errors are swallowed by the empty onError.
 */
package com.jaldevik.dwf.client;

import com.badlogic.gdx.Gdx;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class GameClientWebsocket extends WebSocketClient {

    private MessageListener listener;

    public GameClientWebsocket(URI uri, MessageListener listener) {
        super(uri);
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Gdx.app.log(GameClientWebsocket.class.getName(), "GameClient socket connected");
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        listener.onClose();
    }

    @Override
    public void onError(Exception ex) {}

    /**
     * Implemented by GameClient, whose onMessage parses the text and whose onClose reports a
     * disconnection.
     */
    public static interface MessageListener {
        void onMessage(String message);
        void onClose();
    }

}
