/*
 * Builds the login screen: a themed background, a dominoes box actor, a title, two sliding login
 * buttons, a player-creation overlay and a loading overlay, all drawn under a box2d light layer.
 * The guest button opens the creation overlay, and its ready callback sends a LOGIN event with the
 * entered data. The Google button runs the platform login, fills in a random avatar when none is
 * set, and sends a LOGIN event. onEvent handles the LOGIN reply: it stores the player, saves its
 * id in preferences and switches to the lobby. show and hide add and remove both the stage input
 * processor and the client listener, so they must run in pairs.
 */
package com.jaldevik.dwf.screens;

import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.actors.DominoesBoxActor;
import com.jaldevik.dwf.actors.GameTitleActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.overlays.CreatePlayerOverlay;
import com.jaldevik.dwf.overlays.ErrorOverlay;
import com.jaldevik.dwf.overlays.LoadingOverlay;
import com.jaldevik.dwf.utils.FacebookAuth;
import com.jaldevik.dwf.utils.GoogleAuth;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisTextButton;

/**
 * Login screen displays the authentication buttons (Google, Guest) and redirects to
 * the LobbyScreen when a login event is received.
 *
 */
public class LoginScreen implements Screen, EventListener {

    private final Stage stage;
    private final DwfGame game;
    private DominoesBoxActor dominoesBoxActor;
    /**
     * Called by the creation overlay once the player data is ready; the overlay swap is posted
     * with postRunnable so it runs on the render thread, while the network send happens directly
     * in the callback.
     */
    CreatePlayerOverlay.PlayerReadyListener playerReadyListener = new CreatePlayerOverlay.PlayerReadyListener() {
        @Override
        public void onPlayerReady(final Player data) {
            // hide overlay view
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    createPlayerOverlay.animateOut();
                    loadingOverlay.animateIn();
                }
            });

            // connect dwf account
            String id = game.preferences.getString("player_id", "");
            // Sends the id that onEvent saved after an earlier login, or null when none was saved,
            // because the default "" is mapped to null.
            Event message = Event.Builder.login(id.isEmpty() ? null : id);
            message.data = data;
            game.client.send(message);
            Gdx.app.log(LoginScreen.class.getName(), "Creating a new account");
        }
    };
    private CreatePlayerOverlay createPlayerOverlay;
    private VisTextButton connectAsGuestButton;
    private VisImageTextButton connectWithGoogleButton;
    /**
     * Shared width of both login buttons in stage units.
     */
    private float buttonWidth = 407.03998f;
    private World world;
    private RayHandler rayHandler;
    private LoadingOverlay loadingOverlay;
    private Image background;


    /**
     * The game is read from the running application listener, so the screen can only be built once
     * DwfGame is active; loadResources blocks until its assets are loaded, before any widget is
     * created.
     */
    public LoginScreen() {
        this.game = (DwfGame) Gdx.app.getApplicationListener();

        loadResources();

        Table rootTable = new Table();
        rootTable.setFillParent(true);
        rootTable.top();
        rootTable.padTop(130);

        // The stage draws with the game's shared batch, and ExtendViewport keeps at least
        // GameConfig's width and height visible.
        this.stage = new Stage(new ExtendViewport(GameConfig.SCREEN_WIDTH, GameConfig.SCREEN_HEIGHT), this.game.batch);
        // The background is added first so every actor added later draws on top of it.
        background = game.themeManager.applyBackgroundToStage(stage);

        // dominoes box
        dominoesBoxActor = new DominoesBoxActor(stage);
        stage.addActor(dominoesBoxActor);
        dominoesBoxActor.setPosition(0, 0);

        // game title
        rootTable.add(new GameTitleActor()).expandX().row();

        // dwf login button
        createConnectAsGuestButton(rootTable);

        // google button
        createConnectWithGoogleButton(rootTable);

        // dwf account creation panel
        createPlayerOverlay = new CreatePlayerOverlay(playerReadyListener);
        // The z-index is set right after adding; rootTable and loadingOverlay are added afterwards
        // and are appended above it.
        stage.addActor(createPlayerOverlay);
        createPlayerOverlay.setZIndex(10);

        stage.addActor(rootTable);

        // No bodies are created here; the world only backs the RayHandler lighting.
        world = new World(new Vector2(0, -9.8f), true);
        rayHandler = new RayHandler(world);
        rayHandler.setAmbientLight(0.9f);
        rayHandler.setShadows(true);

        // 20 rays, a distance of 1000, centred horizontally and 300 units above the middle, using
        // the stage size at construction time; resize does not move it.
        PointLight pl = new PointLight(rayHandler, 20, new Color(0.5f, 0.5f, 0.5f, 0.8f),
                1000, stage.getWidth() / 2, stage.getHeight() / 2 + 300);
        // A static light is not recomputed each frame, which suits a light that never moves.
        pl.setStaticLight(true);
        pl.setSoft(true);
        pl.setSoftnessLength(0f);


        loadingOverlay = new LoadingOverlay();
        stage.addActor(loadingOverlay);

    }

    private void loadResources() {
        InternalFileHandleResolver internalFileResolver = new InternalFileHandleResolver();
        // Registers FreeType loaders so a .ttf path requested as BitmapFont is generated from the
        // TTF file.
        game.getAssetManager().setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(internalFileResolver));
        game.getAssetManager().setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(internalFileResolver));

        FreetypeFontLoader.FreeTypeFontLoaderParameter fontLoader = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        fontLoader.fontFileName = "fonts/BubblegumSans-Regular.ttf";
        // The glyphs are generated at size 100.
        fontLoader.fontParameters.size = 100;
        game.getAssetManager().load("fonts/BubblegumSans-Regular.ttf", BitmapFont.class, fontLoader);

        game.getAssetManager().load("reversed_domino.png", Texture.class);
        // Blocks until the font and the domino texture are loaded, so they can be used
        // synchronously afterwards.
        game.getAssetManager().finishLoading();
    }


    @Override
    public void show() {
        this.game.inputMultiplexer.addProcessor(stage);
        this.game.client.addEventListener(this);
    }

    @Override
    public void render(float delta) {
        this.game.batch.begin();
        this.game.batch.end();

        stage.act(delta);
        stage.draw();
        // Lights render after the stage through the stage's camera, so the light layer covers
        // every actor; the cast holds because ExtendViewport creates an OrthographicCamera by
        // default.
        rayHandler.setCombinedMatrix((OrthographicCamera) stage.getCamera());
        rayHandler.updateAndRender();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera; the background is then sized to the new stage
        // dimensions.
        this.stage.getViewport().update(width, height, true);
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
        // Removing the listener means LOGIN replies that arrive after leaving the screen are not
        // handled here; hiding the loading overlay keeps it from showing if the screen is shown
        // again.
        this.game.inputMultiplexer.removeProcessor(stage);
        this.game.client.removeEventListener(this);
        loadingOverlay.setVisible(false);
    }

    @Override
    public void dispose() {
        // Only the font is unloaded from the asset manager; the other resources are disposed
        // directly.
        this.game.getAssetManager().unload("fonts/BubblegumSans-Regular.ttf");
        dominoesBoxActor.dispose();
        rayHandler.dispose();
        world.dispose();
        stage.dispose();
    }


    private void createConnectAsGuestButton(Table layer) {
        connectAsGuestButton = new VisTextButton(game.i18n.get("connect_ag"));
        connectAsGuestButton.setVisible(false);
        // Hides the button, jumps it left by the stage width plus its own width so it starts off
        // screen, shows it, then slides it back over 0.6 s; the Google button takes 1 s, so the
        // two arrive one after the other.
        connectAsGuestButton.addAction(Actions.sequence(
                Actions.visible(false),
                Actions.moveBy(-(stage.getWidth() + connectAsGuestButton.getWidth()), 0),
                Actions.visible(true),
                Actions.moveBy(stage.getWidth() + connectAsGuestButton.getWidth(), 0, 0.6f)
        ));
        // The texture belongs to the style's font, so the linear filter applies wherever that font
        // is drawn, which smooths it when scaled.
        connectAsGuestButton.getLabel().getStyle().font.getRegion().getTexture().setFilter(
                Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear
        );
        connectAsGuestButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                performDwfConnect();
            }
        });
        // Each cell takes a whole row; the guest button sits 75 units below the title.
        layer.add(connectAsGuestButton).expandX().width(buttonWidth).height(102.399994f).padTop(75).row();
    }

    private void createConnectWithFacebookButton(Table rootTable) {
    }

    /**
     * Same slide-in and filter setup as the guest button, plus a 40×40 Google icon with 10 units
     * of spacing before the label.
     */
    private void createConnectWithGoogleButton(Table layer) {
        Texture googleIcon = new Texture(Gdx.files.internal("icons/google.png"));
        googleIcon.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        connectWithGoogleButton = new VisImageTextButton(game.i18n.get("connect_google"),
                new TextureRegionDrawable(new TextureRegion(googleIcon)));
        connectWithGoogleButton.setVisible(false);
        connectWithGoogleButton.getImageCell().width(40f).height(40f);
        connectWithGoogleButton.getLabelCell().padLeft(10f);
        connectWithGoogleButton.addAction(Actions.sequence(
                Actions.visible(false),
                Actions.moveBy(-(stage.getWidth() + connectWithGoogleButton.getWidth()), 0),
                Actions.visible(true),
                Actions.moveBy(stage.getWidth() + connectWithGoogleButton.getWidth(), 0, 1f)
        ));
        connectWithGoogleButton.getLabel().getStyle().font.getRegion().getTexture().setFilter(
                Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear
        );

        connectWithGoogleButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                performGoogleConnect();
            }
        });

        layer.add(connectWithGoogleButton).expandX().width(buttonWidth).height(102.399994f).padTop(30).row();
    }

    /**
     * Clearing and reloading resets the overlay's contents before it animates in; the login itself
     * is sent from playerReadyListener.
     */
    private void performDwfConnect() {
        createPlayerOverlay.clear();
        createPlayerOverlay.load();
        createPlayerOverlay.animateIn();
    }


    private void performFacebookConnect() {
        this.game.platformUtils.getFacebookAuth().performLogin(new FacebookAuth.LoginListener() {
            @Override
            public void onLoggedIn(final Player player) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.animateIn();
                    }
                });
                // For example, randomBoolean true and random(1, 32) returning 17 give
                // "avatars/male/17.png"; both bounds are inclusive.
                if ("".equals(player.avatar)) {
                    player.avatar = "avatars/" + (MathUtils.randomBoolean() ? "male" : "female") + "/" + MathUtils.random(1, 32) + ".png";
                }
                Gdx.app.log(LoginScreen.class.getName(), "Facebook connected :" + player.username);
                // The server's LOGIN reply is handled in onEvent.
                LoginScreen.this.game.client.send(new Event(Event.Type.LOGIN, player));
            }

            @Override
            public void onError(int code, String message) {
                ErrorOverlay overlay = new ErrorOverlay(game.i18n.get("error_generic"));
                overlay.show(stage);
            }
        });
    }

    private void performGoogleConnect() {
        this.game.platformUtils.getGoogleAuth().performLogin(new GoogleAuth.LoginListener() {
            @Override
            public void onLoggedIn(final Player player) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.animateIn();
                    }
                });
                // Same random avatar rule as for Facebook, e.g. "avatars/female/3.png".
                if ("".equals(player.avatar)) {
                    player.avatar = "avatars/" + (MathUtils.randomBoolean() ? "male" : "female") + "/" + MathUtils.random(1, 32) + ".png";
                }
                // Sends the Player itself as the event data; the reply arrives in onEvent.
                LoginScreen.this.game.client.send(new Event(Event.Type.LOGIN, player));
            }

            @Override
            public void onError(int code, String message) {
                // The code and message are not shown; the user only sees the generic error text.
                ErrorOverlay overlay = new ErrorOverlay(game.i18n.get("error_generic"));
                overlay.show(stage);
            }
        });
    }

// Receive login event response

    @Override
    public void onEvent(final Event event) {
        // All handling runs on the render thread; events of any type other than LOGIN are ignored.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (Event.Type.LOGIN.equals(event.type)) {
                    // For a LOGIN event the data is cast to Player.
                    final Player player = (Player) event.data;
                    game.setPlayer(player);

                    Gdx.app.log(LoginScreen.class.getName(), "Player connected: " + player._id);

                    // This second post runs on a later pass, after the current runnable has stored
                    // the player; it saves the id so onPlayerReady can reuse it, then switches to
                    // the lobby.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // save player id for automatic connection
                            game.preferences.putString("player_id", player._id).flush();

                            game.showScreen(DwfGame.ScreenName.LOBBY);
                        }
                    });
                }
            }
        });
    }


}
