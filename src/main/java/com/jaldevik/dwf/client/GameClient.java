/*
 * Connects the app to the game server over a websocket, queuing outgoing events and turning
 * incoming JSON messages into typed Events for listeners. The first send starts a background
 * thread that connects, then drains outQueue one event at a time, serializing each with Jackson
 * and reconnecting when the socket is closed. Incoming text arrives through the MessageListener
 * callbacks, is split into type and data, parsed by processEventData into the model class chosen
 * by type, and handed to every registered listener. A closed connection reaches listeners as an
 * ERROR event with ErrorCode.DISCONNECTED.
 */
package com.jaldevik.dwf.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Disposable;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.ErrorCode;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Hand;
import com.jaldevik.dwf.model.Player;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

public class GameClient implements Disposable, GameClientWebsocket.MessageListener {

    /**
     * Iterated in onMessage and dispatchError on the websocket's thread, while add and remove run
     * on the caller's thread.
     */
    private List<EventListener> listeners;
    /**
     * volatile because reconnectSocket swaps in a new socket on the event thread while dispose
     * reads the field from another thread.
     */
    private volatile GameClientWebsocket clientWebsocket;
    /**
     * Unbounded queue filled by send and drained only by the event thread, so events normally
     * leave in send order.
     */
    private LinkedBlockingQueue<Event> outQueue;
    private Thread eventThread;
    private ObjectMapper om = new ObjectMapper();
    private DwfGame game;

    public GameClient(DwfGame game) {

        this.game = game;
        this.listeners = new ArrayList<>();
        this.outQueue = new LinkedBlockingQueue<>();

        try {
            // On a malformed URI the exception is printed and clientWebsocket stays null.
            this.clientWebsocket = new GameClientWebsocket(serverUri(), this);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The preference "server_url" of the app's preferences wins over GameConfig.SERVER_URL.
     */
    private URI serverUri() throws URISyntaxException {
        return new URI(game.preferences.getString("server_url", GameConfig.SERVER_URL));
    }

    public void addEventListener(EventListener listener) {
        this.listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        this.listeners.remove(listener);
    }

    private void startEventThread() {
        // Connecting on this thread keeps send from ever blocking on the network.
        eventThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clientWebsocket.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs even if connectBlocking was interrupted or failed; the first queued event
                // then finds the socket closed and triggers a reconnect.
                processQueue();
            }
        });
        eventThread.start();
    }

    private void stopEventThred() {
        if (eventThread != null && eventThread.isAlive()) {
            eventThread.interrupt();
        }
    }

    private void processQueue() {
        try {
            // isAlive is true while this very thread runs, so the loop ends only through the
            // InterruptedException that take throws when dispose interrupts the thread.
            while (eventThread.isAlive()) {
                Event event = outQueue.take();
                try {
                    // Reopening here keeps a queued event from being sent into a connection the
                    // server dropped while the queue was idle.
                    if (!clientWebsocket.isOpen()) {
                        reconnectSocket();
                    }
                    clientWebsocket.send(this.om.writeValueAsString(event));
                } catch (JsonProcessingException e) {
                    // An event that cannot be serialized is printed and dropped.
                    e.printStackTrace();
                } catch (WebsocketNotConnectedException e) {
                    // The event goes back at the tail, so it is sent after any events queued
                    // meanwhile.
                    outQueue.put(event);
                    reconnectSocket();
                }
            }
        } catch (InterruptedException e) {}

        Gdx.app.log(GameClient.class.getName(), "Outgoing event queue stopped");
    }

    /**
     * Builds a fresh GameClientWebsocket from the current server URI rather than reopening the old
     * one, and connects it synchronously on the event thread.
     */
    private void reconnectSocket() {

        if (this.clientWebsocket != null) {
            // Closing an open old socket fires its onClose callback, so listeners get a
            // DISCONNECTED error on each such reconnect.
            this.clientWebsocket.close();
        }
        try {
            this.clientWebsocket = new GameClientWebsocket(serverUri(), this);
            try {
                this.clientWebsocket.connectBlocking();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Gdx.app.log(GameClient.class.getName(), "Reconnecting socket ...");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call starts the event thread; later events just wait in the queue until the
     * connection is up.
     */
    public void send(Event event) {

        if (eventThread == null) {
            startEventThread();
        }

        try {
            outQueue.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {

        if (eventThread != null) {
            eventThread.interrupt();
            if (clientWebsocket.isOpen()) {
                clientWebsocket.close();
            }
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            Iterator<Map.Entry<String, JsonNode>> rootNodeIt = om.readTree(message).fields();

            String type = null;
            JsonNode data = null;

            while (rootNodeIt.hasNext()) {
                Map.Entry<String, JsonNode> rootNodeEl = rootNodeIt.next();
                if ("type".equals(rootNodeEl.getKey())) {
                    type = rootNodeEl.getValue().asText();
                } else if ("data".equals(rootNodeEl.getKey())) {
                    data = rootNodeEl.getValue();
                }
            }

            Event event = new Event();
            event.type = type;
            event.data = processEventData(type, data);

            for (EventListener listener : listeners) {
                listener.onEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {
        // Disconnection becomes an ordinary ERROR event with a localized message, so listeners
        // handle it like a server error.
        dispatchError(ErrorCode.DISCONNECTED, game.i18n.get("error_disconnected_message"));
        Gdx.app.log(GameClient.class.getName(), "Connection closed");
    }

    private void dispatchError(int code, String message) {
        Event errorEvent = new Event();
        errorEvent.type = Event.Type.ERROR;
        errorEvent.data = new com.jaldevik.dwf.model.Error(code, message);
        for (EventListener listener : listeners) {
            listener.onEvent(errorEvent);
        }
    }

    /**
     * Maps a type to its model class: LOGIN and PLAYER share Player, JOIN and TURN share Game,
     * FRIEND and UNFRIEND share FriendRequest. Types with no mapping, such as score or chat,
     * return the raw JsonNode unchanged.
     */
    public static Object processEventData(String eventType, JsonNode data) throws JsonProcessingException {
        if (Event.Type.LOGIN.equals(eventType)) {
            return parse(data, Player.class);
        } else if (Event.Type.HAND.equals(eventType)) {
            return parse(data, Hand.class);
        } else if (Event.Type.JOIN.equals(eventType)) {
            return parse(data, Game.class);
        } else if (Event.Type.PLAY.equals(eventType)) {
            return parse(data, DominoPlay.class);
        } else if (Event.Type.LEADERBOARD.equals(eventType)) {
            return parse(data, Player[].class);
        } else if (Event.Type.BONUS.equals(eventType)) {
            return parse(data, Bonus[].class);
        } else if (Event.Type.ERROR.equals(eventType)) {
            return parse(data, com.jaldevik.dwf.model.Error.class);
        } else if (Event.Type.TURN.equals(eventType)) {
            return parse(data, Game.class);
        } else if (Event.Type.FRIEND.equals(eventType) || Event.Type.UNFRIEND.equals(eventType)) {
            return parse(data, FriendRequest.class);
        } else if (Event.Type.PLAYER.equals(eventType)) {
            return parse(data, Player.class);
        } else if (Event.Type.MY_GAMES.equals(eventType)) {
            return parse(data, Game[].class);
        }
        return data;
    }

    /**
     * Returns null instead of throwing when the JSON does not fit clazz, so the listener receives
     * an Event whose data is null.
     */
    public static <T> T parse(JsonNode json, Class<T> clazz) {
        ObjectMapper om = new ObjectMapper(new JsonFactory());

        T value = null;
        try {
            value = om.treeToValue(json, clazz);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } finally {
            return value;
        }
    }
}
