/*
 * Builds one row of a game list: a 100-by-100 avatar for each player of the game, then a Play or
 * View button chosen by canPlay. Avatars are fetched over the network and tinted by whose turn it
 * is. Either button clears the current game, switches the application to the game screen and asks
 * it to join the game by id. Each frame the row draws itself, then outlines every cell with a
 * ShapeRenderer, which dispose frees along with the avatar textures.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class GameListActorItem extends Table implements Disposable {

    private Game g;
    private ScrollPane scrollPane;
    private ShapeRenderer shapeRenderer;
    private DwfGame game;

    /**
     * Inside the constructor, game is the Game being listed; this.game, and game in the other
     * methods, is the running DwfGame taken from the application listener. A null players array
     * gives a row with only the button.
     */
    public GameListActorItem(Game game, boolean canPlay, ScrollPane scrollPane) {
        this.scrollPane = scrollPane;
        shapeRenderer = new ShapeRenderer();
        this.game = (DwfGame) Gdx.app.getApplicationListener();
        if (game.players != null) {
            for (Player player : game.players) {
                addAvatar(player, game);
            }
        }
        if (canPlay) {
            addPlayButton(game);
        } else {
            addViewButton(game);
        }
    }

    private void addAvatar(final Player player, final Game game) {
        final VisImage image = new VisImage();
        image.setScaling(Scaling.fit);
        // The cell is added before the picture arrives, so the layout keeps a 100-by-100 slot for
        // it; the drawable is set only once the pixmap has loaded.
        add(image).height(100).width(100);
        new NetworkPixmap(player.avatar, new NetworkPixmap.LoadedListener() {
            @Override
            public void onLoaded(Pixmap pixmap) {
                image.setDrawable(new Texture(pixmap));
                // Only the player whose _id equals the game's player_turn stays white; every other
                // avatar takes the inactive tint. The player's _id must not be null here.
                if (!player._id.equals(game.player_turn)) {
                    image.setColor(GameConfig.Theme.INACTIVE_COLOR);
                } else {
                    image.setColor(Color.WHITE);
                }
            }
        });
    }

    private void addPlayButton(final Game gameTojoin) {
        VisTextButton button = new VisTextButton(game.i18n.get("play"));
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The current game is cleared before the switch, and the join goes to whatever
                // screen showScreen left current, cast to GameScreen.
                GameListActorItem.this.game.setCurrentGame(null);
                GameListActorItem.this.game.showScreen(DwfGame.ScreenName.GAME);
                ((GameScreen) GameListActorItem.this.game.getScreen()).joinGame(gameTojoin._id);
            }
        });
        // The button takes the remaining width up to 367 pixels and sits at the right end of the
        // row, after the avatars.
        add(button).expandY().maxWidth(367).height(100).expandX().fillX().right();
    }

    private void addViewButton(final Game gameTojoin) {
        VisTextButton button = new VisTextButton(game.i18n.get("view"));
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameListActorItem.this.game.setCurrentGame(null);
                GameListActorItem.this.game.showScreen(DwfGame.ScreenName.GAME);
                GameScreen gs = ((GameScreen) GameListActorItem.this.game.getScreen());
                // joinGame is only called if a screen is current after the switch.
                if (gs != null) {
                    gs.joinGame(gameTojoin._id);
                }
            }
        });
        add(button).expandY().maxWidth(367).height(100).expandX().fillX().right();
    }

    /**
     * Frees the outline renderer and the avatars' textures, once the row is no longer shown.
     */
    @Override
    public void dispose() {
        shapeRenderer.dispose();
        for (Cell cell : getCells()) {
            if (cell.getActor() instanceof VisImage) {
                NetworkPixmap.dispose(((VisImage) cell.getActor()).getDrawable());
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // The batch is ended for the line pass and begun again at the end, since the caller
        // expects it open when draw returns. The renderer borrows the batch's projection so the
        // outlines land where the cells were drawn.
        batch.end();
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
        for (Cell cell : getCells()) {
            // Cell positions are local to this table, so the table and scroll pane offsets are
            // added to place each outline in the batch's projection. While the list draws its rows,
            // getX/getY already hold the list's own position, which the scroll pane sets from the
            // scroll amount, so the outlines follow the scrolled rows.
            shapeRenderer.rect(getX() + scrollPane.getX() + cell.getActorX(), getY() + scrollPane.getY() + cell.getActor().getY(), cell.getActor().getWidth(), cell.getActor().getHeight());
        }
        shapeRenderer.end();
        batch.begin();
    }
}
