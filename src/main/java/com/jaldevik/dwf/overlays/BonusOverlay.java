/*
 * A dialog that offers double bonus points in exchange for watching a rewarded video. show builds
 * the content and adds a stage listener, and back, escape or a touch outside then hide the dialog,
 * taking that listener with it. Pressing the button makes result receive the request string: on
 * desktop the bonus event is sent right away, elsewhere only once the ad service reports a reward
 * for a video that was already loaded.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.utils.Ads;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class BonusOverlay extends VisDialog {
    private InputListener inputBackListener;
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();

    public BonusOverlay() {
        super("Bonus");
    }

    /**
     * Builds the content and the stage listener for the given stage; show calls it before the
     * dialog is displayed.
     */
    private void load (Stage stage) {
        VisLabel msgLabel = new VisLabel(game.i18n.get("video_ad_prompt"));

        msgLabel.setAlignment(Align.center);
        text(msgLabel);
        VisImageTextButton doubleButton = new VisImageTextButton(game.i18n.get("bonus_points_x2"), new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/times2.png")))));
        doubleButton.getImageCell().width(60).height(60);

        // "points_x2" is the object that result later receives and sends as the bonus request.
        button(doubleButton, "points_x2");

        getTitleLabel().setVisible(false);
        // Per the libGDX Dialog layout, cell 0 holds the content table and cell 1 the button
        // table.
        getCells().get(0).expandX().fillX().center().padBottom(50).padLeft(25).padRight(25);
        getCells().get(1).padBottom(10);

        setMovable(false);
        inputBackListener = new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if (event.getKeyCode() == Input.Keys.BACK || (event.getKeyCode() == Input.Keys.ESCAPE)) {
                    hide();
                    event.cancel();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Stage coordinates checked against the dialog's bounds; any touch outside hides
                // it.
                if (x < getX() || x > (getX() + getWidth()) || y < getY() || y > (getY() + getHeight())) {
                    hide();
                    event.cancel();
                    return true;
                }

                return false;
            }
        };

        stage.addListener(inputBackListener);
    }

    @Override
    public VisDialog show(Stage stage) {
        // Content and listener are built first, so they exist once super.show puts the dialog on
        // the stage.
        load(stage);
        return super.show(stage);
    }

    /**
     * However the dialog goes (a button, back, an outside touch), its stage listener goes too.
     */
    @Override
    public void hide() {
        getStage().removeListener(inputBackListener);
        super.hide();
    }

    @Override
    protected void result(Object object) {
        // The listener goes before any ad or send happens; removing a listener that is already
        // gone changes nothing.
        getStage().removeListener(inputBackListener);

        // Assumes a String, the only object that button passes in.
        final String request = (String) object;

        // Desktop has no ad path, so the reward is requested directly.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Posting defers the send to the render thread's next frame.
                    game.client.send(Event.Builder.bonus(request));
                }
            });
        } else {
            // If no video is loaded, nothing is sent.
            if (game.platformUtils.getAds().isRewardedVideoLoaded()) {
                game.platformUtils.getAds().showRewardedVideo(new Ads.AdsListener() {
                    @Override
                    public void onReward(String adUnit, int rewardAmount) {
                        // The send is posted to the render thread, as on desktop.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                game.client.send(Event.Builder.bonus(request));
                            }
                        });
                    }
                });
            }
        }
    }
}
