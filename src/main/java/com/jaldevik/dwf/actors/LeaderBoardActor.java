/*
 * Lists leaderboard players two to a row inside its own scroll pane and asks for more pages as the
 * user scrolls. Scrolling past 70% runs the onNextPageNeeded callback once; toggledNextPage then
 * blocks further calls until addPlayers reports a full page and nextPage advances. A short page
 * leaves the flag set, which ends paging. One ShapeRenderer is shared by the list's background and
 * all its entries.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Player;
import com.kotcrab.vis.ui.widget.VisScrollPane;

import java.util.LinkedList;
import java.util.List;

public class LeaderBoardActor extends Table {
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();
    private List<LeaderBoardPlayerActor> playerActors;
    private ShapeRenderer shapeRenderer;
    private VisScrollPane scrollPane;
    private int nextPage = 0;
    /**
     * True while a page request is pending or after the last page has come in; it keeps the
     * callback from firing on every scroll event.
     */
    private boolean toggledNextPage = false;
    private Runnable onNextPageNeeded;

    public LeaderBoardActor() {
        playerActors = new LinkedList<>();
        scrollPane = new VisScrollPane(this);

        // Removing the vertical scroll drawables hides the scrollbar; scrolling still works. The
        // pane gets its own copy of the skin's style, which other scroll panes share.
        scrollPane.setStyle(new ScrollPane.ScrollPaneStyle(scrollPane.getStyle()));
        scrollPane.getStyle().vScroll = null;
        scrollPane.getStyle().vScrollKnob = null;
        shapeRenderer = new ShapeRenderer();

        scrollPane.addListener(new EventListener() {
            @Override
            public boolean handle(Event event) {
                // Example: with the pane scrolled to 0.75 and no request pending, the callback
                // runs once and the flag is set.
                if (scrollPane.getScrollPercentY() > 0.7 && onNextPageNeeded != null && !toggledNextPage) {
                    toggledNextPage = true;
                    onNextPageNeeded.run();
                }

                // Returns false so the event is not marked handled.
                return false;
            }
        });
    }

    public VisScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Resets paging so the next request starts again at page 0, and frees the entries removed.
     */
    public void clearLeaderboard() {
        clear();
        nextPage = 0;
        toggledNextPage = false;
        // Entries are disposed before the list is emptied; the shared renderer stays with this
        // actor.
        for (LeaderBoardPlayerActor actor : playerActors) {
            actor.dispose();
        }
        playerActors.clear();
    }

    public void addPlayers(Player[] players, String rankingKey) {
        for (Player player : players) {
            LeaderBoardPlayerActor actor = new LeaderBoardPlayerActor(player, rankingKey, shapeRenderer);
            playerActors.add(actor);

            add(actor).expandX().fillX();
            // A row is closed after each even entry, counted across pages, so entries 1 and 2
            // share a row, then 3 and 4, giving two columns.
            if (playerActors.size() > 1 && playerActors.size() % 2 == 0) {
                row();
            }

        }

        // A page shorter than max_leaderboard_players is the last one. With a limit of 20, a page
        // of 12 leaves nextPage as it is and blocks further requests, while a page of 20 advances
        // nextPage and lets the scroll check fire again.
        if (players.length == 0 || players.length < GameConfig.getInstance().getLong("max_leaderboard_players")) {
            toggledNextPage = true;
        } else {
            nextPage++;
            toggledNextPage = false;
        }

    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.end();
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
        // Fills the whole list area with COLOR_1 before the entries draw over it.
        shapeRenderer.rect(0, 0, getWidth(), getHeight());
        shapeRenderer.end();
        batch.begin();
        super.draw(batch, parentAlpha);
    }

    public int nextPage() {
        return nextPage;
    }

    public void setOnNextPageNeeded(Runnable onNextPageNeeded) {
        this.onNextPageNeeded = onNextPageNeeded;
    }
}
