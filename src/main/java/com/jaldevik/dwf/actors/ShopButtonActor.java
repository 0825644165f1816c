/*
 * Builds a column with a shaking shop icon on top, which opens a store overlay when clicked, and
 * one `BonusItemActor` row under it for each bonus with time left. `setBonuses` rebuilds the
 * column from scratch: it clears all rows, recreates the button and its icon texture, then adds
 * the bonus rows. The store overlay is created once in the constructor and reused on every click.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.overlays.StoreOverlay;
import com.jaldevik.dwf.utils.GraphicUtils;
import com.kotcrab.vis.ui.widget.VisImageButton;

public class ShopButtonActor extends Table {
    private Timer.Task animateTask;
    private StoreOverlay storeOverlay;
    private Texture icon;

    public ShopButtonActor() {
        this.setTransform(true);
        setButton();
        // Passing null leaves only the button, and this second `setButton` call frees the icon
        // from the first one. The click listener reads `storeOverlay` only when clicked, so
        // assigning that field later is fine.
        setBonuses(null);
        storeOverlay = new StoreOverlay();
        storeOverlay.load();
        storeOverlay.setDismissible(true);
    }

    private void setButton() {
        // The button of an earlier call is gone (setBonuses clears first), and its icon with it.
        if (icon != null) {
            icon.dispose();
        }
        icon = new Texture(Gdx.files.internal("icons/shopping-cart.png"));
        icon.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        VisImageButton shopButton = new VisImageButton(new TextureRegionDrawable(new TextureRegion(icon)));
        GraphicUtils.makeTransparent(shopButton);
        shopButton.setTransform(true);
        top();
        add(shopButton).width(65).height(65).padBottom(10).row();
        pack();
        // The origin is set after `pack` so the button's size is known.
        shopButton.setOrigin(shopButton.getWidth() / 2, shopButton.getHeight() / 2);
        // Moving +7, then -14, then +7 brings the button back to its start after 0.3 s of shaking,
        // then it waits 5 s and repeats.
        shopButton.addAction(Actions.forever(Actions.sequence(Actions.moveBy(7, 0, 0.1f, Interpolation.pow5), Actions.moveBy(-14, 0, 0.1f, Interpolation.pow5), Actions.moveBy(7, 0, 0.1f, Interpolation.pow5), Actions.delay(5))));
        shopButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Adding an actor to a stage removes it from its previous parent, so repeated
                // clicks do not stack copies of the overlay.
                getStage().addActor(storeOverlay);
                storeOverlay.animateIn();
            }
        });
    }

    public void setBonuses(Bonus[] bonuses) {
        this.clear();
        setButton();
        if(bonuses != null) {
            for(Bonus bonus: bonuses) {
                // A bonus is skipped when its parameters are null, when "remaining_time" is
                // missing or null, or when it is 0. The cast requires the stored value to be an
                // Integer.
                if(bonus.parameters == null || !bonus.parameters.containsKey("remaining_time") || bonus.parameters.get("remaining_time") == null ||
                        ((Integer) bonus.parameters.get("remaining_time")) == 0) {
                    continue;
                }
                this.add(new BonusItemActor(bonus)).padBottom(10).row();

            }
        }
    }
}
