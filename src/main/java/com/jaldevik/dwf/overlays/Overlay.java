/*
 * Base window for overlays that slide in from above the stage and back out again, with optional
 * dismissal by escape, back or a touch outside it. load must run first, because it sizes and locks
 * the window and builds the stage listener. animateIn attaches that listener and animateOut
 * detaches it. The listener acts only after setDismissible(true) and only while the window is
 * visible.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisWindow;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class Overlay extends VisWindow {
    private InputListener inputBackListener;
    /**
     * Stays false until setDismissible is called, so by default the listener built in load ignores
     * all input.
     */
    private boolean isDismissible;

    public Overlay(String title, boolean modal) {
        super(title, modal);
    }

    public void animateOut() {
        if (inputBackListener != null && getStage() != null) {
            getStage().removeListener(inputBackListener);
        }
        // Moves back to the same start point above the stage that animateIn uses while fading out
        // over 0.5 s. The window is hidden only after both have finished.
        addAction(
            sequence(
                parallel(
                    Actions.moveTo(
                        (getStage().getWidth() / 2) - getWidth() / 2,
                        getStage().getHeight() + getHeight(),
                        0.5f, Interpolation.circleIn),
                    Actions.fadeOut(0.5f)
                ),
                Actions.visible(false)
            )
        );
    }

    public void animateIn() {
        toFront();

        // The window starts hidden above the top edge and slides down to the centre while fading
        // in over 0.6 s. On a 1080-high stage with a window 853.33 high, it starts at y = 1080 +
        // 853.33 = 1933.33 and ends at y = 540 − 426.67 ≈ 113.33.
        addAction(
            sequence(
                Actions.visible(false),
                Actions.moveTo(
                    (getStage().getWidth() / 2) - getWidth() / 2,
                    getStage().getHeight() + getHeight()
                ),
                Actions.visible(true),
                parallel(
                    Actions.moveTo(
                        (getStage().getWidth() / 2) - getWidth() / 2,
                        (getStage().getHeight() / 2) - getHeight() / 2,
                        0.6f,
                        Interpolation.exp10Out
                    ),
                    Actions.fadeIn(0.6f)
                ),
                Actions.visible(true)
            )
        );
        if (getStage() != null) {
            getStage().addListener(inputBackListener);
        }
    }


    public void load() {
        // The width works out to 3072 / 5.2 ≈ 590.77. keepWithinStage is off so the window can sit
        // above the stage between animations.
        setSize(3072 / 5.2f, 853.3333f);
        setKeepWithinStage(false);
        setMovable(false);

        getTitleLabel().setAlignment(Align.center);
        getTitleTable().getCells().get(0).fillX().center();

        // Closes the overlay on back/escape or on a touch outside of it, when dismissible
        inputBackListener = new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if ((event.getKeyCode() == Input.Keys.ESCAPE || event.getKeyCode() == Input.Keys.BACK)
                    && isDismissible
                    && isVisible()
                ) {
                    animateOut();
                    event.cancel();
                    return true;
                }
                return false;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // x and y arrive in stage coordinates because the listener is on the stage. A
                // point exactly on an edge counts as inside.
                if ((x < getX() || x > getX() + getWidth()
                    || y < getY() || y > getY() + getHeight())
                    && isDismissible && isVisible()) {
                    animateOut();
                    event.cancel();
                    return true;
                }
                return false;
            }
        };
    }

    public void setDismissible(boolean isDismissible) {
        this.isDismissible = isDismissible;
    }
}
