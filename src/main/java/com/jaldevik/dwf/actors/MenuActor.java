/*
 * Builds a vertical column with a menu toggle and three hidden buttons for sound, vibration and
 * leaving to the lobby, and animates those three sliding out below the toggle and back. Clicking
 * the toggle calls openMenu or closeMenu according to isMenuOpen; both return early when already
 * in the requested state, so repeated calls do nothing. The sound and vibration buttons flip a
 * boolean in the shared Preferences, reload their icon to match and restart a four-second timer
 * whose task calls closeMenu. Without further clicks the menu closes itself about four seconds
 * after opening or after the last sound or vibration click.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.utils.GraphicUtils;
import com.kotcrab.vis.ui.widget.VisImageButton;

/**
 * Shows a fancy animated menu.
 */
public class MenuActor extends Table {

    /**
     * Toggle at the top of the column; its current position is the anchor that every open and
     * close animation measures from.
     */
    private VisImageButton menuButton;
    private VisImageButton soundButton;
    private VisImageButton vibrationButton;
    private VisImageButton closeButton;

    /**
     * Pending auto-close task, kept so the next click can cancel it before scheduling another,
     * leaving at most one pending through this field.
     */
    private Timer.Task closeMenuTask;
    /**
     * Drawables are kept as fields so the icon setters can swap the region in place without
     * building a new button.
     */
    TextureRegionDrawable soundButtonTrd;
    TextureRegionDrawable vibrationButtonTrd;

    /**
     * Changed only inside openMenu and closeMenu, and only after animateMenuButton has read it to
     * pick the rotation target.
     */
    private boolean isMenuOpen;
    /**
     * Holds the persisted sound.muted and vibration.enabled flags that the icon setters read and
     * the button listeners flip.
     */
    private Preferences preferences;

