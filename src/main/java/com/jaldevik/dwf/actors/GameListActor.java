/*
 * A vertical list of games. The table wraps itself in a ScrollPane with horizontal scrolling
 * turned off, so callers place getScrollPane on the stage rather than the table. setModel builds
 * one GameListActorItem row per game and disposes the rows it replaces.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.model.Game;

import java.util.LinkedList;
import java.util.List;

public class GameListActor extends Table {

    private DwfGame game =  (DwfGame)Gdx.app.getApplicationListener();
    private ScrollPane scrollPane;
    private LinkedList<GameListActorItem> items;
    private boolean showPlayButton;

    public GameListActor() {
        super();

        scrollPane = new ScrollPane(this);
        scrollPane.setScrollingDisabled(true, false);

        items = new LinkedList<GameListActorItem>();
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Read only by setModel, so it affects only rows built by the next setModel call.
     */
    public void setPlayButtonVisibility(boolean visibility){
        this.showPlayButton = visibility;
    }

    public void setModel(List<Game> games) {
        // Replaces (and frees) every row; null leaves the list empty. top() keeps a short list at
        // the top of the pane.
        clear();
        top();
        for (GameListActorItem item : items) {
            item.dispose();
        }
        items.clear();
        if(games == null) return;

        // Each row is given the scroll pane and stretched across the full width, one per line.
        for (Game game : games) {
            items.add(new GameListActorItem(game, showPlayButton, scrollPane));
            add(items.getLast()).expandX().fillX().row();
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }
}
