/*
 * Shows the end-of-round ranking. setScores fills four player rows, and the local player's
 * zero-based position decides how many of three stars are gold and which points text appears.
 * animateIn plays staggered pop animations on the gold stars. It also puts a stage listener in
 * place that dismisses the overlay on back keys or outside touches, once dismissing is allowed.
 * animateOut removes that listener and spins the gold stars, while act advances a progress bar
 * from the time elapsed against the configured delay between rounds. load must run before
 * setScores, and setScores before animateIn, because each reads the rows, stars and position set
 * up by the one before.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.model.Score;
import com.jaldevik.dwf.utils.GraphicUtils;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisProgressBar;

import java.util.LinkedList;
import java.util.List;

public class RankingOverlay extends Overlay {
    private DwfGame game;
    /**
     * Three star images: index 0 on the left, 1 the wider middle star, 2 on the right. Gold stars
     * are always filled from index 0 upward.
     */
    private List<VisImage> rankingStars;
    private List<Row> rows;
    private Texture star;
    private Texture greyStar;
    private Label scoreDisplay;
    /**
     * Zero-based rank of the local player in the scores, where 0 is first place. It decides which
     * stars are gold, which are animated in and which spin out. It keeps its previous value, 0
     * after load, if the local player is not among the scores.
     */
    private int playerPosition;
    private InputListener inputBackListener;
    /**
     * Gates both dismiss paths of inputBackListener, and is false until setIsDismissable(true) is
     * called.
     */
    private boolean isDismissable;
    private VisProgressBar nextGameProgresssBar;
    /**
     * Milliseconds since the last animateIn; reset there and grown in act.
     */
    private float elapsedTimeSinceVisible;

    public RankingOverlay() {
        super("", true);

        this.game = (DwfGame) Gdx.app.getApplicationListener();

        this.getTitleLabel().setText(game.i18n.get("finished_round"));
    }

    @Override
    public void load() {
        super.load();

        this.rankingStars = new LinkedList<VisImage>();
        this.star = new Texture(Gdx.files.internal("icons/star.png"));
        this.greyStar = new Texture(Gdx.files.internal("icons/grey-star.png"));

        this.star.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        this.greyStar.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // All three stars start on the gold texture; setupRankingStars later greys the ones the
        // player did not earn.
        this.rankingStars.add(new VisImage(new TextureRegion(this.star)));
        this.rankingStars.add(new VisImage(new TextureRegion(this.star)));
        this.rankingStars.add(new VisImage(new TextureRegion(this.star)));

        // fill keeps the star's aspect ratio while scaling it to cover the width its cell gets
        // below.
        this.rankingStars.get(0).setScaling(Scaling.fill);
        this.rankingStars.get(1).setScaling(Scaling.fill);
        this.rankingStars.get(2).setScaling(Scaling.fill);

        this.scoreDisplay = new VisLabel();

        Table rankingStarsTable = new Table();
        rankingStarsTable.padTop(40);
        // Widths come from the overlay's width at the time load runs. With a width of 550, the
        // outer stars get 100 and the middle one 137.5, and the middle cell's padBottom of 30
        // lifts it above its neighbours.
        rankingStarsTable.add(this.rankingStars.get(0)).center().width(getWidth() / 5.5f).padLeft(15);
        rankingStarsTable.add(this.rankingStars.get(1)).center().width(getWidth() / 4f).padBottom(30).padLeft(15);
        rankingStarsTable.add(this.rankingStars.get(2)).center().width(getWidth() / 5.5f).padLeft(15);
        // Reorders drawing within the star table so the right star is drawn first and the left
        // star last, on top, where scaled stars overlap.
        this.rankingStars.get(0).setZIndex(2);
        this.rankingStars.get(1).setZIndex(1);
        this.rankingStars.get(2).setZIndex(0);

        add(rankingStarsTable).fillX().padBottom(40);
        row();
        add(this.scoreDisplay).expandX().center().padBottom(80);
        row();

        // One row per score index: setScores writes row i for the score at index i and shows it as
        // rank i + 1.
        this.rows = new LinkedList<Row>();

        rows.add(new Row());
        rows.add(new Row());
        rows.add(new Row());
        rows.add(new Row());

        for(Row row : rows) {
            left();
            add(row).expandX().fillX().padLeft(30).padBottom(30).padRight(30).row();
        }

        this.playerPosition = 0;

        // The listener is added to the stage in animateIn and removed in animateOut, so it acts
        // only while the overlay is showing. Each handler cancels the event and returns true only
        // when it dismisses, so other keys and touches pass on to the rest of the stage.
        inputBackListener = new InputListener() {
            @Override
            public boolean keyUp (InputEvent event, int keycode) {
                // Back key codes
                if( (event.getKeyCode() == Input.Keys.BACK || event.getKeyCode() == 131) && isDismissable) {
                    animateOut();
                    event.cancel();
                    return true;
                }
                return false;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // x and y are in the frame of the stage root the listener sits on, and any touch
                // outside this overlay's rectangle counts as a dismiss request.
                if( (x < getX() || x > getX() + getWidth() || y < getY() || y > getY() + getHeight()) && isDismissable) {
                    animateOut();
                    event.cancel();
                    return true;
                }
                return false;
            }
        };

        // The bar runs from 0 to 1 in steps of 0.001, and act feeds it elapsed time over the round
        // delay.
        nextGameProgresssBar = new VisProgressBar(0f, 1f, 0.001f, false);
        add(nextGameProgresssBar).expandX().fillX().bottom().pad(10);
    }

    @Override
    public void animateIn() {
        super.animateIn();

        // Animates only the stars setupRankingStars made gold: three for first place, two for
        // second, one for third, and none for a lower position. Later stars stay hidden until
        // their delay ends (0.3 s for the middle star, 0.8 s for the right one), so they pop in
        // from left to right.
        switch(this.playerPosition) {
            case 0:
                this.rankingStars.get(0).addAction(
                    Actions.sequence(
                        Actions.scaleTo(1.5f, 1.5f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.3f)
                    )
                );

                this.rankingStars.get(1).addAction(
                    Actions.sequence(
                        Actions.visible(false),
                        Actions.delay(0.3f),
                        Actions.visible(true),
                        Actions.scaleTo(2f, 2f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.5f)
                    )
                );

                this.rankingStars.get(2).addAction(
                    Actions.sequence(
                        Actions.visible(false),
                        Actions.delay(0.8f),
                        Actions.visible(true),
                        Actions.scaleTo(1.5f, 1.5f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.7f)
                    )
                );

                break;

            case 1:
                this.rankingStars.get(0).addAction(
                    Actions.sequence(
                        Actions.scaleTo(1.5f, 1.5f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.3f)
                    )
                );

                this.rankingStars.get(1).addAction(
                    Actions.sequence(
                        Actions.visible(false),
                        Actions.delay(0.3f),
                        Actions.visible(true),
                        Actions.scaleTo(2f, 2f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.5f)
                    )
                );

                break;

            case 2:
                this.rankingStars.get(0).addAction(
                    Actions.sequence(
                        Actions.scaleTo(1.5f, 1.5f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.3f)
                    )
                );

                break;
        }

        // With no stage there is nothing to listen on, so the listener waits for a later
        // animateIn.
        if(getStage() != null) {
            getStage().addListener(inputBackListener);
        }

        this.elapsedTimeSinceVisible = 0f;
    }

    @Override
    public void animateOut() {
        // Removed first, so the listener cannot call animateOut again while the overlay leaves.
        if(this.inputBackListener != null) {
            getStage().removeListener(this.inputBackListener);
        }
        super.animateOut();

        // Spins the same stars that were gold. 3 - position gives 3, 2 or 1 for positions 0 to 2,
        // and the loop runs no times for position 3 or higher. The origin moves to the centre
        // first so rotateBy turns each star in place rather than about its corner.
        for(int i = 0; i < 3 - this.playerPosition; i++) {
            rankingStars.get(i).setOrigin(rankingStars.get(i).getWidth() / 2, rankingStars.get(i).getHeight() / 2);
            rankingStars.get(i).addAction(Actions.rotateBy(360f, 1f));
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // The ratio fills the bar's 0 to 1 range: 1500 ms against a delay of 3000 gives 0.5, and
        // ProgressBar clamps anything past 1.
        this.elapsedTimeSinceVisible += Gdx.graphics.getDeltaTime() * 1000;

        this.nextGameProgresssBar.setValue(this.elapsedTimeSinceVisible / GameConfig.getInstance().getLong("delay_between_rounds"));
    }

    /**
     * Greys every star first, then turns them gold from the left. Position 0 gives three gold
     * stars, 1 gives two, 2 gives one, and any other value leaves all three grey. Resetting first
     * means a reused overlay keeps no gold from an earlier round.
     */
    private void setupRankingStars(int position) {
        for(VisImage rankingStar : this.rankingStars) {
            rankingStar.setDrawable(this.greyStar);
        }

        switch(position) {
            case 0:
                this.rankingStars.get(0).setDrawable(this.star);
                this.rankingStars.get(1).setDrawable(this.star);
                this.rankingStars.get(2).setDrawable(this.star);
                break;

            case 1:
                this.rankingStars.get(0).setDrawable(this.star);
                this.rankingStars.get(1).setDrawable(this.star);
                break;

            case 2:
                this.rankingStars.get(0).setDrawable(this.star);
                break;
        }
    }

    /**
     * Scores are taken as already sorted by rank. Each one is matched by id to a player of the
     * current game, and a score with no matching player leaves its row unchanged. The local
     * player's entry sets playerPosition, the points text and the star colours.
     */
    public void setScores(Score[] scores) {
        for(int i = 0; i < scores.length; i++) {
            for(Player player : this.game.getCurrentGame().players) {
                if(player._id.equals(scores[i].player)) {
                    this.rows.get(i).setUser(player, scores[i], i + 1);
                }
            }

            if(scores[i].player.equals(this.game.getPlayer()._id)) {
                this.playerPosition = i;
                this.scoreDisplay.setText(this.game.i18n.format("won_points", scores[i].score));
                setupRankingStars(i);
            }
        }
    }

    public void setIsDismissable(boolean isDismissable) {
        this.isDismissable = isDismissable;
    }

    /**
     * One ranking line: avatar, score, user name, and a horizontally scrolling strip of the
     * dominoes in the score's hand.
     */
    private class Row extends Table {
        private VisLabel label;
        private VisLabel score;
        private Image image;
        private Table hand;
        private Texture avatarTexture;

        public Row() {
            super();

            left();
            this.image = new VisImage();
            add(this.image).width(80).height(80);

            this.score = new VisLabel();
            add(this.score).padLeft(10);

            this.image.setScaling(Scaling.fit);

            this.label = new VisLabel();
            // The name is capped at 300 wide with an ellipsis, leaving room for the hand strip.
            add(label).expandX().fillX().padLeft(10).left().maxWidth(300f);
            this.label.setEllipsis(true);
            this.label.setWrap(true);

            this.hand = new Table();
            add(new ScrollPane(hand)).padLeft(5).maxWidth(250);
        }

        public void setUser(Player player, Score score, int rank) {
            label.setText(player.username);
            // The colour resets to white because rows are reused, and only the local player's row
            // switches to the theme colour.
            label.setColor(Color.WHITE);

            if(game.getPlayer() != null && player._id != null && player._id.equals(game.getPlayer()._id)) {
                label.setColor(GameConfig.Theme.COLOR_2);

            }

            // The avatar loads asynchronously through NetworkPixmap, and the image keeps its old
            // picture until the pixmap arrives. At that point the old drawable is passed to
            // NetworkPixmap.dispose and replaced by a region on the new texture.
            new NetworkPixmap(player.avatar, new NetworkPixmap.LoadedListener() {
                @Override
                public void onLoaded(Pixmap pixmap) {
                    avatarTexture = new Texture(pixmap);
                    avatarTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    NetworkPixmap.dispose(image.getDrawable());
                    image.setDrawable(new TextureRegionDrawable(new TextureRegion(avatarTexture)));
                }
            });

            // A score of 12 shows as "12. ".
            this.score.setText(String.valueOf(score.score) + ". ");
            this.score.setColor(GameConfig.Theme.COLOR_2);

            // Cleared so a reused row shows only this hand; a null hand leaves the strip empty.
            this.hand.clear();
            if(score.hand != null) {
                this.hand.padBottom(4);
                for (Domino domino : score.hand) {
                    VisImage dominoImage = new VisImage(GraphicUtils.getTextureRegionForDomino(domino));
                    dominoImage.setScaling(Scaling.fit);
                    dominoImage.setAlign(Align.center);
                    this.hand.add(dominoImage).height(60).width(36);
                }
            }
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            super.draw(batch, parentAlpha);
        }
    }
}
