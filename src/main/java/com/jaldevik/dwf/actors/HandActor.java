/*
 * Shows the local player's hand as a strip of domino images that can be dragged onto the game
 * table actor. Each build clears the table and the DragAndDrop, then adds an image, a drag source
 * and a target on the table for every domino. A drag or drop goes through only while the hand is
 * unlocked, the player still holds the turn and the table's canAccept agrees. A drop removes the
 * domino from the hand, places it on the table, locks the hand and sends a PLAY event; lock and
 * unlock fade the images, and draw puts a translucent band behind them.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.utils.GraphicUtils;

import java.util.ArrayList;

public class HandActor extends Table {
    private ArrayList<Image> dominoes;
    private Image image;
    private Table table;
    private DwfGame game = (DwfGame)Gdx.app.getApplicationListener();
    private GameScreen gameScreen;
    private DragAndDrop dnd;
    /**
     * Written by lock and unlock and read in the drag callbacks; volatile makes each write visible
     * to any thread that reads it.
     */
    private volatile boolean isLocked;
    private ShapeRenderer shapeRenderer;
    private Preferences preferences;
    public HandActor(GameScreen scr) {
        this.gameScreen = scr;
        // buildHand adds each domino of a hand the player already holds to dnd.
        dnd = new DragAndDrop();
        buildHand();
        // The hand starts locked, but the flag is set after the first build, so that build's
        // images are not dimmed until lock is called.
        isLocked = true;
        shapeRenderer = new ShapeRenderer();
        preferences = Gdx.app.getPreferences(GameConfig.PREFERENCES_NAME);
        pack();
    }


    public void animateIn() {
        setVisible(true);
        // Shows the hand at a fixed y of 9.6; no action is queued, so it appears at once.
        setPosition(0, 9.6f);


    }


    public void buildHand() {
        clear();
        // The sources and targets of the dominoes shown before go with them.
        dnd.clear();
        dominoes = new ArrayList<Image>();
        // With no player or no hand the strip stays empty, and so does the dominoes list, which
        // leaves lock and unlock nothing to fade.
        if (game.getPlayer() == null || game.getPlayer().hand == null) {
            return;
        }
        for (final Domino d : game.getPlayer().hand) {
            final Image image = new Image(GraphicUtils.getTextureRegionForDomino(d));
            // A hand rebuilt while locked keeps the locked look: each new image goes to half alpha
            // at once.
            if (isLocked) {
                image.addAction(Actions.alpha(0.5f));
            }
            dominoes.add(image);
            // The Domino rides on the image as its user object, which the payload and the refusal
            // check in dragStop both read back.
            image.setUserObject(d);
            image.setScaling(Scaling.fit);
            // Each domino gets a seventh of the screen width and the same 192-pixel height that
            // getHeight reports.
            add(image).fill().width(GameConfig.SCREEN_WIDTH / 7).height(192);
            // A drag must last 30 milliseconds before it starts, so quick taps are not taken as
            // drags.
            dnd.setDragTime(30);
            dnd.addSource(new DragAndDrop.Source(image) {
                @Override
                public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
                    // Returning null while locked cancels the drag, so the image stays in place.
                    if (!isLocked) {
                        DragAndDrop.Payload payload = new DragAndDrop.Payload();
                        payload.setDragActor(image);
                        image.setUserObject(d);
                        payload.setObject(image.getUserObject());
                        layout();
                        return payload;
                    }
                    return null;
                }

                @Override
                public void dragStop(InputEvent event, float x, float y, int pointer, DragAndDrop.Payload payload, DragAndDrop.Target target) {
                    // A drop outside any target, a hand locked during the drag or a turn that has
                    // passed counts as refused. dragStop runs after the target's drop, so on
                    // success the domino is already gone from the player's hand and the rebuild
                    // below leaves it out.
                    if ((target == null) || isLocked || !isStillTurn()) {
                        for (Image img : dominoes) {
                            if (((Domino) img.getUserObject()).equals(payload.getObject())) {
                                add(payload.getDragActor()).fill().width(GameConfig.SCREEN_WIDTH / 7).height(192);
                            }
                        }
                        Gdx.app.log(HandActor.class.getName(), "DND refusé");
                    } else {
                        dominoes.remove(payload.getObject());
                        Gdx.app.log(HandActor.class.getName(), "DND autorisé");
                    }
                    buildHand();
                }
            });
            dnd.addTarget(new DragAndDrop.Target(gameScreen.gameTableActor) {
                @Override
                public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                    // Called while the domino hovers; the table decides from the domino and the
                    // pointer position whether this spot is valid.
                    return HandActor.this.gameScreen.gameTableActor.canAccept((Domino) payload.getObject(), x, y);
                }

                @Override
                public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {

                    // Checked again on drop, since the lock, the table or the turn may have
                    // changed since the drag began.
                    if (!isLocked && HandActor.this.gameScreen.gameTableActor.canAccept((Domino) payload.getObject(), x, y) && isStillTurn()) {
                        Gdx.app.log(HandActor.class.getName(), "Dropping domino" + payload.getObject());
                        // The domino leaves the hand and the strip is rebuilt before the play is
                        // built, so the strip no longer shows it.
                        HandActor.this.game.getPlayer().hand.remove(payload.getObject());
                        HandActor.this.buildHand();
                        DominoPlay play = new DominoPlay();
                        play.domino = (Domino) payload.getObject();
                        play.game_id = HandActor.this.game.getCurrentGame()._id;
                        play.player_id = HandActor.this.game.getPlayer()._id;
                        // The table shows the domino at once, before the server has answered.
                        HandActor.this.gameScreen.gameTableActor.dominoDrop(play, x, y, false);
                        // Locking before sending keeps the player from dragging a second domino
                        // while the PLAY event is out.
                        lock();
                        HandActor.this.game.client.send(new Event(Event.Type.PLAY, play));
                        // An empty player_turn makes isStillTurn false until a new turn value is
                        // set on the current game.
                        HandActor.this.game.getCurrentGame().player_turn = "";
                        // Only games of type async get the after-play notification.
                        if ("async".equals(HandActor.this.game.getCurrentGame().type)) {
                            HandActor.this.gameScreen.showAsyncAfterPlayNotification();
                        }
                    }
                }
            });
        }
    }

    private boolean isStillTurn() {
        // With no current game or no player there is no turn to check, so the move is allowed;
        // otherwise the player's id must equal the game's player_turn.
        return game.getCurrentGame() == null || game.getPlayer() == null || game.getPlayer()._id.equals(game.getCurrentGame().player_turn);
    }

    @Override
    public float getHeight() {
        // The height is fixed at the domino height, whatever the layout computes.
        return 192f;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch is paused for the shapes and restarted before the children draw, so the
        // dominoes appear over the band. Blending is turned on because the band's alpha is 0.4,
        // and off again afterwards.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_4.r, GameConfig.Theme.COLOR_4.g, GameConfig.Theme.COLOR_4.b, 0.4f);
        // The band spans the whole stage width when the actor is on a stage, otherwise its own
        // width.
        shapeRenderer.rect(0, getY(), getStage() == null ? getWidth() :getStage().getWidth(), getHeight());
        shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
        // A 1-pixel line in COLOR_1 marks the top edge of the band.
        shapeRenderer.rectLine(0, getY() + getHeight(), getStage() == null ? getWidth() : getStage().getWidth(), getY() + getHeight(), 1);
        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        batch.begin();
        super.draw(batch, parentAlpha);
    }

    public void lock() {
        isLocked = true;
        // Fades every image to half alpha over 0.6 seconds; images that buildHand adds later get
        // half alpha straight away.
        for (Image image : dominoes) {
            image.addAction(Actions.alpha(0.5f, 0.6f));
        }

    }

    public void unlock() {
        isLocked = false;
        // A 40 ms vibration marks the unlock unless the vibration.enabled preference is false; it
        // defaults to true.
        if (preferences.getBoolean("vibration.enabled", true)) {
            Gdx.input.vibrate(40);
        }
        for (Image image : dominoes) {
            image.addAction(Actions.alpha(1f, 0.7f));
        }
    }
}
