/*
 * Builds the main lobby with a player bar, a column of settings, share, friend and shop buttons,
 * two play buttons and a paged leaderboard whose time scope is picked from a drop-down, all drawn
 * under a box2d point light. On show it registers with the shared input multiplexer and the game
 * client, asks for configuration, and logs in either through Google or with a stored player id.
 * The client's events then drive the screen: LOGIN reveals the hidden table and starts leaderboard
 * paging, and each LEADERBOARD reply may request the next page. selectedLoaderboardScope and
 * leaderboardActor's page counter are shared by the select box, the paging requests and the event
 * handler.
 */
package com.jaldevik.dwf.screens;

import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.actors.LeaderBoardActor;
import com.jaldevik.dwf.actors.PlayerBarActor;
import com.jaldevik.dwf.actors.ShopButtonActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.model.ErrorCode;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.overlays.ErrorOverlay;
import com.jaldevik.dwf.overlays.FriendlistOverlay;
import com.jaldevik.dwf.overlays.LoadingOverlay;
import com.jaldevik.dwf.overlays.PlayerOverlay;
import com.jaldevik.dwf.overlays.SettingsOverlay;
import com.jaldevik.dwf.utils.ConsentCollectForm;
import com.jaldevik.dwf.utils.GoogleAuth;
import com.jaldevik.dwf.utils.GraphicUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.Iterator;

public class LobbyScreen implements Screen, EventListener {

    /**
     * Taken from the running application listener when the screen is constructed, so the libGDX
     * application must already be started and its listener must be a DwfGame.
     */
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();

    private Stage stage;
    private Image background;
    private Table table;
    private PlayerBarActor playerBar;
    private LeaderBoardActor leaderboardActor;
    private VisSelectBox<String> leaderboardSelect;
    private String selectedLoaderboardScope;
    private LoadingOverlay loadingOverlay;
    private PlayerOverlay playerOverlay;
    private FriendlistOverlay friendlistOverlay;
    private ShopButtonActor shopButtonActor;
    private VisImage shareButton;
    private VisImage friendListButton;
    private VisTextButton quickPlayButton;
    private VisTextButton withFriendsButton;

    private World world;
    private RayHandler rayHandler;

