/*
 * Cuts domino images from one shared sprite sheet loaded through the game's AssetManager, and
 * strips the background drawables from VisUI image buttons.
 */
package com.jaldevik.dwf.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.model.Domino;
import com.kotcrab.vis.ui.widget.VisImageButton;

/**
 * Various graphic and images utilities
 */
public class GraphicUtils {

    /**
     * Returns a TextureRegion for given Domino object, based on the sprite sheet
     * @param domino Domino instance
     * @return TextureRegion
     */
    public static TextureRegion getTextureRegionForDomino(Domino domino) {
        AssetManager am = ((DwfGame)Gdx.app.getApplicationListener()).getAssetManager();
        // Loads the sheet synchronously on first use; finishLoading blocks until every queued
        // asset is loaded.
        if (!am.isLoaded("domino_sheet.png")) {
            am.load("domino_sheet.png", Texture.class);
            am.finishLoading();
        }
        Texture sheet = am.get("domino_sheet.png", Texture.class);
        sheet.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // d1 is the larger pip count and d2 the smaller, so a domino and its flipped copy map to
        // the same cell.
        int d1 = domino.top > domino.bottom ? domino.top : domino.bottom;
        int d2 = domino.top > domino.bottom ? domino.bottom : domino.top;

        // Cells are 47 by 90 pixels, with row 6 - d1 and column d1 - d2. For example, top 2 and
        // bottom 5 give d1 5, d2 2, x 141 and y 90.
        return new TextureRegion(sheet, (int)(((6 - d2) - (6 - d1)) * 47.0F), (int)((6 - d1) * 90.0F), 47, 90);
    }

    /**
     * Clears the up, down, over and focus-border drawables, so the button shows no background in
     * those states.
     */
    public static void makeTransparent(VisImageButton button) {
        button.getStyle().up = null;
        button.getStyle().down = null;
        button.getStyle().over = null;
        button.getStyle().focusBorder = null;
    }
}
