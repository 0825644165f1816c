/*
 * Counts touch-downs and reports every second one as a double tap, playing a tap sound on each. No
 * time limit applies between the two touches, so any two touch-downs form a pair. Every gesture
 * callback returns false, so no event is marked as handled.
 */
package com.jaldevik.dwf.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.jaldevik.dwf.DwfGame;

public class DoubleTapDetector implements GestureDetector.GestureListener {

    /**
     * Is 1 before the first touch of a pair and 2 after it. It returns to 1 on the second touch or
     * on reset().
     */
    int count = 1; private DwfGame game;

    private Listener listener;

    public interface Listener {
        void onDoubleTap(float x, float y);
    }

    public DoubleTapDetector(Listener listener) {
        // Throws ClassCastException if the running application listener is not a DwfGame.
        game = (DwfGame) Gdx.app.getApplicationListener();
        this.listener = listener;
    }

    /**
     * Discards a pending first touch so the next touch starts a new pair.
     */
    public void reset() {
        count = 1;
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        // For example, a touch at (10,20) plays the sound and sets count to 2. The next touch
        // anywhere plays it again, reports that touch's own coordinates and sets count back to 1.
        if (count == 1) {
            game.sound.play("sounds/tap.wav");
            count++;
        } else if (count == 2) {
            game.sound.play("sounds/tap.wav");
            listener.onDoubleTap(x, y);
            count = 1;
        }
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {

    }
}