    public MenuActor () {

        // Transform mode makes rotation and scale applied to this table take effect when it is
        // drawn.
        this.setTransform(true);

        preferences = Gdx.app.getPreferences(GameConfig.PREFERENCES_NAME);

        menuButton = new VisImageButton(new TextureRegionDrawable(new TextureRegion(
                new Texture(Gdx.files.internal("icons/navicon-round.png")))));
        GraphicUtils.makeTransparent(menuButton);
        // Without transform mode a scene2d group ignores its rotation when drawing, so the
        // rotateTo in animateMenuButton would have no visible effect.
        menuButton.setTransform(true);
        menuButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.app.log(MenuActor.class.getName(), "Clicked");
                if (!isMenuOpen) {
                    openMenu();
                } else {
                    closeMenu();
                }
            }

        });
        // Each cell ends with row(), so the four buttons stack top to bottom in the order they are
        // added.
        add(menuButton).width(65).height(65).row();

        soundButtonTrd = new TextureRegionDrawable();
        // The drawable starts with no region, so this first call skips disposal and only loads the
        // icon matching the stored flag.
        setSoundButtonIconFromPreferences();

        soundButton = new VisImageButton(soundButtonTrd);
        GraphicUtils.makeTransparent(soundButton);
        soundButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // flip muted state
                preferences.putBoolean("sound.muted",
                        !preferences.getBoolean("sound.muted", false)).flush();
                // The icon is rebuilt from the value just flushed; the default false used here and
                // in the setter must agree, or an unset key would show the wrong icon.
                setSoundButtonIconFromPreferences();
                // Each click restarts the four-second countdown so the menu stays open while it is
                // being used.
                rescheduleAutoClose();
            }
        });
        add(soundButton).width(50).height(50).padTop(10).row();

        vibrationButtonTrd = new TextureRegionDrawable();
        setVibrationButtonFromPreferences();

        vibrationButton = new VisImageButton(vibrationButtonTrd);
        GraphicUtils.makeTransparent(vibrationButton);
        vibrationButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // flip vibration enabled state
                preferences.putBoolean("vibration.enabled",
                        !preferences.getBoolean("vibration.enabled", true)).flush();
                // Both reads default to true, so a first click with no stored value turns
                // vibration off and shows the disabled icon.
                setVibrationButtonFromPreferences();
                rescheduleAutoClose();
            }
        });
        add(vibrationButton).width(50).height(50).padTop(10).row();

        closeButton = new VisImageButton(new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/close.png")))));
        add(closeButton).width(50).height(50).padTop(10).row();
        GraphicUtils.makeTransparent(closeButton);

        // The three sub-buttons start hidden and become visible only through the visible(true)
        // actions queued by openMenu.
        soundButton.setVisible(false);
        vibrationButton.setVisible(false);
        closeButton.setVisible(false);

        isMenuOpen = false;

        // Switches straight to the lobby screen through the game; the menu's open state is not
        // changed here.
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // On close go to lobby
                ((DwfGame)Gdx.app.getApplicationListener()).showScreen(DwfGame.ScreenName.LOBBY);
            }
        });
    }

    private void setSoundButtonIconFromPreferences() {
        // The icon shown before is freed.
        if (soundButtonTrd.getRegion() != null) {
            soundButtonTrd.getRegion().getTexture().dispose();
        }
        // Every call loads a new Texture from file, so each toggle costs one load plus one dispose
        // of the icon shown before.
        if (preferences.getBoolean("sound.muted", false)) {
            soundButtonTrd.setRegion(new TextureRegion(new Texture(Gdx.files.internal("icons/muted.png"))));
        } else {
            soundButtonTrd.setRegion(new TextureRegion(new Texture(Gdx.files.internal("icons/unmuted.png"))));
        }
    }

    /**
     * Same swap as the sound icon, keyed on vibration.enabled with default true; the old texture
     * is disposed before the new region replaces it.
     */
    private void setVibrationButtonFromPreferences() {
        if (vibrationButtonTrd.getRegion() != null) {
            vibrationButtonTrd.getRegion().getTexture().dispose();
        }
        if (preferences.getBoolean("vibration.enabled", true)) {
            vibrationButtonTrd.setRegion(new TextureRegion(new Texture(Gdx.files.internal("icons/vibration.png"))));
        } else {
            vibrationButtonTrd.setRegion(new TextureRegion(new Texture(Gdx.files.internal("icons/vibration_disabled.png"))));
        }
    }

    /**
     * Collapses in two stages: the close button slides onto the toggle and fades over 0.3 s, then
     * the vibration and sound buttons do the same together, each ending hidden.
     */
    public void closeMenu() {
        if (!isMenuOpen) {
            return;
        }
        // Called before the flag flips, so it still sees true and rotates the toggle back to 0
        // degrees.
        animateMenuButton();

        isMenuOpen = false;

        // Targets are the toggle's current x plus 3 and its y, so the buttons collapse onto the
        // spot they slid out from.
        closeButton.addAction(Actions.sequence(
                Actions.parallel(Actions.moveTo(menuButton.getX() + 3, menuButton.getY(), 0.3f),
                        Actions.alpha(0.0f, 0.3f)),
                Actions.visible(false),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {

                        vibrationButton.addAction(Actions.sequence(
                                Actions.parallel(Actions.moveTo(menuButton.getX() + 3, menuButton.getY(), 0.3f),
                                        Actions.alpha(0.0f, 0.3f)),
                                Actions.visible(false),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                })));

                        soundButton.addAction(Actions.sequence(
                                Actions.parallel(Actions.moveTo(menuButton.getX() + 3, menuButton.getY(), 0.3f),
                                        Actions.alpha(0.0f, 0.3f)),
                                Actions.visible(false),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                })));

                    }
                })));
    }

    /**
     * Reveals the buttons one after another, each 0.3 s step started from the previous one's run
     * action: sound lands 60 units below the toggle, vibration 120 and close 180, each fading from
     * alpha 0 to 1 while it moves.
     */
    public void openMenu() {
        if (isMenuOpen) {
            return;
        }
        // Runs while isMenuOpen is still false, so the toggle rotates to 90 degrees.
        animateMenuButton();
        isMenuOpen = true;

        // Alpha is zeroed before visible(true) so the button never appears at full opacity before
        // its slide starts.
        soundButton.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.visible(true),
                Actions.parallel(Actions.moveTo(menuButton.getX() + 3, menuButton.getY() - 60, 0.3f),
                        Actions.alpha(1.0f, 0.3f)),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {

                        vibrationButton.addAction(Actions.sequence(
                                Actions.alpha(0),
                                Actions.visible(true),
                                Actions.parallel(Actions.moveTo(menuButton.getX() + 3, menuButton.getY() - 60 - 60, 0.3f),
                                        Actions.alpha(1.0f, 0.3f)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {

                                        closeButton.addAction(Actions.sequence(
                                                Actions.alpha(0),
                                                Actions.visible(true),
                                                Actions.parallel(Actions.moveTo(menuButton.getX() + 3, menuButton.getY() - 60 - 60 - 60, 0.3f),
                                                        Actions.alpha(1.0f, 0.3f)),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                })));
                                    }
                                })));
                    }
                })));

        // The countdown starts now rather than after the 0.9 s cascade, so without further clicks
        // the menu closes about 4 s after the toggle press.
        rescheduleAutoClose();
    }

    /**
     * Spins the toggle about its center over 0.6 s with a circleOut ease; the target is read from
     * isMenuOpen at call time, 90 when opening from closed and 0 when closing.
     */
    private void animateMenuButton() {
        // The origin is set to the center here because rotation otherwise pivots on the
        // bottom-left corner.
        menuButton.setOrigin(menuButton.getWidth()/2, menuButton.getHeight()/2);
        menuButton.addAction(Actions.rotateTo(isMenuOpen ? 0 : 90, 0.6f, Interpolation.circleOut));
    }

    /**
     * Cancels any pending auto-close before scheduling a new one 4 s out, so only the latest
     * deadline applies.
     */
    private void rescheduleAutoClose() {
        if (closeMenuTask != null && closeMenuTask.isScheduled()) {
            closeMenuTask.cancel();
        }
        closeMenuTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // If the menu was already closed by hand, closeMenu returns early and this firing
                // does nothing.
                closeMenu();
            }
        }, 4f);
    }
}
