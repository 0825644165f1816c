/*
 * Shows the signed-in player's avatar, name, rank and points in one bar, with the numbers taken
 * from a time frame the user can cycle. The constructor builds the nested tables and registers
 * three listeners. A click on the right block cycles the time frame, a click on the avatar opens
 * the player in the lobby, and a client PLAYER event for the same `_id` calls `setPlayer` again.
 * `setPlayer` must run before any time frame change, because `setRanking` reads the stored player.
 * The current time frame key lives only in the time frame label's user object.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.model.Ranking;
import com.jaldevik.dwf.screens.LobbyScreen;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class PlayerBarActor extends Table {
    private Player player;
    /**
     * Read only once, when the constructor sizes the avatar cell, so changing it afterwards does
     * not resize the avatar.
     */
    public float size = 128;
    private DwfGame game;
    private VisLabel nameDisplay;
    private VisImage avatar;
    private Table scoreTable;
    private VisLabel scoreDisplay;
    private Table rankTable;
    private VisLabel rankDisplay;

    private Table rightTable;
    private VisLabel timeFrameDisplayed;

    private ShapeRenderer shapeRenderer;

    public PlayerBarActor() {
        // The cast requires the application listener to be a `DwfGame`; `i18n`, `client` and
        // `getPlayer` all come from it.
        game = (DwfGame) Gdx.app.getApplicationListener();

        avatar = new VisImage();
        avatar.setScaling(Scaling.fit);
        // Scaling.fit keeps the avatar's aspect ratio inside the fixed size by size cell.
        add(avatar).width(size).height(size).left();

        nameDisplay = new VisLabel("namedisplay");
        nameDisplay.setAlignment(Align.center);
        // With both wrap and ellipsis set, a long name breaks over lines inside the expanding
        // middle cell instead of pushing the right block out.
        nameDisplay.setEllipsis(true);
        nameDisplay.setWrap(true);
        add(nameDisplay).expand().fill();

        VisLabel scoreLabel = new VisLabel("Points");
        scoreDisplay = new VisLabel("scoredisplay");
        scoreLabel.setAlignment(Align.center);
        scoreLabel.setFontScale(0.8f);
        scoreDisplay.setFontScale(1.5f);
        scoreTable = new Table();
        scoreDisplay.setAlignment(Align.center);
        scoreTable.add(scoreDisplay).expand().fill().row();
        scoreTable.add(scoreLabel).expandX().fillX().center().padBottom(6).row();

        rankDisplay = new VisLabel("");
        VisLabel rankLabel = new VisLabel(game.i18n.get("rank"));
        rankLabel.setFontScale(0.8f);
        rankTable = new Table();
        rankDisplay.setFontScale(1.5f);
        // The filter is set on the font's texture itself, so it applies to every draw of that
        // texture, not only to this label.
        rankDisplay.getStyle().font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear);
        rankDisplay.setAlignment(Align.center);
        rankTable.add(rankDisplay).expand().fill().row();
        rankTable.add(rankLabel).padBottom(6).expandX().fillX().center().row();

        rankLabel.setAlignment(Align.center);


        rightTable = new Table();

        timeFrameDisplayed = new VisLabel(game.i18n.get("timeframe_all"));
        // The colspan of 2 lets the time frame label span both the rank and the score columns of
        // the row below.
        rightTable.add(timeFrameDisplayed).colspan(2).expandX().fillX().center().row();
        timeFrameDisplayed.setFontScale(0.7f);
        timeFrameDisplayed.setAlignment(Align.center);
        // Both columns get the same minimum width, so rank and score stay side by side at equal
        // width.
        rightTable.add(rankTable).right().minWidth(153.6f).fill();
        rightTable.add(scoreTable).right().minWidth(153.6f).fill();

        add(rightTable).right().fill();

        shapeRenderer = new ShapeRenderer();

        // The listener sits on the whole right table, so a click on the label, the rank or the
        // score cycles the time frame.
        rightTable.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleTimeFrame();
            }
        });

        avatar.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The cast requires the current screen to be a `LobbyScreen`; the null check only
                // covers the case where no screen is set.
                LobbyScreen lobby = (LobbyScreen) game.getScreen();
                if(lobby != null){
                    // This shows the game's current player, not the player stored by `setPlayer`.
                    lobby.showPlayer(game.getPlayer());
                }
            }
        });

        // An update is applied only when it matches the game's current player by `_id` and the bar
        // is visible. A hidden bar keeps its old data until `setPlayer` is called again.
        game.client.addEventListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                if(Event.Type.PLAYER.equals(event.type)) {
                    Player p = (Player) event.data;
                    if(p != null && game.getPlayer() != null &&
                            game.getPlayer()._id.equals(p._id) &&
                            PlayerBarActor.this.isVisible()) {
                        // Calling `setPlayer` again reloads the avatar and keeps the time frame
                        // already shown.
                        setPlayer(p);
                    }
                }
            }
        });
    }

    /**
     * Cycles all -> daily -> weekly -> monthly -> all. The key is read from the label's user
     * object, which setPlayer and setTimeFrame store.
     */
    private void toggleTimeFrame() {
        // While the user object is still null, before the first `setPlayer`, none of the branches
        // match and a click does nothing.
        if("all".equals(timeFrameDisplayed.getUserObject())) {
            setTimeFrame("daily");
        }
        else if("daily".equals(timeFrameDisplayed.getUserObject())) {
            setTimeFrame("weekly");
        }
        else if("weekly".equals(timeFrameDisplayed.getUserObject())) {
            setTimeFrame("monthly");
        }
        else if("monthly".equals(timeFrameDisplayed.getUserObject())) {
            setTimeFrame("all");
        }
    }

    /**
     * Builds the i18n key from the frame name, for example "weekly" becomes "timeframe_weekly". It
     * stores the name for `toggleTimeFrame` and `setPlayer`, then refreshes the numbers.
     */
    public void setTimeFrame(String timeFrame) {
        timeFrameDisplayed.setText(game.i18n.get("timeframe_" + timeFrame));
        timeFrameDisplayed.setUserObject(timeFrame);
        setRanking(timeFrame);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch has to be ended before the `ShapeRenderer` starts and begun again afterwards.
        // The caller expects it to still be drawing when this method returns.
        batch.end();
        // draw background
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Child x positions are local to this table, while y comes from the bar itself. The shapes
        // therefore line up when the bar sits at x = 0, which the outline drawn later also takes.
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_3);
        shapeRenderer.rect(nameDisplay.getX(), this.getY(), nameDisplay.getWidth(), nameDisplay.getHeight());

        shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
        // Draws a 50-unit strip starting at the top of the score table and spanning the whole
        // right table, behind the time frame label.
        shapeRenderer.rect(rightTable.getX(), this.getY() + scoreTable.getHeight(), rightTable.getWidth(), 50);

        shapeRenderer.setColor(GameConfig.Theme.COLOR_2);
        // Rank and score tables are children of `rightTable`, so the `rightTable` x is added to
        // their local x.
        shapeRenderer.rect(scoreTable.getX() + rightTable.getX(), this.getY(), scoreTable.getWidth(), scoreTable.getHeight());

        shapeRenderer.setColor(GameConfig.Theme.COLOR_4);
        shapeRenderer.rect(rankTable.getX() + rightTable.getX(), this.getY(), rankTable.getWidth(),rankTable.getHeight());
        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);

        batch.begin();

        // The widgets are drawn after the filled backgrounds so they sit on top of them, and
        // before the outlines so the lines cover their edges.
        super.draw(batch, parentAlpha);

        batch.end();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
        shapeRenderer.rect(0, this.getY(), this.getWidth(), this.getHeight());
        // Vertical dividers at the left edge of the name cell and at the left edge of the right
        // block.
        shapeRenderer.line(nameDisplay.getX(), this.getY(), nameDisplay.getX(), this.getY() + nameDisplay.getHeight());
        shapeRenderer.line(rightTable.getX(), this.getY(), rightTable.getX(), this.getY() + rightTable.getHeight());
        shapeRenderer.end();

        batch.begin();
    }

    /**
     * The placeholder is shown at once; the network avatar replaces it when onLoaded runs, and
     * each avatar frees the one it replaces. Scores shown are those of the time frame shown, the
     * all-time ones the first time.
     */
    public void setPlayer(Player player) {
        // The listener keeps a reference to the `avatar` field, so whatever drawable is current
        // when `onLoaded` runs gets disposed and replaced.
        new NetworkPixmap(player.avatar, new NetworkPixmap.LoadedListener() {
            @Override
            public void onLoaded(Pixmap pixmap) {
                Texture texture = new Texture(pixmap);
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                NetworkPixmap.dispose(avatar.getDrawable());
                avatar.setDrawable(texture);
            }
        });
        Texture texture = new Texture(NetworkPixmap.placeholder);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        NetworkPixmap.dispose(this.avatar.getDrawable());
        this.avatar.setDrawable(texture);
        this.player = player;
        setTimeFrame(timeFrameDisplayed.getUserObject() != null ? (String) timeFrameDisplayed.getUserObject() : "all");
    }

    /**
     * Looks the ranking up by frame name. If the map or that entry is missing, score and rank both
     * show 0; for example, a player with only a "daily" entry shows 0 and 0 under "weekly". The
     * name is refreshed here too.
     */
    private void setRanking(String timeFrame) {
        Ranking ranking = null;
        if(this.player.ranking != null) {
            ranking = this.player.ranking.get(timeFrame);
        }
        scoreDisplay.setText(String.valueOf(ranking != null ? ranking.score : 0));
        nameDisplay.setText(this.player.username);
        rankDisplay.setText(String.valueOf(ranking != null ? ranking.position : 0));
    }
}
