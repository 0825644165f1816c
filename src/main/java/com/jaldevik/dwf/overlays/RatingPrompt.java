/*
 * Asks the user to rate the app once enough launches have been counted, storing every answer in
 * preferences. Each run() call increments review_launch_count until the review is marked done, and
 * shows the dialog once the count reaches review_launch_prompt_launches. OK and no thanks both
 * mark the review done, while not now resets the count below zero so the prompt returns later,
 * after a longer wait each time.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisLabel;

public class RatingPrompt extends VisDialog {
    private Stage stage;
    private DwfGame game;

    public RatingPrompt(Stage stage) {
        super("");
        this.stage = stage;

        this.game = (DwfGame) Gdx.app.getApplicationListener();
    }

    /**
     * The dialog is built only when it is about to be shown, just before show in run().
     */
    private void setup() {
        getTitleLabel().setVisible(false);
        VisLabel label = new VisLabel(game.i18n.get("rating_prompt"));
        label.setAlignment(Align.center);
        text(label);

        button(game.i18n.get("not_now"), "not_now");
        getButtonsTable().row();
        button(game.i18n.get("no_thanks"), "no_thanks");
        getButtonsTable().row();
        button("OK", "ok");

        // The dialog's cells 0 and 1 hold its content and button tables. The button cells follow
        // the order the three buttons were added, each on its own row.
        getCells().get(0).expandX().fillX().center().padBottom(50).padLeft(25).padRight(25);
        getCells().get(1).expandX().fillX().center().padLeft(10).padRight(10).padBottom(10);

        getButtonsTable().getCells().get(0).expandX().fill().padTop(10);
        getButtonsTable().getCells().get(1).expandX().fill().padTop(10);
        getButtonsTable().getCells().get(2).expandX().fill().padTop(10);
    }

    @Override
    protected void result(Object object) {
        super.result(object);

        // Every button was registered with a string object, so the cast holds.
        String buttonPressed = (String) object;

        if("ok".equals(buttonPressed)) {
            this.game.preferences.putBoolean("review_done", true).flush();
            this.game.platformUtils.promptRating();
        }

        if("not_now".equals(buttonPressed)) {
            // The count drops to minus three times the denials so far: -3 after the first not now
            // and -6 after the second. Each new prompt therefore needs that many extra runs beyond
            // the threshold.
            int reviewLaunchDeniedCount = this.game.preferences.getInteger("review_launch_denied_count", 1);
            this.game.preferences.putInteger("review_launch_count", -reviewLaunchDeniedCount * 3).flush();
            this.game.preferences.putInteger("review_launch_denied_count", reviewLaunchDeniedCount + 1).flush();
        }

        if("no_thanks".equals(buttonPressed)) {
            this.game.preferences.putBoolean("review_done", true).flush();
        }
    }

    public void run() {
        // This is the count before the increment below, so the first run compares 1 against the
        // threshold.
        int launchCount = game.preferences.getInteger("review_launch_count", 1);
        boolean reviewDone = game.preferences.getBoolean("review_done", false);
        if(!reviewDone) {
            if (launchCount >= GameConfig.getInstance().getLong("review_launch_prompt_launches")) {
                setup();
                show(stage);
            }
        }

        if(!reviewDone) {
            game.preferences.putInteger("review_launch_count", launchCount + 1).flush();
            Gdx.app.log("LAUNCH", "Number: " + launchCount);
        }
    }
}
