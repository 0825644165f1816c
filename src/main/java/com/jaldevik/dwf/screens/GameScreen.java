/*
 * Runs the in-game screen of a multiplayer domino game: a scene2d stage holding three opponent
 * slots, the game table, a randomize indicator, the local hand and a turn timer, with a
 * box2dLights layer drawn over it. Server events come in through onEvent, are moved onto the
 * render thread and dispatched by type to handlers that update the current game and player held by
 * DwfGame and animate the actors. A round usually flows JOIN, PLAYER_JOINED or GAME_STATE, HAND,
 * then TURN and PLAY repeatedly, and ends with SCORE. Passing is done by double tap, or
 * automatically one second into the local turn when no domino in hand fits. Games of type "async"
 * skip the turn timer and offer back and quick-play notifications; show and hide attach and detach
 * the input processors and the event listener.
 */
package com.jaldevik.dwf.screens;

import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.actors.GameTableActor;
import com.jaldevik.dwf.actors.HandActor;
import com.jaldevik.dwf.actors.NotificationActor;
import com.jaldevik.dwf.actors.OtherPlayerActor;
import com.jaldevik.dwf.actors.RandomizeActor;
import com.jaldevik.dwf.actors.TurnProgressActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.client.GameClient;
import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Hand;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.model.Score;
import com.jaldevik.dwf.overlays.ErrorOverlay;
import com.jaldevik.dwf.overlays.PlayerOverlay;
import com.jaldevik.dwf.overlays.RankingOverlay;
import com.jaldevik.dwf.overlays.RatingPrompt;
import com.jaldevik.dwf.utils.DoubleTapDetector;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Receives server events as a client EventListener and pass gestures as the DoubleTapDetector
 * listener, which the GestureDetector built in the constructor feeds.
 */
public class GameScreen implements Screen, EventListener, DoubleTapDetector.Listener {
    /**
     * Counts calls to showAsyncAfterPlayNotification since the last show(), which resets it to
     * zero; the notification is only built while the count is below two.
     */
    public int movesAfterShow;
    private PlayerOverlay playerOverlay;
    private DwfGame game;
    private Stage stage;
    private Image background;
    private Table otherPlayersTable;
    /**
     * Three fixed opponent slots, filled in player order by setupOtherPlayerActors, so a table
     * seats the local player and at most three others.
     */
    private List<OtherPlayerActor> otherPlayerActors;
    public GameTableActor gameTableActor;
    private HandActor handActor;
    private TurnProgressActor turnProgressActor;
    private GestureDetector gestureDetector;
    private DoubleTapDetector doubleTapDetector;
    private RandomizeActor randomizeActor;
    private RankingOverlay rankingOverlay;
    /**
     * The physics world exists only to back the RayHandler; both are created in the constructor
     * and released in dispose.
     */
    private final World world;
    private final RayHandler rayHandler;
    private NotificationActor notificationActor;

