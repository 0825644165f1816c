/*
 * Builds one leaderboard entry: the avatar, the rank, then a block with the score above the
 * username, and draws coloured panels and outlines around them. The avatar starts as a placeholder
 * texture and is swapped for the player's picture when NetworkPixmap reports it loaded. Rank and
 * score come from the player's ranking under the given key, or 0 when there is none. The
 * ShapeRenderer is handed in and shared with the list, and dispose frees only the avatar's
 * texture.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.model.Ranking;
import com.jaldevik.dwf.screens.LobbyScreen;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class LeaderBoardPlayerActor extends Table implements Disposable {
    /**
     * Not owned by this entry; dispose leaves it alone.
     */
    private ShapeRenderer shapeRenderer;
    private DwfGame game;
    private VisImage avatar;
    private VisLabel username;
    private VisLabel score;
    private VisLabel rank;

    public LeaderBoardPlayerActor(final Player player, String rankingKey, ShapeRenderer shapeRenderer) {
        this.shapeRenderer = shapeRenderer;
        game = (DwfGame)Gdx.app.getApplicationListener();


        avatar = new VisImage();
        new NetworkPixmap(player.avatar, new NetworkPixmap.LoadedListener() {
            @Override
            public void onLoaded(Pixmap pixmap) {
                Texture texture = new Texture(pixmap);
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                // The drawable being replaced, normally the placeholder texture, is freed before
                // the loaded picture takes its place.
                NetworkPixmap.dispose(avatar.getDrawable());
                avatar.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));

            }
        });
        // Shown until the network picture loads.
        Texture texture = new Texture(NetworkPixmap.placeholder);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        avatar.setDrawable(texture);
        username = new VisLabel(player.username);


        // Stays null when the player has no rankings or none under rankingKey; score and rank then
        // show 0.
        Ranking ranking = null;
        if (player.ranking != null) {
            ranking = player.ranking.get(rankingKey);
        }

        // Spaces pad the numbers inside their labels: a score of 42 shows as two spaces, 42, then
        // one space.
        score = new VisLabel("  " + String.valueOf(ranking != null ? ranking.score : 0L) + " ");
        rank = new VisLabel(" " + String.valueOf(ranking != null ? ranking.position : 0L) + " ");

        avatar.setScaling(Scaling.fit);

        username.setFontScale(0.9f);
        username.setEllipsis(true);
        username.setColor(Color.LIGHT_GRAY);
        username.setAlignment(Align.topLeft);


        score.setFontScale(0.8f);
        score.setAlignment(Align.right);
        rank.setFontScale(1.1f);
        rank.setAlignment(Align.center);

        score.setColor(GameConfig.Theme.COLOR_1);

        left();
        add(avatar).width(100).height(100).fillY();
        long position = (ranking != null) ? ranking.position : 0;
        // wider rank column for larger position numbers
        long rankWidth = position > 10000 ? 90 : position > 1000 ? 80 : position > 100 ? 70 : 50;
        add(rank).minWidth(rankWidth).fillY();

        Table infoTable = new Table();
        infoTable.add(score).minWidth(65).height(30).right().top().row();

        infoTable.left().top();
        // A cell width of 0 keeps a long name from widening the entry; expand and fill give it the
        // leftover space, and the ellipsis cuts off whatever does not fit.
        infoTable.add(username).width(0).padLeft(10).padTop(4).expand().fill().top().left();
        add(infoTable).expand().fill();

        avatar.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                ((LobbyScreen)game.getScreen()).showPlayer(player);
            }
        });
    }

    /**
     * Frees the avatar's texture, once the entry is no longer shown.
     */
    @Override
    public void dispose() {
        NetworkPixmap.dispose(avatar.getDrawable());
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Filled panels go under the children: COLOR_4 behind avatar and rank, COLOR_3 behind the
        // info block, 25 pixels wider than the username, and COLOR_2 behind the score.
        batch.end();
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_4);
        shapeRenderer.rect(getX(), getY(), avatar.getWidth() + rank.getWidth(), getHeight() );
        shapeRenderer.setColor(GameConfig.Theme.COLOR_3);
        shapeRenderer.rect(getX() + avatar.getWidth() + rank.getWidth(), getY() , username.getWidth() + 25, getHeight() );
        shapeRenderer.setColor(GameConfig.Theme.COLOR_2);
        // The score panel starts at the info block's left edge plus the username width and 25,
        // less the score width and 6. With a 200-wide name and a 60-wide score it starts 159
        // pixels into the info block.
        shapeRenderer.rect(getX() + avatar.getWidth() + rank.getWidth() + username.getWidth() + 15 + 10 - score.getWidth() - 6, getY() + score.getY(), score.getWidth(), score.getHeight());




        shapeRenderer.end();
        batch.begin();
        super.draw(batch, parentAlpha);
        // The batch is ended again after the children draw, so the outlines sit on top: a border
        // round the entry, a line after the avatar and a box round the score.
        batch.end();
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
        shapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
        shapeRenderer.line(getX() + avatar.getWidth(), getY(), getX()+avatar.getWidth(), getY() + getHeight());
        shapeRenderer.rect(getX() + avatar.getWidth() + rank.getWidth() + username.getWidth() + 15 + 10 - score.getWidth() - 6, getY() + score.getY(), score.getWidth(), score.getHeight());
        shapeRenderer.end();
        batch.begin();
    }
}