    /**
     * Layout rows are added top to bottom: player bar, center view, scope select, leaderboard
     * scroll pane. The loading overlay is added to the stage after the table, so it draws above
     * it.
     */
    public LobbyScreen() {
        game.setCurrentGame(null);
        // The stage reuses the game's shared SpriteBatch instead of owning one.
        stage = new Stage(new ExtendViewport(GameConfig.SCREEN_WIDTH, GameConfig.SCREEN_HEIGHT), game.batch);
        background = game.themeManager.applyBackgroundToStage(stage);

        table = new Table();
        table.setFillParent(true);
        stage.addActor(table);

        playerBar = new PlayerBarActor();
        table.top();
        table.add(playerBar).colspan(3).expandX().fillX().height(playerBar.size).row();

        // buildCenterView appends its Stack to the field table, so it must run after the player
        // bar row and before the leaderboard rows to keep that order.
        buildCenterView();

        leaderboardActor = new LeaderBoardActor();
        leaderboardActor.setOnNextPageNeeded(new Runnable() {
            @Override
            public void run() {
            }
        });

        leaderboardSelect = new VisSelectBox<>();
        leaderboardSelect.setAlignment(Align.center);
        leaderboardSelect.getList().setAlignment(Align.center);
        leaderboardSelect.getStyle().background.setBottomHeight(20);
        leaderboardSelect.getStyle().listStyle.selection.setRightWidth(10);
        leaderboardSelect.getStyle().listStyle.selection.setLeftWidth(10);
        leaderboardSelect.getStyle().listStyle.selection.setBottomHeight(20);
        leaderboardSelect.setItems(game.i18n.get("leaderboard_daily"),
                                   game.i18n.get("leaderboard_weekly"),
                                   game.i18n.get("leaderboard_monthly"),
                                   game.i18n.get("leaderboard_all"));
        // Starts as "daily" to match index 0, the first item shown by the select box.
        selectedLoaderboardScope = "daily";
        leaderboardSelect.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The index follows the order the items were added above. An index outside 0 to 3
                // leaves the previous scope in place.
                switch (leaderboardSelect.getSelectedIndex()) {
                case 0: selectedLoaderboardScope = "daily"; break;
                case 1: selectedLoaderboardScope = "weekly"; break;
                case 2: selectedLoaderboardScope = "monthly"; break;
                case 3: selectedLoaderboardScope = "all"; break;
                default: break;
                }
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first lets the request carry the first page for the new scope.
                        // The reply is then handled by the LEADERBOARD branch of onEvent, which
                        // keeps paging from there.
                        leaderboardActor.clearLeaderboard();
                        game.client.send(Event.Builder.leaderboard(selectedLoaderboardScope, leaderboardActor.nextPage()));
                    }
                });
            }
        });
        table.add(leaderboardSelect).colspan(3).height(55).expandX().fillX().expandY().bottom().row();
        // The negative top pad pulls the scroll pane up by one unit so it touches the select box.
        table.add(leaderboardActor.getScrollPane()).colspan(3).height(499.19998f).expandX().fillX().bottom().padTop(-1);

        loadingOverlay = new LoadingOverlay();
        stage.addActor(loadingOverlay);

        // The World exists only because RayHandler needs one. No bodies are created here, so
        // gravity has no effect.
        world = new World(new Vector2(0, -9.8f), true);
        rayHandler = new RayHandler(world);
        rayHandler.setAmbientLight(0.9f);
        rayHandler.setShadows(true);
        // Twenty rays, reach 1000, half-grey at 0.8 alpha, placed at the stage center raised by
        // 200.
        PointLight light = new PointLight(rayHandler, 20, new Color(0.5f,0.5f,0.5f, 0.8f), 1000, stage.getWidth()/2, stage.getHeight()/2 + 200);
        // A static light is not recomputed each frame. Soft edges with a softness length of zero
        // give no blur beyond the ray ends.
        light.setStaticLight(true);
        light.setSoft(true);
        light.setSoftnessLength(0f);

        // Called here so the table starts invisible. It only fades in through animateIn once a
        // LOGIN event arrives.
        hide();

        // Google ads consent
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // Timer.schedule fires after 2 seconds. Posting the body hands the platform calls
                // to the render thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ConsentCollectForm consentCollectForm = game.platformUtils.getConsentCollectForm();
                        // If the platform gives no consent form, no ads are loaded here, but
                        // products are still requested below.
                        if (consentCollectForm != null) {
                            consentCollectForm.setListener(new ConsentCollectForm.ConsentResponse() {
                                @Override
                                public void response(boolean consented) {
                                    Gdx.app.debug("CONSENT", "Consent is "+consented+", requesting ads now");
                                    // Only load ads when they are not disabled
                                    if (!game.preferences.getBoolean("ads.disabled", false)) {
                                        game.platformUtils.getAds().loadRewardedVideo();
                                        game.platformUtils.getAds().loadBottomBanner();
                                    }
                                }
                            });
                        }
                        // Requesting iap products
                        game.platformUtils.getInAppPurchase().getProducts();
                    }
                });
            }
        }, 2);
    }

    /**
     * Builds a Stack with two full-size layers: a right-aligned column of icon buttons and a
     * centered column of play buttons. The local table shadows the field, and only the last
     * statement uses this.table to attach the stack.
     */
    private void buildCenterView() {
        Stack centerStack = new Stack();

        Table table = new Table();
        table.top();

        // The navicon texture is loaded straight from internal files and wrapped twice in
        // TextureRegionDrawable.
        VisImageButton navButton = new VisImageButton(new TextureRegionDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/navicon-round.png"))))));
        navButton.setSize(64, 64);
        GraphicUtils.makeTransparent(navButton);
        // Created once, hidden, added to the stage and loaded up front. Each click then only
        // animates it in.
        final SettingsOverlay settingsOverlay = new SettingsOverlay();
        settingsOverlay.setVisible(false);
        stage.addActor(settingsOverlay);
        settingsOverlay.load();
        navButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                settingsOverlay.animateIn();
            }
        });
        table.add(navButton).right().padRight(20).padTop(20).height(64).width(64).row();

        // Share button
        Texture shareTexture = new Texture(Gdx.files.internal("icons/share.png"));
        // Enable smooth 2D texture
        shareTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        shareButton = new VisImage(shareTexture);
        shareButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.platformUtils.share(game.i18n.get("share_prompt"));
            }
        });
        table.add(shareButton).right().padRight(20).padTop(20).height(64).width(64).row();

        // Friend list button
        Texture friendTexture = new Texture(Gdx.files.internal("icons/people.png"));
        // Enable smooth 2D texture
        friendTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        friendListButton = new VisImage(friendTexture);
        friendListButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Created on first click and reused after that. Calling stage.addActor each time
                // moves the overlay to the end of the stage's children, so it draws above the
                // other actors.
                if (friendlistOverlay == null) {
                    friendlistOverlay = new FriendlistOverlay();
                }
                stage.addActor(friendlistOverlay);
                friendlistOverlay.animateIn();
            }
        });
        table.add(friendListButton).right().padRight(20).padTop(20).height(64).width(64).row();

        shopButtonActor = new ShopButtonActor();
        table.add(shopButtonActor).right().padRight(20).padTop(20).height(150);

        table.setFillParent(true);
        table.right().top();
        centerStack.add(table);

        Table playTable = new Table();

        Table playButtonsTable = new Table();

        quickPlayButton = new VisTextButton(game.i18n.get("quick_play"));
        quickPlayButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clears any current game before switching. The cast on the next lines expects
                // showScreen to have already made a GameScreen the current screen. Passing null to
                // joinGame asks for a game without a specific id.
                game.setCurrentGame(null);
                game.showScreen(DwfGame.ScreenName.GAME);
                ((GameScreen) game.getScreen()).joinGame(null);
            }
        });
        // The quick play and with-friends buttons share width and height. They differ only in top
        // padding.
        playButtonsTable.add(quickPlayButton).expandX().padTop(85).width(307.2f).height(128).row();

        withFriendsButton = new VisTextButton(game.i18n.get("play_with_friends"));
        withFriendsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.showScreen(DwfGame.ScreenName.ASYNC_LOBBY);
            }
        });
        playButtonsTable.add(withFriendsButton).expandX().padTop(75).width(307.2f).height(128).row();

        playButtonsTable.setFillParent(true);
        playTable.add(playButtonsTable).expand().fill();

        playTable.setFillParent(true);
        centerStack.add(playTable);

        // Spans all three columns and takes the leftover vertical space. This pushes the scope
        // select and leaderboard to the bottom.
        this.table.add(centerStack).colspan(3).expand().fill().row();
    }

    @Override
    public void show() {
        // show runs each time the screen becomes current. It adds the stage as an input processor
        // and subscribes to client events, and hide undoes both.
        game.inputMultiplexer.addProcessor(stage);
        game.client.addEventListener(this);
        // The CONFIGURATION reply updates GameConfig. The leaderboard paging limits used in
        // onEvent are read from there.
        game.client.send(new Event(Event.Type.CONFIGURATION, null));
        loadingOverlay.animateIn();
        // Once Google sign-in has failed, the preference stays true and later starts go straight
        // to the stored-id login.
        if (game.preferences.getBoolean("denied_google_auth", false)) {
            performDwfConnect();
        } else {
            performGoogleConnect();
        }
    }

    @Override
    public void render(float delta) {
        // The stage is drawn first. The light map is then rendered over it with the stage camera's
        // matrix, so lights line up with stage coordinates.
        game.batch.begin();
        game.batch.end();
        stage.act(delta);
        stage.draw();
        rayHandler.setCombinedMatrix((OrthographicCamera) stage.getCamera());
        rayHandler.updateAndRender();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true re-centers the camera on the new viewport. The background is then stretched
        // to the stage's new world size.
        stage.getViewport().update(width, height, true);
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
        // Also called from the constructor to start with the table hidden. Removing a processor or
        // listener that was never added is done through the game's own multiplexer and client.
        game.inputMultiplexer.removeProcessor(stage);
        game.client.removeEventListener(this);
        table.setVisible(false);
    }

    @Override
    public void dispose() {
        // Frees the light system, its world and the stage.
        world.dispose();
        rayHandler.dispose();
        stage.dispose();
    }

    /**
     * The overlay is created and added to the stage once. Later calls only swap in the player and
     * animate it in again.
     */
    public void showPlayer(Player player) {
        if (playerOverlay == null) {
            playerOverlay = new PlayerOverlay();
            stage.addActor(playerOverlay);
        }
        playerOverlay.setPlayer(player).animateIn();
    }

    @Override
    public void onEvent(final Event event) {
        // Every branch runs inside this posted runnable, so UI and player-model changes happen on
        // the render thread.
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                if (Event.Type.LOGIN.equals(event.type)) {
                    final Player player = (Player) event.data;
                    // The player is stored before the bar reads it back through game.getPlayer().
                    game.setPlayer(player);

                    playerBar.setPlayer(game.getPlayer());
                    // Requests the first leaderboard page for the current scope. Replies arrive as
                    // LEADERBOARD events.
                    game.client.send(Event.Builder.leaderboard(selectedLoaderboardScope, leaderboardActor.nextPage()));

                    animateIn();
                    loadingOverlay.animateOut();
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Persisting the id lets performDwfConnect log in with it on a later
                            // start.
                            game.preferences.putString("player_id", player._id).flush();
                        }
                    });
                }
                else if (Event.Type.ERROR.equals(event.type)) {
                    com.jaldevik.dwf.model.Error data = (com.jaldevik.dwf.model.Error) event.data;
                    // UNKNOWN_UUID means the stored player_id is not known to the server. It is removed
                    // before returning to LOGIN so the next start does not send it again. Every
                    // other error closes the app once the overlay is dismissed.
                    if (data.code == ErrorCode.UNKNOWN_UUID) {
                        ErrorOverlay.build(game.i18n.get("error_unknown_uuid")).then(new Runnable() {
                            @Override
                            public void run() {
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Our UUID is not known in the server db, so remove it
                                        game.preferences.remove("player_id");
                                        game.preferences.flush();
                                        game.showScreen(DwfGame.ScreenName.LOGIN);
                                    }
                                });
                            }
                        }).show(stage);
                    } else {
                        // Uses the server's message when there is one, and the localized generic
                        // text otherwise.
                        ErrorOverlay.build(data.message != null ? data.message : game.i18n.get("error_generic")).then(new Runnable() {
                            @Override
                            public void run() {
                                Gdx.app.exit();
                            }
                        }).show(stage);
                    }
                }
                else if (Event.Type.LEADERBOARD.equals(event.type)) {
                    final Player[] leaderboard = (Player[]) event.data;

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // A zero page count means the actor has no rows yet, so the table is
                            // reset first. A first page whose top entry is not ranked 1 for the
                            // current scope is dropped. This happens, for example, with a late
                            // reply for a scope the select box has since changed.
                            if (leaderboardActor.nextPage() == 0) {
                                // Reseting table
                                leaderboardActor.clearLeaderboard();
                                if (leaderboard.length > 0 && leaderboard[0].ranking.get(selectedLoaderboardScope).position != 1)
                                    return;
                            }

                            leaderboardActor.addPlayers(leaderboard, selectedLoaderboardScope);
                            // The bar shows the scope of the page just added.
                            playerBar.setTimeFrame(selectedLoaderboardScope);
                            // Paging continues only while the page limit is not reached and the
                            // reply came back full. For example, if max_leaderboard_players is 50,
                            // a reply of 50 requests the next page, while a reply of 37 ends
                            // paging.
                            if (leaderboardActor.nextPage() < GameConfig.getInstance().getLong("max_leaderboard_pages") && leaderboard.length == GameConfig.getInstance().getLong("max_leaderboard_players")) {
                                game.client.send(Event.Builder.leaderboard(selectedLoaderboardScope, leaderboardActor.nextPage()));
                            }
                        }
                    });
                }
                else if (Event.Type.BONUS.equals(event.type)) {
                    // A null payload keeps the player's previous bonuses.
                    if (event.data != null) {
                        game.getPlayer().bonuses = (Bonus[]) event.data;
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                shopButtonActor.setBonuses(game.getPlayer().bonuses);
                            }
                        });
                    }
                }
                else if (Event.Type.CONFIGURATION.equals(event.type)) {
                    JsonNode data = (JsonNode) event.data;
                    // The JSON is merged into the GameConfig singleton that the rest of the game
                    // reads.
                    GameConfig.getInstance().update(data);
                }
                else if (Event.Type.FRIEND.equals(event.type)) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Friend events that arrive before LOGIN has set a player are ignored.
                            // The friends list is created on first use.
                            if (game.getPlayer() != null) {
                                if (game.getPlayer().friends == null)
                                    game.getPlayer().friends = new ArrayList<>();
                                game.getPlayer().friends.add((FriendRequest) event.data);
                            }
                        }
                    });
                }
                else if (Event.Type.UNFRIEND.equals(event.type)) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (game.getPlayer() != null) {
                                if (game.getPlayer().friends == null)
                                    game.getPlayer().friends = new ArrayList<>();
                                // The loop counts elements until it reaches one whose _id matches,
                                // so i ends at that element's index, or at the list size when none
                                // matches. For [a, b, c], removing b: a does not match and i
                                // becomes 1, then b matches and the loop stops, so remove(1).
                                // Removing an absent d gives i = 3 = size, so nothing is removed.
                                int i = 0;
                                FriendRequest removedFriend = (FriendRequest) event.data;
                                Iterator<FriendRequest> iterator = game.getPlayer().friends.iterator();
                                while (iterator.hasNext() && !iterator.next()._id.equals(removedFriend._id)) {
                                    ++i;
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
     * Resets the table to fully transparent, makes it visible and fades it in over 0.6 seconds.
     * The bonus request is sent only after the fade ends, and its reply arrives as a BONUS event.
     */
    public void animateIn() {
        table.addAction(Actions.sequence(Actions.alpha(0),
                                         Actions.visible(true),
                                         Actions.fadeIn(0.6f),
                                         Actions.run(new Runnable() {
                                             @Override
                                             public void run() {
                                                 // Getting all available bonuses
                                                 game.client.send(Event.Builder.bonus(null));
                                             }
                                         })));
    }

    /**
     * A successful Google login shows the loading overlay and sends a LOGIN event with the Google
     * player. Any error switches permanently to the stored-id login.
     */
    private void performGoogleConnect() {
        game.platformUtils.getGoogleAuth().performLogin(new GoogleAuth.LoginListener() {
            @Override
            public void onLoggedIn(Player player) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.animateIn();
                    }
                });
                // Only an empty avatar gets a random path, built from a gender folder and a number
                // from 1 to 32 inclusive, for example "avatars/female/17.png". A null avatar does
                // not match and is left as it is.
                if ("".equals(player.avatar)) {
                    player.avatar = "avatars/" + (MathUtils.randomBoolean() ? "male" : "female") + "/" + MathUtils.random(1, 32) + ".png";
                }
                // Google authentication is ok, perform login on dwf
                game.client.send(new Event(Event.Type.LOGIN, player));
            }

            @Override
            public void onError(int errorCode, String message) {
                // On any authentication error, skip Google login from now on
                game.preferences.putBoolean("denied_google_auth", true).flush();
                performDwfConnect();
            }
        });
    }

    /**
     * Sends a LOGIN event built from the stored player_id. If no id is stored, null is sent in
     * place of an empty string.
     */
    private void performDwfConnect() {
        String player_id = game.preferences.getString("player_id", "");
        Event event = Event.Builder.login(player_id.isEmpty() ? null : player_id);
        game.client.send(event);
    }
}
