package com.jaldevik.dwf.theming;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.kotcrab.vis.ui.VisUI;

public class ThemeManager {

    public static final String DEFAULT_WALLPAPER_PATH = "backgrounds/1.jpg";
    private static ThemeManager instance;
    private DwfGame game;


    public ThemeManager(DwfGame game) {
        this.game = game;
    }


    /**
     * Set the global app skin, reloading VisUI with it
     */
    public void applySelectedTheme() {
        Skin selectedSkin = getSkin();

        // VisUI cannot be loaded twice, so any loaded skin is disposed first. After that the check
        // below always passes.
        if (VisUI.isLoaded()) {
            VisUI.dispose();
        }

        if (!VisUI.isLoaded()) {
            VisUI.load(selectedSkin);
        }

    }

    /**
     * Get the app skin.
     */
    private Skin getSkin() {
        // Builds a new Skin on every call; nothing is cached.
        return new Skin(Gdx.files.internal("skins/tinted/tinted.json"));
    }


    /**
     * Return a handle on the Texture of the selected background
     */
    public Texture getBackgroundTexture() {
        // manage background update
        String bgPath = game.preferences.getString("background_path", DEFAULT_WALLPAPER_PATH);

        // Only non-default paths are checked, as absolute files; the default is an internal asset.
        // A missing custom file resets the saved preference to the default.
        if (!bgPath.equals(DEFAULT_WALLPAPER_PATH)
                && !Gdx.files.absolute(bgPath).exists()) {
            // current background file does not exits
            // reset to the default one
            setBackgroundPath(DEFAULT_WALLPAPER_PATH);
            bgPath = DEFAULT_WALLPAPER_PATH;
        }

        // Loads synchronously on first use, blocking until the asset manager has finished its
        // whole queue.
        if (!game.assetManager.isLoaded(bgPath)) {
            Gdx.app.log(ThemeManager.class.getName(), "Loading " + bgPath);
            game.assetManager.load(bgPath, Texture.class);
            game.assetManager.finishLoading();
        }
        return game.getAssetManager().get(bgPath, Texture.class);
    }

    /**
     * Manage the background image as an actor in a stage.
     * Each time it is called it refreshes its texture.
     * If the background is not in the stage, it is added to it.
     */
    public Image applyBackgroundToStage(Stage stage) {

        // The background is recognised by its "background" user object, so repeated calls reuse
        // one actor per stage.
        for (Actor actor : stage.getActors()) {
            if ("background".equals(actor.getUserObject())) {
                Image background = (Image) actor;

                background.setDrawable(new TextureRegionDrawable(new TextureRegion(game.themeManager.getBackgroundTexture())));
                background.layout();
                background.invalidate();
                return background;
            }
        }
        // not found, add it
        Image background = new Image();
        background.setDrawable(new TextureRegionDrawable(new TextureRegion(game.themeManager.getBackgroundTexture())));
        background.setPosition(0, 0);
        background.setSize(stage.getWidth(), stage.getHeight());
        // Fill keeps the aspect ratio and crops the overflow instead of stretching.
        background.setScaling(Scaling.fill);
        background.setUserObject("background");
        // Follows the stage size on later layouts as well as the initial size above.
        background.setFillParent(true);
        stage.addActor(background);

        return background;
    }

    public void setBackgroundPath(String bgPath) {
        // Flushed at once so the choice persists even if the app stops abruptly.
        game.preferences.putString("background_path", bgPath).flush();

    }
}
