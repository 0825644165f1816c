/*
 * Shows the lobby for asynchronous games. It has a Facebook row (login or invite, history and home
 * icons), a create-game button, and two scrolling lists: games where it is the player's turn and
 * games waiting on others. show() registers input and server events, requests ongoing games, and
 * forwards a messaging token and Facebook friends to the server. onEvent sorts MY_GAMES replies
 * into the two lists and passes PLAYER replies to the create-game overlay. render draws filled
 * backgrounds behind the lists and labels, then the stage, then a box2dLight lighting layer.
 * hide() undoes the registrations made in show(), and dispose() frees the renderer, lighting,
 * world and stage.
 */
package com.jaldevik.dwf.screens;

import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.actors.GameListActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.overlays.AsyncGamesHistoryOverlay;
import com.jaldevik.dwf.overlays.CreateGameOverlay;
import com.jaldevik.dwf.utils.FacebookAuth;
import com.jaldevik.dwf.utils.Messaging;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AsyncLobbyScreen implements Screen, EventListener {
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();
    /**
     * Players received in PLAYER events; entries are only ever added here.
     */
    private List<Player> friends = new ArrayList<Player>();
    /**
     * ExtendViewport keeps the configured size as a minimum and extends one axis to match the
     * window's aspect ratio.
     */
    private Stage stage = new Stage(new ExtendViewport(GameConfig.SCREEN_WIDTH, GameConfig.SCREEN_HEIGHT), game.batch);
    /**
     * The background image is resized to the full stage in resize.
     */
    private Image background = game.themeManager.applyBackgroundToStage(stage);
    private Table table = new Table();
    private ShapeRenderer shapeRenderer;
    private VisLabel facebookMessage;
    private VisTextButton createGameButton;
    private VisLabel turnLabel;
    private GameListActor turnListActor;
    /**
     * Cell references are kept so resize can set the list heights relative to the stage.
     */
    private Cell<ScrollPane> turnListCell;
    private VisLabel pendingLabel;
    private GameListActor pendingListActor;
    private Cell<ScrollPane> pendingListCell;
    /**
     * Both overlays are created lazily on their first click and added to this screen's stage.
     */
    private AsyncGamesHistoryOverlay asyncGamesHistoryOverlay;
    private CreateGameOverlay createGameOverlay;
    /**
     * The world is used only to host the RayHandler; no bodies are created in it.
     */
    private World world;
    private RayHandler rayHandler;

    public AsyncLobbyScreen() {
        table.setFillParent(true);
        stage.addActor(table);
        shapeRenderer = new ShapeRenderer();
        table.top();

        // ------------- FACEBOOK LOGO + MESSAGE
        Table facebookTable = new Table();
        final VisImage facebookIcon = new VisImage(new Texture(Gdx.files.internal("icons/facebook.png")));
        ((TextureRegionDrawable)facebookIcon.getDrawable()).getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        facebookMessage = new VisLabel();

        // The message reflects the current login state, and is refreshed once the silent login
        // below reports back.
        if (game.platformUtils.getFacebookAuth().isLoggedIn()) {
            facebookMessage.setText(game.i18n.get("find_friends_facebook"));
        } else {
            facebookMessage.setText(game.i18n.get("invite_friends_facebook"));
        }
        game.platformUtils.getFacebookAuth().silentLogin(new FacebookAuth.LoginListener() {
            @Override
            public void onLoggedIn(Player player) {
                // The message is rechecked after the silent login, because the login state may
                // have changed; onError leaves the earlier text in place.
                if (game.platformUtils.getFacebookAuth().isLoggedIn()) {
                    facebookMessage.setText(game.i18n.get("find_friends_facebook"));
                } else {
                    facebookMessage.setText(game.i18n.get("invite_friends_facebook"));
                }
            }

            @Override
            public void onError(int code, String description) {

            }
        });

        // One listener is shared by the icon and the message, so tapping either one invites
        // friends or starts a login.
        ClickListener inviteFriendsFacebook = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.platformUtils.getFacebookAuth().isLoggedIn()) {
                    game.platformUtils.getFacebookAuth().inviteFriends();
                } else {
                    // Login with facebook if not done before
                    game.platformUtils.getFacebookAuth().performLogin(new FacebookAuth.LoginListener() {
                        @Override
                        public void onLoggedIn(Player playerLogged) {
                            // Send the facebook login of the current player to the server
                            Event event = new Event();
                            // The Facebook-provided player record takes the current player's id
                            // before being sent to the server as a LOGIN event.
                            playerLogged._id = game.getPlayer()._id;
                            event.type = Event.Type.LOGIN;
                            event.data = playerLogged;
                            game.client.send(event);
                            // After a successful login, the icon and message are hidden.
                            facebookIcon.setVisible(false);
                            facebookMessage.setVisible(false);
                        }

                        @Override
                        public void onError(int code, String description) {
                            Gdx.app.log(AsyncLobbyScreen.class.getName(), "Error while logging in with facebook : " + description + " (code " + code + ")");
                        }
                    });
                }
            }
        };
        facebookIcon.addListener(inviteFriendsFacebook);
        facebookTable.add(facebookIcon).height(64).width(64).left().padLeft(20).padTop(20);
        facebookMessage.addListener(inviteFriendsFacebook);
        facebookTable.add(facebookMessage).padTop(20).padBottom(10).expandX().center();

        // ------------ HISTORY ICON
        VisImage historyIcon = new VisImage(new Texture(Gdx.files.internal("icons/history.png")));
        ((TextureRegionDrawable)historyIcon.getDrawable()).getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        historyIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The history overlay is added to the stage only once, but it is reloaded and
                // animated in on every click.
                if (asyncGamesHistoryOverlay == null) {
                    asyncGamesHistoryOverlay = new AsyncGamesHistoryOverlay();
                    stage.addActor(asyncGamesHistoryOverlay);
                }
                asyncGamesHistoryOverlay.load();
                asyncGamesHistoryOverlay.animateIn();
            }
        });
        facebookTable.add(historyIcon).width(64).height(64).padTop(20).right();

        VisImage backIcon = new VisImage(new Texture(Gdx.files.internal("icons/home.png")));
        ((TextureRegionDrawable)backIcon.getDrawable()).getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        facebookTable.add(backIcon).width(64).height(64).right().padRight(20).padTop(20).padLeft(20);
        backIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.showScreen(DwfGame.ScreenName.LOBBY);
            }
        });
        table.add(facebookTable).expandX().fillX().row();

        // ------------ CREATE GAME BUTTON
        createGameButton = new VisTextButton(game.i18n.get("create_game"));
        table.add(createGameButton).expandX().colspan(3).center().padTop(40).padBottom(40).width(307.2f).height(128).row();

        createGameButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Unlike the history overlay, the create-game overlay is loaded only when it is
                // first created.
                if (createGameOverlay == null) {
                    createGameOverlay = new CreateGameOverlay();
                    stage.addActor(createGameOverlay);
                    createGameOverlay.load();
                }
                createGameOverlay.animateIn();

                // One PLAYER request is sent per friend on every click; the replies reach onEvent,
                // which adds each player to the overlay.
                if (game.getPlayer() != null && game.getPlayer().friends != null) {
                    for (FriendRequest request : game.getPlayer().friends) {
                        Event playerEvent = new Event();
                        playerEvent.type = Event.Type.PLAYER;
                        playerEvent.data = request._id;
                        game.client.send(playerEvent);
                    }
                }
            }
        });


        // ----------- YOUR TURN LIST
        turnLabel = new VisLabel(game.i18n.get("your_turn"));
        table.add(turnLabel).padTop(0).padBottom(10).expandX().fillX().row();
        turnLabel.setAlignment(Align.center);
        turnListActor = new GameListActor();
        // The scroll pane, not the list actor, goes into the table; its cell is kept for sizing in
        // resize.
        turnListCell = table.add(turnListActor.getScrollPane()).expand().fill().top();
        turnListCell.row();

        pendingLabel = new VisLabel(game.i18n.get("pending"));
        table.add(pendingLabel).padBottom(10).expandX().fillX().bottom().row();
        pendingLabel.setAlignment(Align.center);
        pendingListActor = new GameListActor();
        pendingListCell = table.add(pendingListActor.getScrollPane())
                .expand()
                .fill()
                .bottom();
        pendingListCell.row();
        // Only the your-turn list shows play buttons.
        turnListActor.setPlayButtonVisibility(true);

        world = new World(new Vector2(0, -9.8f), true);
        rayHandler = new RayHandler(world);
        // A high ambient level keeps the scene mostly lit, with the point light adding only a soft
        // grey tint.
        rayHandler.setAmbientLight(0.9f);
        rayHandler.setShadows(true);



        // The light is placed at the stage centre as measured at construction and is not moved on
        // resize.
        PointLight sunLight = new PointLight(rayHandler, 20, new Color(0.5f,0.5f,0.5f, 0.8f), 1000,
                stage.getWidth() / 2,
                stage.getHeight() / 2);
        sunLight.setStaticLight(true);
        sunLight.setSoft(true);
        sunLight.setSoftnessLength(0);

    }

    @Override
    public void show() {
        // The stage is added to the shared multiplexer here and removed in hide, so it gets input
        // only while shown.
        game.inputMultiplexer.addProcessor(stage);
        game.client.addEventListener(this);
        Event event = new Event();
        // Requests ongoing games; the reply is split into the two lists in onEvent.
        event.type = Event.Type.MY_GAMES;
        event.data = Game.State.ONGOING;
        game.client.send(event);
        // Each new messaging token is sent as an UPDATE_PLAYER event carrying a single fcm_token
        // property.
        game.platformUtils.getMessaging().setTokenListener(new Messaging.TokenListener() {
            @Override
            public void onToken(String token) {
                Event event = new Event();
                event.type = Event.Type.UPDATE_PLAYER;
                HashMap<String, Object> properties = new HashMap<String, Object>();
                event.data = properties;
                properties.put("fcm_token", token);
                game.client.send(event);
            }
        });
        // Both lists are reset with a null model before the new MY_GAMES reply arrives.
        pendingListActor.setModel(null);
        turnListActor.setModel(null);
        game.platformUtils.getFacebookAuth().findFriends(new FacebookAuth.FriendsListener() {
            @Override
            public void onFriends(List<String> list) {
                // Each Facebook friend id becomes its own FRIEND event from the current player,
                // with mean set to facebook.
                for (String id : list) {
                    Event event = new Event();
                    event.type = Event.Type.FRIEND;
                    FriendRequest request = new FriendRequest();
                    event.data = request;
                    request._id = id;
                    request.from = game.getPlayer()._id;
                    request.mean = "facebook";
                    game.client.send(event);
                }
            }
        });
        // Any open history overlay is animated out whenever the screen is shown again.
        hideOverlays();
    }

    @Override
    public void hide() {
        game.inputMultiplexer.removeProcessor(stage);
        // Removing the listener stops onEvent from running while the screen is hidden.
        game.client.removeEventListener(this);
    }

    @Override
    public void render(float delta) {
        game.batch.begin();

        game.batch.end();
        stage.act(delta);
        // The shape renderer uses the stage camera, so the rectangles line up with the widgets in
        // stage coordinates.
        shapeRenderer.setProjectionMatrix(stage.getViewport().getCamera().combined);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // The filled rectangles are drawn before stage.draw, so the list contents appear on top of
        // them.
        shapeRenderer.rect(turnListActor.getScrollPane().getX(), turnListActor.getScrollPane().getY(), turnListActor.getScrollPane().getWidth(), turnListActor.getScrollPane().getHeight());
        shapeRenderer.rect(pendingListActor.getScrollPane().getX(), pendingListActor.getScrollPane().getY(), pendingListActor.getScrollPane().getWidth(), pendingListActor.getScrollPane().getHeight());
        shapeRenderer.setColor(GameConfig.Theme.COLOR_4);

        // Each label strip reaches 10 units below its label; for example, a label at y=500 with
        // height 30 gives a rectangle from y=490 with height 40.
        shapeRenderer.rect(turnLabel.getX(), turnLabel.getY() - 10, turnLabel.getWidth(), turnLabel.getHeight() + 10);
        shapeRenderer.rect(pendingLabel.getX(), pendingLabel.getY() - 10, pendingLabel.getWidth(), pendingLabel.getHeight() + 10);

        shapeRenderer.end();

        stage.draw();
        // The lighting uses the stage camera and is rendered after the stage, so it shades
        // everything drawn this frame.
        rayHandler.setCombinedMatrix((OrthographicCamera) stage.getCamera());
        rayHandler.updateAndRender();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera on the resized viewport.
        stage.getViewport().update(width, height, true);
        // Each list cell is kept between 30% and 40% of the stage height; for example, a height of
        // 1280 gives a minimum of 384 and a maximum of 512.
        turnListCell.maxHeight(stage.getHeight() * 0.4f);
        pendingListCell.maxHeight(stage.getHeight() * 0.4f);
        turnListCell.minHeight(stage.getHeight() * 0.3f);
        pendingListCell.minHeight(stage.getHeight() * 0.3f);
        background.setSize(stage.getWidth(), stage.getHeight());
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
        // The RayHandler is disposed before the world it was built on.
        rayHandler.dispose();
        world.dispose();
        shapeRenderer.dispose();
        stage.dispose();
    }

    @Override
    public void onEvent(final Event event) {
        // Work is posted to the render thread, so list and overlay changes run there.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                    if (Event.Type.PLAYER.equals(event.type)) {
                        friends.add((Player)event.data);
                        createGameOverlay.addFriend((Player)event.data);
                    } else if (Event.Type.MY_GAMES.equals(event.type)) {
                        ArrayList<Game> orderedTurnList = new ArrayList<Game>();
                        ArrayList<Game> orderedPendingList = new ArrayList<Game>();
                        Game[] games = (Game[])event.data;

                        for (Game game : games) {
                            // A game is skipped when it has no player_turn, when no current player
                            // is known, or when its state is WON. For example, with player id a, a
                            // game whose turn is a goes to the turn list and one whose turn is b
                            // goes to pending.
                            if (game.player_turn != null && AsyncLobbyScreen.this.game.getPlayer() != null && !Game.State.WON.equals(game.state)) {
                                if (game.player_turn.equals(AsyncLobbyScreen.this.game.getPlayer()._id)) {
                                    orderedTurnList.add(game);
                                } else {
                                    orderedPendingList.add(game);
                                }
                            }
                        }

                        // A model is set only for a non-empty category, so an empty one keeps the
                        // null model set in show().
                        if (orderedTurnList.size() > 0) {
                            turnListActor.setModel(orderedTurnList);
                        }
                        if (orderedPendingList.size() > 0) {
                            pendingListActor.setModel(orderedPendingList);
                        }
                    }

            }
        });
    }

    /**
     * Only the history overlay is closed here; the create-game overlay is left as it is.
     */
    public void hideOverlays() {
        if (asyncGamesHistoryOverlay != null) {
            asyncGamesHistoryOverlay.animateOut();
        }
    }
}
