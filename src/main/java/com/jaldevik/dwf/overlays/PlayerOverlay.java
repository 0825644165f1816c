/*
 * Profile window for any player, showing the avatar, an editable name, rankings and game stats,
 * plus buttons to add or remove a friend or to delete one's own account. setPlayer drives it: it
 * rebuilds the layout through load, fills it from the Player, and picks self mode (editable name,
 * avatar picker, delete button) or other-player mode (read-only name, friend toggle). Edits go to
 * the game client as UPDATE_PLAYER events followed by a PLAYER request. The listener registered in
 * the constructor applies the returned avatar. The overlay must already be on a stage before
 * setPlayer, load or animateOut, since they call getStage() directly.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.actors.DialogActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.utils.Cloud;
import com.jaldevik.dwf.utils.ImageChooser;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextArea;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.HashMap;
import java.util.Map;

public class PlayerOverlay extends Overlay {
    private VisImage avatar;
    private VisImageTextButton deleteAccountButton;
    private VisImageTextButton friendButton;
    private Player player;
    private VisImage pickAvatarButton;
    private VisTextArea username;
    private VisLabel generalRanking;
    private VisLabel dailyRanking;
    private VisLabel weeklyRanking;
    private VisLabel monthlyRanking;
    private VisLabel nbGames;
    private VisLabel winRatio;
    /**
     * Taken from the running application listener. It supplies the client, the local player,
     * translations and the platform services used throughout.
     */
    private final DwfGame game;
    /**
     * Separate from the private field of the same name in Overlay, so the subclass listener and
     * the base listener are added and removed independently.
     */
    private InputListener inputBackListener;
    /**
     * Sends UNFRIEND for the shown player on behalf of the local player, then rewires the button
     * to offer adding the friend again.
     */
    private EventListener unfriendListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // The checked state is set before the event goes out; setBeFriendsButton then resets
            // it to unchecked.
            friendButton.setChecked(true);
            Event evt = new Event();
            evt.type = Event.Type.UNFRIEND;

            FriendRequest friendRequest = new FriendRequest();
            friendRequest._id = player._id;
            friendRequest.from = game.getPlayer()._id;
            friendRequest.mean = "dwf";

            evt.data = friendRequest;
            game.client.send(evt);

            setBeFriendsButton();
        }
    };
    /**
     * Mirror of unfriendListener: sends FRIEND, then rewires the button to offer removal.
     */
    private EventListener friendListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            friendButton.setChecked(false);
            Event evt = new Event();
            evt.type = Event.Type.FRIEND;

            FriendRequest friendRequest = new FriendRequest();
            friendRequest._id = player._id;
            friendRequest.from = game.getPlayer()._id;
            friendRequest.mean = "dwf";

            evt.data = friendRequest;
            game.client.send(evt);

            setUnfriendButton();
        }
    };

    public PlayerOverlay() {
        super("", true);
        // The title label is hidden; the player's name appears in the text field instead.
        getTitleLabel().setVisible(false);

        game = (DwfGame) Gdx.app.getApplicationListener();
        // Reacts only to PLAYER replies about the local player while the overlay is visible.
        // Replies about any other player are ignored.
        game.client.addEventListener(new com.jaldevik.dwf.client.EventListener() {
            @Override
            public void onEvent(Event event) {
                if (Event.Type.PLAYER.equals(event.type)) {
                    final Player receivedPlayer = (Player) event.data;
                    if (receivedPlayer != null
                        && game.getPlayer() != null
                        && game.getPlayer()._id.equals(receivedPlayer._id)
                        && isVisible()) {

                        // Posted so that the texture is created on the rendering thread, where
                        // libGDX creates GL resources.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                new NetworkPixmap(receivedPlayer.avatar, new NetworkPixmap.LoadedListener() {
                                    @Override
                                    public void onLoaded(Pixmap pixmap) {
                                        // The null check covers a reply that arrives before load
                                        // has built the avatar image.
                                        if (PlayerOverlay.this.avatar != null) {
                                            PlayerOverlay.this.avatar.setDrawable(new Texture(pixmap));
                                            PlayerOverlay.this.avatar.invalidate();
                                            invalidate();
                                        }
                                    }
                                });
                                // The local player's avatar URL is updated at once, while the
                                // image itself arrives later through the callback.
                                game.getPlayer().avatar = receivedPlayer.avatar;
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public void load() {
        super.load();
        // clear() drops everything from earlier loads, so after each call every widget field below
        // points at a new widget.
        clear();

        top();
        Table usernameTable = new Table();
        // The stack layers the 64×64 edit icon, centred, over the 128×128 avatar.
        Stack stack = new Stack();
        avatar = new VisImage();
        avatar.setScaling(Scaling.fit);
        stack.add(avatar);

        // This edit icon is the avatar picker; its click listener is attached near the end of
        // load.
        pickAvatarButton = new VisImage(new Texture(Gdx.files.internal("icons/edit.png")));

        Table buttonTable = new Table();
        buttonTable.add(pickAvatarButton).width(64).height(64).expand().fill().center();

        stack.add(buttonTable);

        usernameTable.add(stack).width(128).height(128).left();

        username = new VisTextArea();
        // Disabled fields reuse the hover background and focused colour, so another player's
        // read-only name looks like an editable one. The field gets its own copy of the skin's
        // style, which other fields of that style share.
        username.setStyle(new VisTextField.VisTextFieldStyle(username.getStyle()));
        username.getStyle().disabledBackground = username.getStyle().backgroundOver;
        username.getStyle().disabledFontColor = username.getStyle().focusedFontColor;
        usernameTable.add(username)
            .expandX().fillX().left()
            .expandY().fillY().top()
            .padLeft(20f).padTop(1f);
        username.setAlignment(Align.top | Align.left);
        username.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char c) {
                // Fires on every typed key, so each keystroke sends the full current text as the
                // new username and then requests the player again.
                Event evt = new Event();
                evt.type = Event.Type.UPDATE_PLAYER;

                Map<String, Object> data = new HashMap<>();
                evt.data = data;

                data.put("username", username.getText());

                game.client.send(evt);
                requestPlayer();
            }
        });

        username.setTextFieldFilter(new VisTextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(VisTextField field, char c) {
                boolean result = true;

                // Each character is tested on its own, so only ASCII letters, digits, dot,
                // underscore, space and hyphen get through; 'é' or '@' is rejected.
                if (!String.valueOf(c).matches("^[a-zA-Z0-9._ -]*$")) {
                    result = false;
                }

                return result;
            }
        });

        // colspan(2) spans both columns of the label/value rows added below.
        add(usernameTable).expandX().fillX().colspan(2).padLeft(80f).padRight(20f).row();

        VisLabel rankingTitle = new VisLabel(game.i18n.get("ranking"));
        rankingTitle.setColor(GameConfig.Theme.COLOR_2);
        rankingTitle.setAlignment(Align.center);
        add(rankingTitle).expandX().fillX().colspan(2).padTop(20f).padLeft(80f).padRight(80f).row();
        add(new VisLabel(game.i18n.get("timeframe_all"))).left().padLeft(80f).expandX();
        // Left cells hold the translated timeframe name; right cells hold the value that setPlayer
        // fills in.
        add(generalRanking = new VisLabel()).right().padRight(80f).row();
        add(new VisLabel(game.i18n.get("timeframe_daily"))).left().padLeft(80f).expandX();
        add(dailyRanking = new VisLabel()).right().padRight(80f).row();
        add(new VisLabel(game.i18n.get("timeframe_weekly"))).left().padLeft(80f).expandX();
        add(weeklyRanking = new VisLabel()).right().padRight(80f).row();
        add(new VisLabel(game.i18n.get("timeframe_monthly"))).left().padLeft(80f).expandX();
        add(monthlyRanking = new VisLabel()).right().padRight(80f).row();

        VisLabel statsTitle = new VisLabel(game.i18n.get("stats"));
        statsTitle.setColor(GameConfig.Theme.COLOR_2);
        statsTitle.setAlignment(Align.center);
        add(statsTitle).expandX().fillX().colspan(2).padTop(20f).padLeft(80f).padRight(80f).row();
        top();
        add(new VisLabel(game.i18n.get("played_games"))).left().padLeft(80f).expandX();
        add(nbGames = new VisLabel("")).right().padRight(80f).row();
        add(new VisLabel(game.i18n.get("win_ratio"))).left().padLeft(80f).expandX();
        add(winRatio = new VisLabel("")).right().padRight(80f).row();

        // expandY on this zero-width row takes up the leftover height, which pushes the two
        // buttons to the bottom edge.
        add(new Separator()).padLeft(80f).expandX().width(0).expandY().row();

        deleteAccountButton = new VisImageTextButton(
            null, new TextureRegionDrawable(
                new TextureRegion(new Texture(Gdx.files.internal("icons/close.png")))));
        add(deleteAccountButton)
            .colspan(1).left()
            .padLeft(20f).padBottom(20f);
        // The icon is fixed at 32×32, and the label cell is given the same height.
        deleteAccountButton.getImageCell().width(32).height(32);
        deleteAccountButton.getLabelCell().height(32).fillY().padLeft(10f).padBottom(16f).center();
        deleteAccountButton.setText(game.i18n.get("delete_account"));

        friendButton = new VisImageTextButton(
            null, new TextureRegionDrawable(
            new TextureRegion(new Texture(Gdx.files.internal("icons/plus.png")))));
        add(friendButton)
            .colspan(1).right()
            .padRight(20f).padBottom(20f);
        // The checked state shows the minus icon, so setChecked(true) switches the button to its
        // remove-friend look.
        friendButton.getStyle().imageChecked
            = new TextureRegionDrawable(
                new TextureRegion(new Texture(Gdx.files.internal("icons/minus.png"))));
        friendButton.getImageCell().width(32).height(32);
        friendButton.getLabelCell().height(32).fillY().padLeft(10f).padBottom(16f).center();


        deleteAccountButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DialogActor dialog = new DialogActor();
                dialog.onResult(new DialogActor.ResultListener() {
                    @Override
                    public void result(Object userChoice) {
                        // Only the YES choice acts; any other result leaves the account untouched.
                        if ("YES".equals(userChoice)) {
                            Event evt = new Event();
                            evt.type = Event.Type.DELETE_ACCOUNT;
                            game.client.send(evt);
                            // Leave the app shortly after the request has been sent
                            Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            Gdx.app.exit();
                                        }
                                    });
                                }
                            }, 1.0f);
                        }
                    }
                });
                dialog.text(game.i18n.get("delete_account_prompt"))
                    .button(game.i18n.get("yes"), "YES")
                    .button(game.i18n.get("no"), "NO")
                    .show(getStage());
            }
        });

        // Closes on back/escape or an outside touch even when the overlay is not dismissible. One
        // at a time, only while shown: the one of an earlier load goes.
        if (inputBackListener != null) {
            // Relies on the overlay still being on a stage, since getStage() is dereferenced here.
            getStage().removeListener(inputBackListener);
        }
        inputBackListener = new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if (event.getKeyCode() == Input.Keys.ESCAPE
                    || event.getKeyCode() == Input.Keys.BACK) {
                    animateOut();
                    event.cancel();
                    return true;
                }
                return false;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (x < getX() || x > getX() + getWidth()
                    || y < getY() || y > getY() + getHeight()) {
                    animateOut();
                    event.cancel();
                    return true;
                }
                return false;
            }
        };
        // Attached in load rather than in animateIn, so it is live as soon as setPlayer runs.
        getStage().addListener(inputBackListener);

        pickAvatarButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The chain runs in order: pick an image, upload it under the local player's id,
                // send the returned URL as the new avatar, then request the player so the
                // constructor's listener shows it.
                game.platformUtils.getImageChooser().chooseAvatarImage(new ImageChooser.Listener() {
                    @Override
                    public void onImageChoosed(String path) {
                        game.platformUtils.getCloud().uploadFile(
                            game.getPlayer()._id, path, new Cloud.UploadListener() {
                                @Override
                                public void onFileUploaded(String url) {
                                    Event evt = new Event();
                                    evt.type = Event.Type.UPDATE_PLAYER;

                                    Map<String, Object> data = new HashMap<>();
                                    evt.data = data;

                                    data.put("avatar", url);

                                    game.client.send(evt);
                                    requestPlayer();
                                }

                                @Override
                                public void onError(String description) {
                                    // postRunnable defers showing the error window to the
                                    // rendering thread.
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            ErrorOverlay.build(game.i18n.get("error_generic")).show(getStage());
                                        }
                                    });
                                }
                            });
                    }
                });
            }
        });
    }

    @Override
    public void animateOut() {
        // Removes this class's listener first; super.animateOut then removes the inherited one, so
        // neither reacts once the slide-out starts.
        getStage().removeListener(inputBackListener);
        super.animateOut();
    }

    /**
     * First copies the name field into the local player so the local model matches what was just
     * sent. It then sends a PLAYER event carrying only the id. Nothing happens when there is no
     * local player.
     */
    private void requestPlayer() {
        if (game.getPlayer() != null) {
            game.getPlayer().username = username.getText();

            Event evt = new Event();
            evt.type = Event.Type.PLAYER;
            evt.data = game.getPlayer()._id;

            game.client.send(evt);
        }
    }

    public PlayerOverlay setPlayer(Player player) {
        // Rebuilding on every call resets the visibility, checked states and listeners left over
        // from the previously shown player.
        load();
        friendButton.setVisible(true);
        this.player = player;
        // The avatar appears when the download completes; until then the new image is empty.
        new NetworkPixmap(player.avatar, new NetworkPixmap.LoadedListener() {
            @Override
            public void onLoaded(Pixmap pixmap) {
                // Wrapped as a TextureRegionDrawable here, whereas the constructor's PLAYER reply
                // path passes the Texture directly.
                avatar.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pixmap))));
            }
        });
        username.setText(player.username);

        // A missing ranking map or timeframe key leaves the label empty instead of showing a
        // position.
        generalRanking.setText("" + (player.ranking != null
            && player.ranking.containsKey("all") ? player.ranking.get("all").position : ""));
        dailyRanking.setText("" + (player.ranking != null
            && player.ranking.containsKey("daily") ? player.ranking.get("daily").position : ""));
        weeklyRanking.setText("" + (player.ranking != null
            && player.ranking.containsKey("weekly") ? player.ranking.get("weekly").position : ""));
        monthlyRanking.setText("" + (player.ranking != null
            && player.ranking.containsKey("monthly") ? player.ranking.get("monthly").position : ""));

        // Without stats, the game count reads 0.
        nbGames.setText("" + (player.stats != null ? player.stats.played : "0"));
        double ratio = 0f;
        if (player.stats != null && player.stats.played > 0) {
            // Only stars_3 games count as wins: 3 of 12 played gives 25.00 %. With no games
            // played, the ratio stays 0.00 %.
            ratio = player.stats.stars_3 * 100f / player.stats.played;
        }
        // %.2f uses the default locale, so the decimal separator may be a comma.
        winRatio.setText(String.format("%.2f", ratio) + " %");

        // Self mode needs both ids to be non-null and equal; any null id falls through to the
        // other-player branch.
        boolean isSelf = player != null && game.getPlayer() != null
            && game.getPlayer()._id != null && player._id != null
            && player._id.equals(game.getPlayer()._id);
        if (isSelf) {
            friendButton.setVisible(false);
            deleteAccountButton.setVisible(true);
            username.setDisabled(false);
            pickAvatarButton.setVisible(true);
        } else {
            deleteAccountButton.setVisible(false);
            username.setDisabled(true);
            pickAvatarButton.setVisible(false);
        }

        // Starts in the add state, then switches to remove only if the shown player's id is found
        // in the local player's friends list.
        setBeFriendsButton();

        if (game.getPlayer().friends != null) {
            for (FriendRequest friendRequest : game.getPlayer().friends) {
                if (
                    friendRequest._id != null && player._id != null
                    && friendRequest._id.equals(player._id)) {
                    setUnfriendButton();
                    break;
                }
            }
        }
        return this;
    }

    /**
     * Both listeners are removed before one is added, so exactly one is attached whatever the
     * previous state was. Removing a listener that is not attached has no effect.
     */
    private void setBeFriendsButton() {
        friendButton.setChecked(false);
        friendButton.setText(game.i18n.get("add_as_friend"));
        friendButton.removeListener(unfriendListener);
        friendButton.removeListener(friendListener);
        friendButton.addListener(friendListener);
    }

    /**
     * Unlike setBeFriendsButton, this also forces the button to be visible.
     */
    private void setUnfriendButton() {
        friendButton.setVisible(true);
        friendButton.setChecked(true);
        friendButton.setText(game.i18n.get("remove_as_friend"));
        friendButton.removeListener(unfriendListener);
        friendButton.removeListener(friendListener);
        friendButton.addListener(unfriendListener);
    }
}
