/*
 * Draws a thin timer bar across the stage that fills as a turn elapses. `start` records the
 * wall-clock start and computes this turn's length. Each `draw` recomputes progress from the
 * current time, reports it to the `UpdateListener`, and once progress reaches 1 clears the start
 * time and calls `finished`. A zero start time means no turn is running, so progress shows 0;
 * `stop` sets it that way without calling `finished`. `hide` collapses the height to 0 rather than
 * changing visibility.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;

public class TurnProgressActor extends Actor{
    private UpdateListener updateListener;
    private ShapeRenderer shapeRenderer = new ShapeRenderer();
    /**
     * The fill runs from green at the left to a red whose strength and opacity grow with progress.
     */
    private Color beginColor = Color.GREEN;
    private Color endColor = Color.RED;
    private float progress = 0;
    private DwfGame game;
    private long beginTime;
    /**
     * Holds the full configured timeout until `start` replaces it with this turn's possibly
     * shortened length.
     */
    private long turnTimeout;

    private boolean isHidden;
    private Runnable turnElapsedListener;

    public TurnProgressActor() {
        game = (DwfGame) Gdx.app.getApplicationListener();
        turnTimeout = GameConfig.getInstance().getLong("turn_timeout");
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public float getHeight() {
        // When hidden, layouts give the bar no space, but `draw` still runs.
        return !isHidden ? 9.599999f : 0;
    }

    @Override
    public float getWidth() {
        // Falls back to the configured screen width until the actor is on a stage.
        return getStage() == null ? GameConfig.SCREEN_WIDTH : getStage().getWidth();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        updateProgress();
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(GameConfig.Theme.COLOR_4.r, GameConfig.Theme.COLOR_4.g, GameConfig.Theme.COLOR_4.b, 0.4f);
        shapeRenderer.rect(0, this.getY(), this.getWidth(), this.getHeight());

        // A copy is used so the shared red constant is not changed. At progress 0.5, red (1, 0, 0,
        // 1) becomes (0.5, 0, 0, 0.5).
        Color rightColor = endColor.cpy().mul(progress,1,1, progress);
        // The corner colors go bottom-left, bottom-right, top-right, top-left, so the left edge is
        // green and the right edge is `rightColor`.
        shapeRenderer.rect(0, this.getY(), this.getWidth()*progress, this.getHeight(), beginColor, rightColor, rightColor, beginColor);
        shapeRenderer.rectLine(0, this.getY()+this.getHeight(), this.getWidth(), this.getY()+this.getHeight(), 1);
        shapeRenderer.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);
        batch.begin();
    }

    private void updateProgress() {
        if(beginTime != 0) {
            // For example, a turn started 15000 ms ago with a timeout of 30000 gives 0.5. On the
            // last frame the value can go a little past 1.
            progress = (System.currentTimeMillis() - beginTime) / Long.valueOf(turnTimeout).floatValue();
            if(updateListener != null) {
                updateListener.onUpdate(progress, turnTimeout);
            }
            if(progress >= 1) {
                // Clearing the start time makes `finished` fire only once; later draws show 0
                // until `start` runs again.
                beginTime = 0;
                if(updateListener != null) {
                    updateListener.finished();
                }
            }
        }
        else {
            progress = 0;
        }
    }

    public void start() {
        if(game.getPlayer() != null) {
            // Penalty = round(turn_pass_count / time_penalty_ratio * turn_timeout). For example, 1
            // pass, ratio 4 and timeout 30000 give 7500, so this turn lasts 22500 ms. A penalty of
            // the whole timeout or more leaves 1 ms, so the turn ends at once.
            long timePenalty = Math.round((game.getPlayer().turn_pass_count / Long.valueOf(GameConfig.getInstance().getLong("time_penalty_ratio")).doubleValue()) *
                    GameConfig.getInstance().getLong("turn_timeout"));
            turnTimeout = Math.max(1, GameConfig.getInstance().getLong("turn_timeout") - timePenalty);
        } else {
            // With no player there is no pass count, so the turn gets the full configured timeout.
            turnTimeout = GameConfig.getInstance().getLong("turn_timeout");
        }
        // Calling `start` during a running turn restarts it from now with the newly computed
        // length.
        beginTime = System.currentTimeMillis();
    }

    public void stop() {
        this.beginTime = 0;
    }

    public void animateIn() {
        // This only sets visibility; it does not undo `hide`.
        setVisible(true);
    }

    public void hide() {
        this.isHidden = true;
    }

    public void show() {
        this.isHidden = false;
    }

    /**
     * `onUpdate` is called on every draw while a turn runs, with the turn length in ms. `finished`
     * is called once, when progress reaches 1, and never after `stop`.
     */
    public interface UpdateListener {
        public void onUpdate(float progress, float totalDuration);
        public void finished();
    }
}
