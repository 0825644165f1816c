/*
 * Shows a modal, initially hidden window that draws only a 128×128 spinner image, centred on the
 * stage and turned a little on each frame. animateIn and animateOut fade it in or out and switch
 * its visibility.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisWindow;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class LoadingOverlay extends VisWindow {
    private VisImage spinner;

    public LoadingOverlay() {
        super("");

        Texture texture = new Texture(Gdx.files.internal("icons/spinner.png"));

        spinner = new VisImage(texture);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        this.add(spinner).width(128).height(128);
        setVisible(false);
        setModal(true);
    }

    public void animateIn() {
        addAction(sequence(Actions.visible(true), alpha(1, 0.3f)));
    }

    public void animateOut() {
        addAction(sequence(alpha(0, 0.6f), Actions.visible(false)));
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        spinner.setPosition(
            getX() + getStage().getWidth() / 2 - spinner.getWidth() / 2,
            getY() + getStage().getHeight() / 2 - spinner.getHeight() / 2
        );

        // The window's own alpha, which the fade actions change, is passed in so the spinner fades
        // with it. super.draw is never called, so no window background or title is drawn.
        spinner.draw(batch, getColor().a);

        // Rotate a little on every frame to animate the spinner
        spinner.setOrigin(spinner.getWidth() / 2, spinner.getHeight() / 2);
        // Subtracting 5 degrees per frame turns it clockwise at a speed that depends on frame
        // rate: at 60 fps that is 300 degrees a second.
        spinner.setRotation(spinner.getRotation() - 5);
    }

}
