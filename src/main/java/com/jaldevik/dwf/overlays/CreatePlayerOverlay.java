/*
 * A form for creating a player: an avatar picked from a scrolling row of images, a username of up
 * to 32 ASCII letters and digits, and a create button. load makes a fresh Player with a random
 * avatar, builds the layout and attaches a back and outside-touch listener to the overlay itself.
 * Clicking an avatar stores its path in the player and highlights it. onCreateClicked copies the
 * username; if it is empty, an error dialog is shown and closing it closes this overlay, otherwise
 * the Player goes to the PlayerReadyListener.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Player;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.regex.Pattern;

public class CreatePlayerOverlay extends Overlay {
    private DwfGame game;
    private VisTextField usernameEdit;
    private final PlayerReadyListener playerReadyListener;
    private Player player;
    private Table avatarTable;
    private InputListener inputBackListener;

    /**
     * One listener shared by every avatar image; it writes into player, so load must have run
     * first.
     */
    ClickListener avatarClickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            VisImage image = (VisImage) event.getTarget();
            // The user object is the asset path set in createImageView.
            player.avatar = (String) image.getUserObject();

            Gdx.app.log(CreatePlayerOverlay.class.getName(), "Avatar selected: " + player.avatar);

            // Every image is reset to white, then the chosen one is tinted COLOR_2, so only one is
            // ever highlighted.
            for (Cell cell : avatarTable.getCells()) {
                VisImage img = (VisImage) cell.getActor();
                img.setColor(Color.WHITE);
            }

            image.setColor(GameConfig.Theme.COLOR_2);
        }
    };

    public CreatePlayerOverlay(PlayerReadyListener playerReadyListener) {
        // The game field is not yet assigned during the super call, so the title's i18n is fetched
        // from the application directly.
        super(((DwfGame) Gdx.app.getApplicationListener()).i18n.get("creating_player"), true);
        this.playerReadyListener = playerReadyListener;
        game = (DwfGame) Gdx.app.getApplicationListener();
        setVisible(false);
    }

    @Override
    public void load() {
        super.load();

        // Every load discards earlier choices by starting a new Player.
        player = new Player();

        // VisUI widgets need VisUI loaded, so it is loaded here if it is not already.
        if (!VisUI.isLoaded()) {
            VisUI.load();
        }

        // MathUtils.random(1, 32) is inclusive at both ends, so the default is something like
        // "avatars/male/7.png"; no image is highlighted for it.
        player.avatar = "avatars/" + (MathUtils.randomBoolean() ? "male" : "female") + "/" + MathUtils.random(1, 32) + ".png";

        setVisible(false);


        avatarTable = new Table();

        // Two images per index, female then male, all in one row: 62 images from i=1 to 31.
        for (int i = 1; i < 32; i++) {
            avatarTable.add(createImageView("avatars/female/"+i+".png")).width(133).height(133).padLeft(10);
            avatarTable.add(createImageView("avatars/male/"+i+".png")).width(133).height(133).padLeft(10);
        }

        top();

        final ScrollPane scrollPane = new ScrollPane(avatarTable);
        // Scroll bar on the bottom edge, none on the right.
        scrollPane.setScrollBarPositions(true, false);

        scrollPane.setScrollbarsOnTop(true);

        add(new VisLabel(game.i18n.get("choose_avatar"))).expandX().center().padTop(25).row();
        // Row height matches the 133 px images.
        add(scrollPane).padTop(5).expandX().height(133).row();

        usernameEdit = new VisTextField();
        usernameEdit.setMaxLength(32);
        usernameEdit.setTextFieldFilter(new VisTextField.TextFieldFilter() {
            // Matches any character that is not an ASCII letter or digit; the filter rejects a
            // typed character when this finds a match, so 'a' and '7' pass and '_' or 'é' do not.
            final Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
            @Override
            public boolean acceptChar(VisTextField visTextField, char c) {
                return !pattern.matcher(c+"").find();
            }
        });

        add(new VisLabel(game.i18n.get("choose_username"))).expandX().center().padTop(10).row();
        // 239.4 by 83.125 px, derived from the 133 px avatar size.
        add(usernameEdit).width(133 * 1.8f).height(133 / 1.6f).expandX().center().padTop(5).row();

        VisTextButton createButton = new VisTextButton(game.i18n.get("create"));
        add(createButton)
                .width(266)
                .height(133 / 1.3f)
                .expandX().center()
                .padTop(50);

        createButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onCreateClicked();
            }
        });

        inputBackListener = new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if (event.getKeyCode() == Input.Keys.BACK || event.getKeyCode() == Input.Keys.ESCAPE) {
                    animateOut();
                    event.cancel();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // This listener is on the overlay itself, not the stage, so x and y are local and
                // tested against 0 to width and 0 to height.
                if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
                    animateOut();
                    event.cancel();
                    return true;
                }

                return false;
            }
        };

        addListener(inputBackListener);
    }

    private VisImage createImageView(String path) {
        VisImage image = new VisImage(new Texture(Gdx.files.internal(path)));
        image.setScaling(Scaling.fit);
        image.setUserObject(path);
        image.addListener(avatarClickListener);
        return image;
    }

    @Override
    public void animateOut() {
        super.animateOut();
    }

    private void onCreateClicked() {
        // The keyboard is hidden before an error dialog or the handoff.
        Gdx.input.setOnscreenKeyboardVisible(false);

        player.username = usernameEdit.getText();

        // An empty or null name never reaches the listener.
        if (player.username == null || player.username.isEmpty()) {
            // The OK button in the error dialog closes this overlay through then.
            new ErrorOverlay(game.i18n.get("empty_username")).then(new Runnable() {
                @Override
                public void run() {
                    animateOut();
                }
            }).show(getStage());
        } else {
            // The overlay stays open; closing it after the handoff is left to the listener's side.
            playerReadyListener.onPlayerReady(player);
        }
    }

    public interface PlayerReadyListener {
        void onPlayerReady(Player player);
    }
}