    public GameScreen() {
        // The cast requires the running application listener to be the DwfGame instance, so the
        // screen can only be built after the application has started.
        game = (DwfGame) Gdx.app.getApplicationListener();
        // ExtendViewport keeps the configured size as the minimum world size and extends one axis
        // on other aspect ratios; the stage draws with the game's shared batch.
        stage = new Stage(new ExtendViewport(GameConfig.SCREEN_WIDTH, GameConfig.SCREEN_HEIGHT), game.batch);
        background = game.themeManager.applyBackgroundToStage(stage);


        Table topTable = new Table();
        topTable.setFillParent(true);

        topTable.top();

        // All three slots are added here so the first layout has room for them;
        // setupOtherPlayerActors later clears this table and re-adds only the slots that have a
        // player.
        otherPlayersTable = new Table();
        topTable.add(otherPlayersTable).expandX().fillX();
        otherPlayerActors = new ArrayList<OtherPlayerActor>(3);
        otherPlayerActors.add(new OtherPlayerActor());
        otherPlayerActors.add(new OtherPlayerActor());
        otherPlayerActors.add(new OtherPlayerActor());
        otherPlayersTable.add(otherPlayerActors.get(0)).expandX().fillX();
        otherPlayersTable.add(otherPlayerActors.get(1)).expandX().fillX();
        otherPlayersTable.add(otherPlayerActors.get(2)).expandX().fillX();

        topTable.row();

        gameTableActor = new GameTableActor(stage);
        randomizeActor = new RandomizeActor();
        topTable.add(gameTableActor).colspan(3).expandX().center().row();
        topTable.add(randomizeActor).colspan(3).expandX().center().row();

        Table bottomTable = new Table();
        bottomTable.setFillParent(true);
        bottomTable.bottom();

        // The hand gets this screen so it can call back into it, for example to open a player
        // overlay.
        handActor = new HandActor(this);
        bottomTable.add(handActor).fillX().center().row();


        turnProgressActor = new TurnProgressActor();
        bottomTable.add(turnProgressActor).fillX().center();

        // Added after bottomTable, topTable is drawn above it and gets touches first where they
        // overlap.
        stage.addActor(bottomTable);
        stage.addActor(topTable);

        // GestureDetector arguments are the half tap square size 40, tap count interval 0.8 s,
        // long press duration 1.1 s and max fling delay 0.15 s; double taps are recognised by
        // DoubleTapDetector from the taps it reports.
        doubleTapDetector = new DoubleTapDetector(this);
        gestureDetector = new GestureDetector(40, 0.8f, 1.1f, 0.15f, doubleTapDetector);
        turnProgressActor.setUpdateListener(new TurnProgressActor.UpdateListener() {
            @Override
            public void onUpdate(float progress, float duration) {
                // Remaining time is duration times (1 - progress) divided by 1000, rounded, plus
                // one, so the countdown never shows zero; for duration 15000 and progress 0.9 it
                // is 1500 / 1000 = 1.5, rounded to 2, shown as 3.
                long timeLeftInSecond = ((long) Math.round((duration - duration * progress) / 1000)) + 1;
                gameTableActor.showMessage(String.format(Locale.getDefault(), " %d ", timeLeftInSecond), -1);
            }

            @Override
            public void finished() {
                // When the timer runs out the hand is locked so no domino can be dragged after the
                // turn is over.
                handActor.lock();
                // Emptying player_turn makes the own-turn check in onDoubleTap fail, so no pass
                // can be sent after the timer has run out. A kick has already left the game.
                if (game.getCurrentGame() != null) {
                    game.getCurrentGame().player_turn = "";
                }
                gameTableActor.clearMessage();
            }
        });

        rankingOverlay = new RankingOverlay();
        stage.addActor(rankingOverlay);
        // reset() must run after rankingOverlay is assigned, because it calls setVisible on it.
        rankingOverlay.load();
        reset();

        world = new World(new Vector2(0f, -9.8f), true);
        rayHandler = new RayHandler(world);
        // Ambient light 0.7 keeps the stage mostly visible while the point light adds a soft grey
        // glow.
        rayHandler.setAmbientLight(0.7f);
        rayHandler.setShadows(true);
        // A 20-ray light of distance 1800 placed at the stage centre as measured at construction;
        // resize never moves it.
        final PointLight pointLight = new PointLight(rayHandler, 20, new Color(0.5f, 0.5f, 0.5f, 0.8f), 1800f, stage.getWidth() / 2, stage.getHeight() / 2);
        pointLight.setStaticLight(true);
        pointLight.setSoft(true);
        pointLight.setSoftnessLength(0f);

        // Added after the tables and ranking overlay so notifications are drawn on top of them.
        notificationActor = new NotificationActor();
        stage.addActor(notificationActor);

        // The rating prompt is deferred to a later frame through postRunnable instead of being
        // shown while the screen is still being built.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                new RatingPrompt(stage).run();
            }
        });

    }

    /**
     * Returns the screen to its pre-game look: everything hidden except the randomize indicator,
     * and the table's own state cleared.
     */
    private void reset() {
        for (OtherPlayerActor otherPlayerActor : otherPlayerActors) {
            otherPlayerActor.setVisible(false);

        }
        handActor.setVisible(false);
        turnProgressActor.setVisible(false);
        rankingOverlay.setVisible(false);
        gameTableActor.setVisible(false);
        randomizeActor.setVisible(true);
        gameTableActor.reset();
    }

    /**
     * With a pending launch event the client logs in first, using the stored player_id (null if
     * none is stored), and handleLoginEvent sends the join for the launch game; otherwise the join
     * goes out at once with the given type, which quick play passes as null.
     */
    public void joinGame(String gameType) {
        reset();
        randomizeActor.animateIn();
        if (game.launchEvent != null) {
            game.client.send(Event.Builder.login(game.preferences.getString("player_id", null)));
        } else {
            game.client.send(Event.Builder.join(gameType));
            gameTableActor.animateOut();
            gameTableActor.setVisible(true);
        }
    }

    @Override
    public void show() {
        // The stage is added before the gesture detector, so it sees each input first and an
        // InputMultiplexer stops at the first processor that handles it.
        movesAfterShow = 0;
        game.inputMultiplexer.addProcessor(stage);
        game.inputMultiplexer.addProcessor(gestureDetector);
        game.client.addEventListener(this);
    }

    @Override
    public void render(float delta) {
        game.batch.begin();
        game.batch.end();
        stage.act(delta);
        stage.draw();
        // The lights use the stage camera's matrix so they line up with stage coordinates, and are
        // rendered after stage.draw so they cover the whole stage.
        rayHandler.setCombinedMatrix((OrthographicCamera) stage.getCamera());
        rayHandler.updateAndRender();

    }

    @Override
    public void resize(int width, int height) {
        // The final true recentres the camera; the background is then resized because an
        // ExtendViewport can change the stage's world size on resize.
        stage.getViewport().update(width, height, true);
        // The notification is pinned at a fixed height of 168 * 1.2 = 201.6 world units above the
        // bottom.
        notificationActor.setPosition(0, 168.0f * 1.2f);
        background.setSize(stage.getWidth(), stage.getHeight());

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

        // Undoes show(), so a hidden screen takes no input and receives no client events.
        game.inputMultiplexer.removeProcessor(stage);
        game.inputMultiplexer.removeProcessor(gestureDetector);
        game.client.removeEventListener(this);
    }

    @Override
    public void dispose() {
        // The RayHandler is disposed before the World it was built on.
        rayHandler.dispose();
        world.dispose();
    }


    @Override
    public void onEvent(final Event event) {
        // Every handler runs inside a posted runnable on the libGDX render thread, the thread that
        // also draws the actors it changes; event types not listed are ignored.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (Event.Type.LOGIN.equals(event.type)) {
                    handleLoginEvent(event);
                } else if (Event.Type.BONUS.equals(event.type)) {
                    handleBonusEvent(event);
                } else if (Event.Type.JOIN.equals(event.type)) {
                    handleJoinEvent(event);
                } else if (Event.Type.PLAYER_JOINED.equals(event.type)) {
                    handlePlayerJoinedEvent(event);
                } else if (Event.Type.HAND.equals(event.type)) {
                    handleHandEvent(event);
                } else if (Event.Type.GAME_STATE.equals(event.type)) {
                    handleGameStateEvent(event);
                } else if (Event.Type.TURN.equals(event.type)) {
                    handleTurnEvent(event);
                } else if (Event.Type.PLAY.equals(event.type)) {
                    handlePlayEvent((DominoPlay) event.data);
                } else if (Event.Type.SCORE.equals(event.type)) {
                    handleScoreEvent(event);
                } else if (Event.Type.ERROR.equals(event.type)) {
                    // On a server error the overlay's continuation leaves for the lobby and resets
                    // this screen, so the next game starts from a clean layout.
                    game.sound.play("sounds/disconnected.wav");
                    ErrorOverlay.build(((com.jaldevik.dwf.model.Error) event.data).message).then(new Runnable() {
                        @Override
                        public void run() {
                            gameTableActor.animateOut();
                            game.showScreen(DwfGame.ScreenName.LOBBY);
                            reset();
                        }
                    }).show(stage);
                } else if (Event.Type.KICK.equals(event.type)) {
                    handleKickEvent(event);
                } else if (Event.Type.CHAT.equals(event.type)) {
                    handleChatEvent(event);
                } else if (Event.Type.FRIEND.equals(event.type)) {
                    // The friend update is deferred one more frame; the list is created lazily and
                    // the request appended without checking for an existing entry.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (game.getPlayer() != null) {
                                if (game.getPlayer().friends == null) {
                                    game.getPlayer().friends = new ArrayList<FriendRequest>();
                                }
                                game.getPlayer().friends.add((FriendRequest) event.data);
                            }
                        }
                    });
                } else if (Event.Type.UNFRIEND.equals(event.type)) {
                    // Removes the first friend whose _id matches the request; when none matches,
                    // the loop ends with i equal to the list size and nothing is removed, e.g.
                    // three friends and no match gives i = 3.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (game.getPlayer() != null) {
                                if (game.getPlayer().friends == null) {
                                    game.getPlayer().friends = new ArrayList<FriendRequest>();
                                }
                                int i = 0;
                                FriendRequest data = (FriendRequest) event.data;
                                for (FriendRequest friend : game.getPlayer().friends) {
                                    if (friend._id.equals(data._id)) {
                                        break;
                                    }
                                    i++;
                                }
                                if (i != game.getPlayer().friends.size()) {
                                    game.getPlayer().friends.remove(i);
                                }
                            }
                        }
                    });
                }
            }
        });


    }

    /**
     * Acts only while a launch event is pending; clearing it afterwards stops later LOGIN events
     * from joining the launch game again.
     */
    private void handleLoginEvent(Event event) {
        if (game.launchEvent != null) {
            game.setPlayer((Player) event.data);
            game.client.send(Event.Builder.join(((Game) game.launchEvent.data)._id));
            gameTableActor.animateOut();
            gameTableActor.setVisible(true);
            game.launchEvent = null;
        }
    }

    /**
     * Expects a logged-in player; the bonuses are stored at once and the shop button is refreshed
     * a frame later.
     */
    private void handleBonusEvent(Event event) {
        if (event.data != null) {
            game.getPlayer().bonuses = (Bonus[]) event.data;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    gameTableActor.getShopButtonActor().setBonuses(game.getPlayer().bonuses);
                }
            });
        }
    }

    /**
     * A JOIN is accepted only when no current game is set, so repeated JOIN events are ignored
     * until the game is cleared. Each accepted join also requests bonuses, whose reply is handled
     * by handleBonusEvent.
     */
    private void handleJoinEvent(Event event) {
        if (game.getCurrentGame() == null) {
            Game data = (Game) event.data;
            game.setCurrentGame(data);
            game.client.send(Event.Builder.bonus(null));
            // Live games wait for players with the turn timer shown, while async games are already
            // running, so the hand is requested and a turn is replayed from the joined game's
            // data.
            if (!"async".equals(data.type)) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        gameTableActor.reset();

                        if (!game.preferences.getBoolean("ads.disabled", false)) {
                            game.platformUtils.getAds().showBottomBanner();
                        }
                        game.sound.play("sounds/randomize.wav");
                        gameTableActor.setSpeedUp(false);
                        // show wait for more players;
                        notificationActor.setText(game.i18n.get("wfmp")).delay(9.5f).show();

                        turnProgressActor.show();
                    }
                });

            } else if ("async".equals(data.type)) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        gameTableActor.reset();
                        turnProgressActor.hide();
                        notificationActor.setText(game.i18n.get("loading")).delay(1).show();
                        gameTableActor.setSpeedUp(true);
                        setupOtherPlayerActors();
                        game.client.send(Event.Builder.hand(game.getCurrentGame(), game.getPlayer()));
                        // A synthetic turn event carrying the joined game lets handleTurnEvent set
                        // up whose turn it is; that handler only reads event.data.
                        Event e = new Event();
                        e.data = game.getCurrentGame();
                        handleTurnEvent(e);
                        // After 1.5 s an async game that is already won shows the end-of-game
                        // choices.
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                if (Game.State.WON.equals(game.getCurrentGame().state)) {
                                    showEndGameNotification();
                                }
                            }
                        }, 1.5f);
                    }
                });
            }
        }
    }

    /**
     * Opponents are every player whose _id differs from the local player's, kept in server order
     * and placed in slots 0, 1, 2. All slots are first emptied and hidden, so leftover players
     * from an earlier round never stay shown.
     */
    private void setupOtherPlayerActors() {
        otherPlayersTable.clear();
        List<Player> otherPlayers = new ArrayList<Player>();
        for (int i = 0; i < game.getCurrentGame().players.length; i++) {
            if (!game.getPlayer()._id.equals(game.getCurrentGame().players[i]._id)) {
                otherPlayers.add(game.getCurrentGame().players[i]);
            }
        }
        for (OtherPlayerActor otherPlayerActor : otherPlayerActors) {
            otherPlayerActor.animateOut();
            otherPlayerActor.setVisible(false);
            otherPlayerActor.setPlayer(null);
        }
        for (int i = 0; i < otherPlayers.size(); i++) {
            otherPlayerActors.get(i).setPlayer(otherPlayers.get(i));
            otherPlayersTable.add(otherPlayerActors.get(i)).expandX().fillX();
            otherPlayerActors.get(i).animateIn();
        }
    }

    /**
     * The payload is JSON whose "game" field is parsed into a Game; the update is dropped when it
     * belongs to another game or no game is current.
     */
    private void handlePlayerJoinedEvent(Event event) {
        Game data = GameClient.parse(((JsonNode) event.data).get("game"), Game.class);
        if (data != null && game.getCurrentGame() != null && data._id.equals(game.getCurrentGame()._id)) {
            game.getCurrentGame().players = data.players;
            if (!"async".equals(game.getCurrentGame().type)) {
                // Live games lay out opponents only once all four seats are taken; below that the
                // waiting notice shows the count, e.g. "wfmpn" formatted with 2 when two players
                // are in.
                if (game.getCurrentGame().players.length == 4) {
                    setupOtherPlayerActors();
                }
                if (game.getCurrentGame().players.length < 4) {
                    notificationActor.setText(game.i18n.format("wfmpn", game.getCurrentGame().players.length)).delay(9.5f).show();
                }
            }
        }
    }

    private void handleHandEvent(Event event) {
        Hand data = (Hand) event.data;
        if (game.getCurrentGame() != null && data.game_id.equals(game.getCurrentGame()._id)) {
            // The dealt dominos are copied into an ArrayList because the fixed-size list from
            // Arrays.asList could not be cleared and refilled by removeDominoFromOwnHand.
            game.getPlayer().hand = new ArrayList<Domino>(Arrays.asList(data.dominos));
            randomizeActor.animateOut();
            gameTableActor.animateIn();
            handActor.buildHand();
            handActor.animateIn();
            turnProgressActor.animateIn();
            rankingOverlay.animateOut();
            game.platformUtils.getAds().hideBottomBanner();
            // In async games the hand arrives mid-game, so the hand is unlocked if it is already
            // the local turn and the existing plays are rebuilt on the table.
            if ("async".equals(game.getCurrentGame().type)) {
                if (game.getPlayer()._id.equals(game.getCurrentGame().player_turn)) {
                    handActor.unlock();
                }
                gameTableActor.buildPlays();
            }
        }
    }

    /**
     * Payload is JSON with "game", "new_state" and "old_state"; the state is stored for every
     * matching game, but the layout is rebuilt only when a round starts.
     */
    private void handleGameStateEvent(Event event) {
        Game data = GameClient.parse(((JsonNode) event.data).get("game"), Game.class);
        if (data != null && game.getCurrentGame() != null && data._id.equals(game.getCurrentGame()._id)) {
            String newState = ((JsonNode) event.data).get("new_state").asText();
            String oldState = ((JsonNode) event.data).get("old_state").asText();
            game.getCurrentGame().state = newState;
            Gdx.app.log(GameScreen.class.getName(), "new state : " + newState);
            // A move from JOINING or WON into ONGOING marks the start of a round.
            if (Game.State.JOINING.equals(oldState) || Game.State.WON.equals(oldState)) {
                if (Game.State.ONGOING.equals(newState)) {
                    // The pass tip appears only in the first game; the flag is written and flushed
                    // so it survives restarts.
                    if (game.preferences.getBoolean("is_first_game", true)) {
                        game.preferences.putBoolean("is_first_game", false).flush();
                        notificationActor.setText(game.i18n.get("turn_pass_tip")).delay(10).show();
                    } else {
                        notificationActor.setText(game.i18n.get("game_started")).show();
                    }
                    gameTableActor.reset();
                    rankingOverlay.animateOut();
                    game.getCurrentGame().players = data.players;
                    setupOtherPlayerActors();

                }
            }
        }
    }

    /**
     * Applies a turn change: records whose turn it is, refreshes each opponent slot's hand from
     * the matching player, highlights only the player to move, and resets the timer and hand. Only
     * the local player's turn unlocks the hand, restarts the gesture detectors and schedules the
     * auto-pass check.
     */
    private void handleTurnEvent(Event event) {


        Game data = (Game) event.data;
        Player player_turn = null;
        if (game.getCurrentGame() != null && data != null) {
            if (data._id.equals(game.getCurrentGame()._id)) {
                game.getCurrentGame().player_turn = data.player_turn;
                for (Player player : data.players) {
                    if (player._id.equals(data.player_turn)) {
                        player_turn = player;
                    }
                    for (OtherPlayerActor otherPlayerActor : otherPlayerActors) {
                        if (otherPlayerActor.getPlayer() != null && otherPlayerActor.getPlayer()._id.equals(player._id)) {
                            otherPlayerActor.updatePlayerHand(player);
                        }
                    }
                }
                for (OtherPlayerActor otherPlayerActor : otherPlayerActors) {
                    // Async games show no per-turn progress on opponent slots.
                    otherPlayerActor.setHasProgress(!"async".equals(data.type));
                    otherPlayerActor.stopTurn();
                    if (otherPlayerActor.getPlayer() != null && player_turn != null && otherPlayerActor.getPlayer()._id.equals(player_turn._id)) {
                        otherPlayerActor.setHasProgress(!"async".equals(data.type));
                        otherPlayerActor.startTurn();

                    }
                }
                // Timer, message and hand are reset on every turn, so a turn that ended early
                // cannot leave the local hand usable.
                turnProgressActor.stop();
                gameTableActor.clearMessage();

                handActor.lock();

                // player_turn must be non-null here, since equals is called on it.
                if (data.player_turn.equals(game.getPlayer()._id)) {
                    if (!"async".equals(game.getCurrentGame().type)) {
                        // The pass count is taken from the server's entry for the local player
                        // before the timer starts.
                        for (Player player : data.players) {
                            if (player._id.equals(game.getPlayer()._id)) {
                                game.getPlayer().turn_pass_count = player.turn_pass_count;
                            }
                        }
                        turnProgressActor.start();
                    }
                    handActor.unlock();

                    // Resetting both detectors discards taps from before this turn, so they cannot
                    // combine with a new tap into a pass.
                    if (gestureDetector != null) {
                        gestureDetector.reset();
                    }
                    doubleTapDetector.reset();
                    autoPassTurn();
                }
            }
        }
    }

    /**
     * One second after the turn starts, a hand with no playable domino is passed automatically
     * through onDoubleTap, which still checks the game is ongoing and the turn is the local one.
     */
    private void autoPassTurn() {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (!canPlay()) {
                    onDoubleTap(0, 0);
                    game.sound.play("sounds/knock.wav");
                }
            }
        }, 1f);
    }

    /**
     * True as soon as one domino in hand is accepted by the table; an empty hand returns false.
     */
    private boolean canPlay() {
        boolean canPlay = false;
        for (Domino d : game.getPlayer().hand) {
            if (gameTableActor.canAccept(d, 0, 0)) {
                canPlay = true;
                break;
            }
        }
        return canPlay;
    }

    /**
     * Payload is JSON with "game_id" and "scores"; scores for other games or unparseable scores
     * are ignored.
     */
    private void handleScoreEvent(Event event) {
        JsonNode node = (JsonNode) event.data;

        String game_id = node.get("game_id").asText();
        if (game_id != null && game.getCurrentGame() != null && game.getCurrentGame()._id.equals(game_id)) {
            final Score[] data = GameClient.parse(node.get("scores"), Score[].class);
            if (data == null){
                return;
            }
            for (OtherPlayerActor otherPlayerActor : otherPlayerActors) {
                otherPlayerActor.stopTurn();
            }
            turnProgressActor.stop();
            gameTableActor.clearMessage();
            rankingOverlay.setScores(data);
            rankingOverlay.animateIn();
            // Only async rankings can be dismissed by the player.
            rankingOverlay.setIsDismissable("async".equals(game.getCurrentGame().type));
            boolean interstitialShown = false;
            // Unless ads are disabled, a loaded interstitial is shown after one second, and
            // otherwise the bottom banner is shown; the flag keeps the delayed win sound from
            // playing under an interstitial.
            if (!game.preferences.getBoolean("ads.disabled", false)) {
                if (game.platformUtils.getAds().isInterstitalLoaded()) {
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            game.platformUtils.getAds().showInterstitial();
                        }
                    }, 1);
                    interstitialShown = true;
                } else {
                    game.platformUtils.getAds().showBottomBanner();
                }

            }
            // The scores are read as a ranking: entries 0, 1 and 2 get the levelup3, levelup2 and
            // levelup1 sounds when they are the local player; the length checks keep two- and
            // one-entry arrays in range.
            if (data[0].player.equals(game.getPlayer()._id)) {
                game.sound.play("sounds/levelup3.wav");

                if (!interstitialShown) {
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            game.sound.play("sounds/win1.wav");
                        }
                    }, 0.9f);
                }
            } else {
                if (data.length > 1) {
                    if (data[1].player.equals(game.getPlayer()._id)) {
                        game.sound.play("sounds/levelup2.wav");
                    }
                }
                if (data.length > 2) {
                    if (data[2].player.equals(game.getPlayer()._id)) {
                        game.sound.play("sounds/levelup1.wav");
                    }
                }
                if (!interstitialShown) {
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            game.sound.play("sounds/win2.wav");
                        }
                    }, 0.9f);
                }
            }

            if ("async".equals(game.getCurrentGame().type)) {
                showEndGameNotification();
            }
        }
    }

    /**
     * Shows the game-over notice with a back button to the async lobby and a quick-play button.
     */
    private void showEndGameNotification() {
        notificationActor.setText(game.i18n.get("game_over")).
                action("    " + game.i18n.get("back") + "    ", new Runnable() {
                    @Override
                    public void run() {
                        game.showScreen(DwfGame.ScreenName.ASYNC_LOBBY);
                    }
                }).
                action(" " + game.i18n.get("quick_play") + " ", new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the current game first matters because handleJoinEvent ignores
                        // JOIN while a game is set; joinGame(null) then runs on the screen that is
                        // current after showScreen.
                        game.setCurrentGame(null);
                        game.showScreen(DwfGame.ScreenName.GAME);
                        ((GameScreen) game.getScreen()).joinGame(null);
                    }
                }).delay(9999)
                .show();
    }

    /**
     * Payload is JSON with "game" and "player" objects; only a kick of the local player from the
     * current game is acted on.
     */
    private void handleKickEvent(Event event) {
        String gameId = ((JsonNode) event.data).get("game").get("_id").asText();
        String playerId = ((JsonNode) event.data).get("player").get("_id").asText();
        if (playerId != null && gameId != null && game.getCurrentGame() != null && game.getCurrentGame()._id.equals(gameId)) {
            if (game.getPlayer() != null && game.getPlayer()._id.equals(playerId)) {
                // The current game is cleared at once, so the timer callback and later events for
                // this game no longer touch it.
                game.setCurrentGame(null);
                final ErrorOverlay errorOvelay = ErrorOverlay.build(game.i18n.get("kicked_from_game"));
                errorOvelay.show(stage);
                errorOvelay.toFront();
                // Confirming the overlay cancels, hides and removes it before leaving for the
                // lobby.
                errorOvelay.then(new Runnable() {
                    @Override
                    public void run() {
                        errorOvelay.cancel();
                        errorOvelay.hide();
                        errorOvelay.remove();
                        game.showScreen(DwfGame.ScreenName.LOBBY);
                    }
                });
            }
        }
    }

    /**
     * Chat needs both "from" and "message"; the sender must be a player of the current game, and
     * the local player's own messages are not shown again.
     */
    private void handleChatEvent(Event event) {
        JsonNode data = (JsonNode) event.data;
        if (data.has("from") && data.has("message")) {
            if (game.getCurrentGame() != null && game.getCurrentGame().players != null) {
                Player from = null;
                for (Player player : game.getCurrentGame().players) {
                    if (player._id.equals(data.get("from").asText())) {
                        from = player;
                        break;
                    }
                }
                if (from != null) {
                    if (!game.getPlayer()._id.equals(from._id)) {
                        gameTableActor.getChatActor().showMessage(from.avatar, data.get("message").asText());
                        game.sound.play("sounds/notification.wav");
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the hand without any domino equal to the played one, then clears and refills the
     * existing list, so the list object held by the player stays the same; the hand actor is
     * rebuilt a frame later.
     */
    private void removeDominoFromOwnHand(Domino domino) {
        List<Domino> newHand = new ArrayList<Domino>(7);
        for (Domino d : game.getPlayer().hand) {
            if (!d.equals(domino)) {
                newHand.add(d);
            }
        }
        game.getPlayer().hand.clear();
        game.getPlayer().hand.addAll(newHand);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                handActor.buildHand();
            }
        });
    }


    /**
     * Plays for other games are ignored. A local play removes the domino from the hand, while
     * another player's play drops the domino onto the table from that player's slot.
     */
    private void handlePlayEvent(final DominoPlay play) {
        if (game.getCurrentGame() != null) {
            if (play.game_id.equals(game.getCurrentGame()._id)) {
                if (play.player_id.equals(game.getPlayer()._id)) {
                    removeDominoFromOwnHand(play.domino);
                } else {
                    notificationActor.dismiss();
                    // A null domino is a pass, which only plays the knock sound.
                    if (play.domino != null) {
                        final Vector2 pos = new Vector2();
                        // The drop starts 225 units below the opponents row and 90 units right of
                        // the playing opponent's slot; if no slot holds that player, x stays 0.
                        pos.y = otherPlayersTable.getY() - 225f;
                        for (OtherPlayerActor otherPlayerActor : otherPlayerActors) {
                            if (otherPlayerActor.getPlayer() != null && otherPlayerActor.getPlayer()._id.equals(play.player_id)) {
                                pos.x = otherPlayerActor.getX() + 90f;
                                break;
                            }
                        }
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                gameTableActor.dominoDrop(play, pos.x, pos.y, false);
                            }
                        });
                    } else {
                        game.sound.play("sounds/knock.wav");
                    }
                }
            }
        }
    }

    /**
     * A double tap passes the turn only while the game is ONGOING and the turn belongs to the
     * local player.
     */
    @Override
    public void onDoubleTap(float x, float y) {
        if (game.getCurrentGame() != null && game.getCurrentGame().state.equals(Game.State.ONGOING)) {
            if (game.getCurrentGame().player_turn.equals(game.getPlayer()._id)) {
                Event e = new Event();
                e.type = Event.Type.PLAY;
                DominoPlay dominoPlay = new DominoPlay();
                dominoPlay.domino = null;
                dominoPlay.player_id = game.getPlayer()._id;
                dominoPlay.game_id = game.getCurrentGame()._id;
                e.data = dominoPlay;
                game.client.send(e);
                // After sending, the hand is locked and player_turn emptied, so a second tap or
                // the auto-pass check cannot send another pass before the next TURN event.
                handActor.lock();
                if (game.getCurrentGame() != null) {
                    game.getCurrentGame().player_turn = "";
                }
                if ("async".equals(game.getCurrentGame().type)) {
                    showAsyncAfterPlayNotification();
                }
            }
        }
    }

    /**
     * The turn-over notice is built only while movesAfterShow is 0 or 1; the counter rises on
     * every call.
     */
    public void showAsyncAfterPlayNotification() {
        if (movesAfterShow < 2) {
            notificationActor.setText(game.i18n.get("turn_over")).
                    action("   " + game.i18n.get("back") + "   ", new Runnable() {
                        @Override
                        public void run() {
                            game.showScreen(DwfGame.ScreenName.ASYNC_LOBBY);
                        }
                    }).
                    action(" " + game.i18n.get("quick_play") + " ", new Runnable() {
                        @Override
                        public void run() {
                            game.setCurrentGame(null);
                            game.showScreen(DwfGame.ScreenName.GAME);
                            ((GameScreen) game.getScreen()).joinGame(null);
                        }
                    }).delay(99999)
                    .show();
        }
        movesAfterShow++;
    }


    /**
     * The player overlay is created and added to the stage once, then reused for every player
     * shown.
     */
    public void showPlayer(Player player) {
        if (playerOverlay == null) {
            playerOverlay = new PlayerOverlay();
            stage.addActor(playerOverlay);
        }
        playerOverlay.setPlayer(player).animateIn();
    }

}
