/*
 * Shows a message on a filled background that slides in from the left and back out, optionally
 * followed by buttons that run caller code. setText, delay and action return this for chaining,
 * and setText clears the table, so action must be called after it. show starts or restarts a
 * dismiss timer of delaySeconds; when it fires, or the message text is clicked, dismiss slides the
 * table out and marks it dismissed.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.GameConfig;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

/**
 * Displays a dismissible notification which
 * can contain actions. By default it dismisses
 * after 5 seconds.
 *
 */
public class NotificationActor extends Table {

    private ShapeRenderer shapeRenderer;
    private VisLabel text;
    private float delaySeconds = 5;
    private Timer.Task dismissTask;
    /**
     * Starts true so the first show plays the slide-in; set false only in show and back to true
     * only once a slide-out has finished.
     */
    private boolean isDismissed = true;

    public NotificationActor() {
        super();
        // pack in setText and action resizes the table to its preferred size, replacing this
        // height.
        setHeight(128);
        shapeRenderer = new ShapeRenderer();
        text = new VisLabel();
        text.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                dismiss();
            }
        });
    }

    public NotificationActor setText(String text) {
        // Removes every cell, including earlier action buttons, before the label is added again.
        clear();
        this.text.setText(text);
        this.add(this.text).padBottom(20).padTop(20).padLeft(20).padRight(20).expand().fill().center();
        pack();
        return this;
    }

    /**
     * Only affects timers scheduled afterwards; a dismiss already pending keeps its old delay.
     */
    public NotificationActor delay(float delaySeconds) {
       this.delaySeconds = delaySeconds;
        return this;
    }

    public NotificationActor action(String title, final Runnable onExecute) {
        final VisTextButton button = new VisTextButton(title);
        // The button is added to the same row as the label, to its right.
        this.add(button).padLeft(20).expand().fill();
        pack();
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (onExecute != null) {
                    onExecute.run();
                }
            }
        });

        return this;
    }

    public void dismiss() {
        if (isDismissed) {
            return;
        }
        // Slides left by one width over 0.6 s, marks the notification dismissed, then sets alpha
        // to 0 so draw stops painting the background.
        addAction(Actions.sequence(
                Actions.moveBy(-getWidth(), 0, 0.6f, Interpolation.circleOut),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        isDismissed = true;
                    }
                }),
                Actions.alpha(0.0f)
        ));
    }

    public void show() {
        if (!isDismissed) {
            // reset delay of auto dismiss to max
            scheduleDismissTask();
            // During a slide-out that has not finished, isDismissed is still false, so this path
            // snaps the table back to x = 0.
            addAction(Actions.moveTo(0, getY()));
            return;
        }

        isDismissed = false;
        // Starts invisible at x = -width, then slides right by width to x = 0; e.g. a 300-wide
        // table moves from -300 to 0 over 0.6 s.
        addAction(Actions.sequence(
                Actions.alpha(0f),
                Actions.moveTo(0, getY()),
                Actions.moveBy(-getWidth(), 0),
                Actions.alpha(1.0f),
                Actions.moveBy(getWidth(), 0, 0.6f, Interpolation.circleOut)
        ));

        scheduleDismissTask();
    }

    private void scheduleDismissTask() {
        if (dismissTask != null && dismissTask.isScheduled()) {
            dismissTask.cancel();
        }
        dismissTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                dismiss();
            }
        }, delaySeconds);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // draw a filled background rectangle behind the notification widget

        if (this.getColor().a > 0.001) {
            // The batch must be ended while ShapeRenderer draws, and begun again before the
            // children are drawn.
            batch.end();
            shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
            shapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
            shapeRenderer.end();
            batch.begin();
        }
        super.draw(batch, parentAlpha);
    }
}
