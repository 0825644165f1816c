/*
 * A dialog showing one message with a single OK button, and an optional Runnable set through then
 * that runs after the button is pressed, as in ErrorOverlay.build(msg).then(r).show(stage).
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import com.jaldevik.dwf.DwfGame;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class ErrorOverlay extends VisDialog {
    private Stage stage;
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();
    private Runnable then;

    public ErrorOverlay(String msg) {
        super((((DwfGame) Gdx.app.getApplicationListener()).i18n.get("error")));

        VisLabel msgLabel = new VisLabel(msg);

        msgLabel.setAlignment(Align.center);
        text(msgLabel);
        // The spaces pad the label to widen the button.
        button(new VisTextButton("          OK          "), "points_x2");

        // The i18n title passed to the constructor is hidden; only the message shows.
        getTitleLabel().setVisible(false);
        getCells().get(0).expandX().fillX().center().padBottom(50).padLeft(25).padRight(25);
        getCells().get(1).padBottom(10);
    }

    public static ErrorOverlay build(String msg) {
        return new ErrorOverlay(msg);
    }

    /**
     * Returns this so the call can be chained straight into show.
     */
    public ErrorOverlay then(Runnable runnable) {
        this.then = runnable;

        return this;
    }

    @Override
    protected void result(Object object) {
        // The base result runs first, then the follow-up; with no Runnable set, pressing OK only
        // closes the dialog.
        super.result(object);

        if (then != null) {
            then.run();
        }
    }
}
