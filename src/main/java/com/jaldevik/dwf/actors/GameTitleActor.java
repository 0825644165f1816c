/*
 * Shows the three-word title as stacked white labels, each shifted further right (0, 150, then 300
 * pixels) for a stepped look, in a font fetched from the application's asset manager.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.jaldevik.dwf.DwfGame;
import com.kotcrab.vis.ui.widget.VisLabel;

public class GameTitleActor extends Table {
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();
    /**
     * Field initializers run in order, so game is set before this lookup; the font must already be
     * loaded in the asset manager.
     */
    private final BitmapFont titleFont = game.getAssetManager().get("fonts/BubblegumSans-Regular.ttf", BitmapFont.class);

    public GameTitleActor() {
        // Linear filtering smooths the font texture when the glyphs are scaled.
        titleFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        add(makeLabel("The")).expandX().left().padLeft(0).row();
        add(makeLabel("Dominoes")).expandX().left().padLeft(150).row();
        add(makeLabel("Game")).expandX().left().padLeft(300).row();
    }

    private VisLabel makeLabel(String text) {
        VisLabel label = new VisLabel(text);
        label.setStyle(new Label.LabelStyle(titleFont, Color.WHITE));
        return label;
    }
}
