/*
 * Shows the current player's won asynchronous games in a scrolling list with its play buttons
 * hidden. load sizes the overlay, asks the server for the player's games with a WON filter,
 * registers for replies and puts a stage listener in place that closes it on back, escape or a
 * touch outside. A MY_GAMES reply is handled on the render thread, narrowed to async WON games and
 * handed to the list after a short delay. animateOut undoes both registrations and uses the stage
 * listener that load created, so load must run before animateOut.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.actors.GameListActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.model.Game;

import java.util.ArrayList;
import java.util.List;

public class AsyncGamesHistoryOverlay extends Overlay implements EventListener {
    /**
     * Cast from the running application, so the overlay can only be built once Gdx.app is set up
     * with a DwfGame.
     */
    private final DwfGame game = (DwfGame) Gdx.app.getApplicationListener();
    private GameListActor gameListActor = new GameListActor();
    private InputListener backListener;

    public AsyncGamesHistoryOverlay() {
        super("", true);

        // The list's scroll pane is the overlay table's only cell; draw relies on that cell
        // existing.
        add(gameListActor.getScrollPane()).top().expand().fill();
        gameListActor.setPlayButtonVisibility(false);
        getTitleLabel().setText(game.i18n.get("history"));
    }

    @Override
    public void load() {
        super.load();

        // Fixed size, set on every load.
        setSize(698.1818f, 853.3333f);

        Event event = new Event();
        event.type = Event.Type.MY_GAMES;
        // The request carries the state filter; onEvent checks both type and state again, so any
        // other games in a reply are dropped on this side.
        event.data = Game.State.WON;

        game.client.send(event);
        game.client.addEventListener(this);

        backListener = new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // Back closes the overlay whenever it is pressed, but escape only while the
                // overlay is visible.
                if (event.getKeyCode() == Input.Keys.BACK || (event.getKeyCode() == Input.Keys.ESCAPE && isVisible())) {
                    animateOut();
                    event.cancel();
                    // The list model is dropped on close; the next load fills it again from a
                    // fresh reply.
                    gameListActor.setModel(null);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The listener sits on the stage, so x and y are stage coordinates tested against
                // the overlay's bounds. Example: at x=100 with width 698, a touch at x=50 closes
                // the overlay, while one at x=300 falls through.
                if (x < getX() || x > (getX() + getWidth()) || y < getY() || y > (getY() + getHeight())) {
                    if (isVisible()) {
                        animateOut();
                        event.cancel();
                        gameListActor.setModel(null);
                        return true;
                    } else {
                        return false;
                    }
                }

                // Touches inside return false, so the list and its scroll pane still receive them.
                return false;
            }
        };

        getStage().addListener(backListener);
    }

    /**
     * Closed, the overlay no longer takes keys, touches or replies; load adds them again.
     */
    @Override
    public void animateOut() {
        super.animateOut();
        getStage().removeListener(backListener);
        game.client.removeEventListener(this);
    }

    @Override
    public void onEvent(final Event event) {
        // postRunnable runs the body on the render thread, where actors can be changed.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (Event.Type.MY_GAMES.equals(event.type)) {
                    // Assumes MY_GAMES replies carry a Game array.
                    Game[] gs = (Game[]) event.data;
                    final List<Game> keep = new ArrayList<Game>();

                    for (Game g : gs) {
                        // Calling equals on the literal keeps a game whose type is null from
                        // throwing; that game is just skipped.
                        if ("async".equals(g.type) && Game.State.WON.equals(g.state)) {
                            keep.add(g);
                        }
                    }

                    // The filtered list is shown 0.4 seconds later through libGDX's Timer; keep is
                    // final so the task can capture it.
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            gameListActor.setModel(keep);
                        }
                    }, 0.4f);
                }
            }
        });
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Nothing is drawn while the table has no cells.
        if (getCells().size == 0) return;

        super.draw(batch, parentAlpha);
    }
}
