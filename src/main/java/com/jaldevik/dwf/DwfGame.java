package com.jaldevik.dwf;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.GameClient;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.overlays.SettingsOverlay;
import com.jaldevik.dwf.screens.AsyncLobbyScreen;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.screens.LobbyScreen;
import com.jaldevik.dwf.screens.LoginScreen;
import com.jaldevik.dwf.theming.ThemeManager;
import com.jaldevik.dwf.utils.CustomFileHandleResolver;
import com.jaldevik.dwf.utils.GoogleAuth;
import com.jaldevik.dwf.utils.InAppPurchase;
import com.jaldevik.dwf.utils.PlatformUtils;
import com.jaldevik.dwf.utils.SoundManager;
import com.kotcrab.vis.ui.VisUI;

import java.util.Locale;

public class DwfGame extends Game {

    private com.jaldevik.dwf.model.Game currentGame;

    public Event launchEvent;

    // A variable to access the application preferences and store player settings
    public Preferences preferences;

    // The game states handling and display
    private Screen[] screens;

    private Player player;

    public SpriteBatch batch;

    private Camera camera;
    private ExtendViewport viewport;

    public InputMultiplexer inputMultiplexer;

    // A variable to easily manage graphical resources
    public AssetManager assetManager;

    // The themes manager
    public ThemeManager themeManager;

    // The sound effects manager
    public SoundManager sound;

    // The internationalization bundle
    public I18NBundle i18n;

    // The socket that will connect to the server
    public GameClient client;

    public PlatformUtils platformUtils;

    public DwfGame(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
    }

