/*
 * Lists the current player's friends. Each animateIn reloads the layout, registers playerListener
 * and sends one PLAYER request per friend id; each PLAYER reply adds a row to the table on the
 * render thread, so rows appear in the order replies arrive. animateOut unregisters the client
 * listener and the stage listener that load added.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.actors.FriendListItemActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Player;

public class FriendlistOverlay extends Overlay {
    private Table playersTable;
    private ScrollPane scrollPane;
    private InputListener backListener;
    /**
     * Adds a row for every PLAYER event the client passes on while the overlay is registered.
     */
    private EventListener playerListener = new EventListener() {
        @Override
        public void onEvent(final Event event) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (Event.Type.PLAYER.equals(event.type)) {
                        // Assumes PLAYER replies carry a Player.
                        playersTable.add(new FriendListItemActor((Player) event.data)).expandX().fillX().padBottom(20).row();
                    }
                }
            });
        }
    };
    private final DwfGame game = (DwfGame) Gdx.app.getApplicationListener();

    public FriendlistOverlay() {
        super("", true);
    }

    @Override
    public void load() {
        super.load();
        // Drops the previous table, so rows from an earlier opening do not stay on screen.
        clear();
        getTitleLabel().setText(game.i18n.get("friendlist"));
        
        // A new Table on every load; playerListener reads the field, so replies always go to the
        // current table.
        add(scrollPane = new ScrollPane(playersTable = new Table())).expand().fill();

        playersTable.top();
        playersTable.padTop(50);

        backListener = new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if (event.getKeyCode() == Input.Keys.BACK || (event.getKeyCode() == Input.Keys.ESCAPE)) {
                    animateOut();
                    event.cancel();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Stage coordinates checked against the overlay's bounds.
                if (x < getX() || x > (getX() + getWidth()) || y < getY() || y > (getY() + getHeight())) {
                    animateOut();
                    event.cancel();
                    return true;
                }

                return false;
            }
        };

        getStage().addListener(backListener);
    }

    @Override
    public void animateIn() {
        // load runs on every opening, so each one rebuilds the rows and adds its own stage
        // listener, which animateOut removes.
        load();

        super.animateIn();
        // Registered before any request goes out, so the replies to these requests are handled.
        game.client.addEventListener(playerListener);

        // With no player or no friends list, nothing is requested and the table stays empty.
        if (game.getPlayer() != null && game.getPlayer().friends != null) {
            for (FriendRequest friend : game.getPlayer().friends) {
                Event event = new Event();
                event.type = Event.Type.PLAYER;
                // The request data is the friend's id.
                event.data = friend._id;

                game.client.send(event);
            }
        }
    }

    @Override
    public void animateOut() {
        super.animateOut();
        // Replies that arrive after closing no longer add rows.
        game.client.removeEventListener(playerListener);
        // The next animateIn loads a new one.
        getStage().removeListener(backListener);
    }
}