    @Override
    public void create() {
        // Create the screens array
        screens = new Screen[10];

        // Get the player settings
        preferences = Gdx.app.getPreferences(GameConfig.PREFERENCES_NAME);

        // Initialize the client
        client = new GameClient(this);

        camera = new OrthographicCamera();
        viewport = new ExtendViewport(GameConfig.SCREEN_WIDTH, GameConfig.SCREEN_HEIGHT, camera);
        // The viewport keeps the 768x1280 world fully visible and extends it along one axis to fit
        // the screen's aspect ratio.
        viewport.apply();

        // Initialize the batch object
        batch = new SpriteBatch();

        // Initialize the multiplexer that will dispatch all input events
        inputMultiplexer = new InputMultiplexer();

        // Use the multiplexer to listen for events
        Gdx.input.setInputProcessor(inputMultiplexer);

        // Initialize a custom implementation of the assetmanager
        assetManager = new AssetManager(new CustomFileHandleResolver());

        // Setup themes for the whole game
        themeManager = new ThemeManager(this);
        // The theme is applied before the first showScreen call below, so the first screen is
        // built with it in place.
        themeManager.applySelectedTheme();

        // Load the internationalization bundle
        i18n = I18NBundle.createBundle(Gdx.files.internal("i18n/bundle"), Locale.getDefault());

        // Get the player _id from preferences
        String playerId = preferences.getString("player_id", "");
        Gdx.app.log(DwfGame.class.getName(), "Player _id from preferences: " + playerId);

        // Initialize the sound effects handler
        sound = new SoundManager();
        sound.load("sounds/randomize.wav"); // For a splash screen

        // finishLoading blocks, so this texture is ready before any screen is created.
        loadTextures();

        // The user clicked on a notification to open the app and resume a turn
        if (launchEvent != null && Event.Type.TURN.equals(launchEvent.type) && launchEvent.data != null
                && ((com.jaldevik.dwf.model.Game) launchEvent.data)._id != null) {
            // The data holds a model Game object: show the game screen and join the notified game
            showScreen(ScreenName.GAME);
            ((GameScreen) getScreen()).joinGame(((com.jaldevik.dwf.model.Game) launchEvent.data)._id);
        } else {
            // Show the lobby screen; a launch event it does not act on must not reach GameScreen
            launchEvent = null;
            showScreen(ScreenName.LOBBY);
        }

        // Load the remaining assets once the game is initialized. Run it in the main thread to make sure it won't conflict
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                loadSounds();
            }
        });

        platformUtils.getInAppPurchase().setPurchaseListener(new InAppPurchase.PurchaseListener() {
            @Override
            public void onPurchaseResult(InAppPurchase.PurchaseOrder purchaseOrder) {
                // A null order or any other sku is ignored. The flag is flushed so it persists
                // across restarts.
                if (purchaseOrder != null && "disable_ads".equals(purchaseOrder.sku)) {
                    Gdx.app.log(SettingsOverlay.class.getName(), "Purchase " + purchaseOrder.sku + " was installed");
                    // Save the purchase in preferences
                    preferences.putBoolean("ads.disabled", true).flush();
                }
            }
        });
    }

    /**
     * Attempts to log in the player to google
     */
    private void checkPlatformLogin() {
        final GoogleAuth googleAuth = platformUtils.getGoogleAuth();

        // Once the player has declined sign-in, no new prompt is shown. Both paths end by sending
        // a login event to the server.
        if (!googleAuth.isLoggedIn() && !preferences.getBoolean("declined_google_sign_in", false)) {
            // Not logged in to google play
            // Log in
            googleAuth.performLogin(new GoogleAuth.LoginListener() {
                @Override
                public void onLoggedIn(Player player) {
                    Gdx.app.log(DwfGame.class.getName(), "Google account logged in : " + player.google_id);

                    // Send the LOGIN event to the server
                    client.send(new Event(Event.Type.LOGIN, player));
                }

                @Override
                public void onError(int statusCode, String message) {
                    switch (statusCode) {
                        // Only this status code stores the decline. Other errors are only logged,
                        // so sign-in is attempted again on the next call.
                        case 12501:
                            // User declined the sign in
                            preferences.putBoolean("declined_google_sign_in", true).flush();
                            break;
                    }

                    Gdx.app.log(DwfGame.class.getName(), "Error while loginLogged in : " + message);
                }
            });
        } else if (googleAuth.isLoggedIn()) {
            // Already logged in.
            Gdx.app.log(DwfGame.class.getName(), "Already logged in. Sending google LOGIN event to server");
            // Send the LOGIN event to the server to announce the player info update
            client.send(new Event(Event.Type.LOGIN, googleAuth.getPlayer()));
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        viewport.update(width, height);
        // Centring the camera on half the viewport keeps world point (0, 0) at the bottom-left
        // corner after every resize.
        camera.position.set(camera.viewportWidth / 2F, camera.viewportHeight / 2F, 0);
        camera.update();
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        // The coverage buffer is cleared only when the surface uses coverage sampling.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));

        // Apply the camera matrix
        batch.setProjectionMatrix(camera.combined);

        super.render();
    }

    @Override
    public void dispose() {
        // VisUI is static, so it is disposed only if it was loaded.
        if (VisUI.isLoaded()) {
            VisUI.dispose();
        }
        batch.dispose();
        assetManager.dispose();
        // sound can still be null if create() did not get far enough to build it.
        if (sound != null) {
            sound.dispose();
        }
    }

    @Override
    public void setScreen(Screen screen) {
        Gdx.app.log(DwfGame.class.getName(), "Called DwfGame.setScreen(). Use showScreen(ScreenName) instead");
        Gdx.app.exit();
    }

    /**
     * Screens are built lazily on first use and then reused, so their state survives switching
     * away and back.
     */
    public void showScreen(ScreenName screenName) {
        // Get the screen from the screens array
        if (screens[screenName.getValue()] == null) {
            screens[screenName.getValue()] = makeScreen(screenName);
        }

        // Show interstitial ads when leaving the game
        if (screenName == ScreenName.LOBBY && super.getScreen() == screens[ScreenName.GAME.getValue()] && platformUtils.getAds().isInterstitalLoaded()) {
            platformUtils.getAds().showInterstitial();
        }

        // Show the screen
        super.setScreen(screens[screenName.getValue()]);
    }

    private Screen makeScreen(ScreenName screenName) {
        switch (screenName) {
            case LOGIN:
                return new LoginScreen();
            case LOBBY:
                return new LobbyScreen();
            case GAME:
                return new GameScreen();
            case ASYNC_LOBBY:
                return new AsyncLobbyScreen();
            // Unknown names fall back to a LoginScreen.
            default:
                // The screen will be not found,
                // Show the login screen instead
                return makeScreen(ScreenName.LOGIN);
        }
    }

    /**
     * Load the sounds used in the app
     */
    private void loadSounds() {
        sound.load("sounds/tap.wav");
        sound.load("sounds/win1.wav");
        sound.load("sounds/win2.wav");
        sound.load("sounds/notification.wav");
        sound.load("sounds/levelup1.wav");
        sound.load("sounds/levelup2.wav");
        sound.load("sounds/levelup3.wav");
        sound.load("sounds/disconnected.wav");
        sound.load("sounds/play.wav");
        sound.load("sounds/knock.wav");
    }

    /**
     * Loads the textures needed for the first screens
     */
    private void loadTextures() {
        assetManager.load("reversed_domino.png", Texture.class);
        assetManager.finishLoading();
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setCurrentGame(com.jaldevik.dwf.model.Game currentGame) {
        this.currentGame = currentGame;
    }

    public com.jaldevik.dwf.model.Game getCurrentGame() {
        return currentGame;
    }

    public enum ScreenName {

        /**
         * These values index the screens array, so they must be unique and below 10.
         */
        LOGIN(0), LOBBY(1), GAME(2), ASYNC_LOBBY(3);

        private final int value;

        ScreenName(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
