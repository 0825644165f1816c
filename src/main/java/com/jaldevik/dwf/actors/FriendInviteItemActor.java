/*
 * One row of an invite list: the friend's avatar loaded from its URL in the background, the
 * username, and a toggle button. Clicking flips the button between an unchecked invite state and a
 * checked cancel state, swapping its icon and label. Each click reports invited or uninvited to
 * the listener passed in. isInvited reads the same checked state, and setDisabled freezes it.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class FriendInviteItemActor extends Table {

    private DwfGame game =  (DwfGame)Gdx.app.getApplicationListener();
    private Player player;
    private VisImage avatar;
    private VisImageTextButton inviteButton;

    public FriendInviteItemActor(final Player friend, final FriendInvitedListener listener) {
        super();
        avatar = new VisImage();
        add(avatar).width(64).height(64).left().padLeft(50);

        // The image cell stays empty until the avatar arrives; its texture is created in the
        // callback.
        new NetworkPixmap(friend.avatar, new NetworkPixmap.LoadedListener() {
            @Override
            public void onLoaded(Pixmap pixmap) {
                avatar.setDrawable(new Texture(pixmap));
            }
        });

        VisLabel label = new VisLabel(friend.username);
        label.setEllipsis(true);
        // Long names are cut with an ellipsis in the middle cell, which takes the spare width.
        label.setWrap(true);
        add(label).padLeft(20).height(avatar.getHeight()).expandX().fillX();

        inviteButton = new VisImageTextButton(
                game.i18n.get("invite"),
                new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/people-add.png")))));

        add(inviteButton).height(64).width(150).padRight(50);

        // The minus icon shows while the button is checked, the add-person icon otherwise.
        inviteButton.getStyle().imageChecked = new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/minus.png"))));
        inviteButton.getImageCell().width(32).height(32);
        inviteButton.getLabelCell().height(32).fillY().padLeft(10).padBottom(16).center();
        // Rows start uninvited.
        inviteButton.setChecked(false);
        // A disabled button shows a generated greyed image.
        inviteButton.setGenerateDisabledImage(true);
        inviteButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.app.log("LOG", "checked : " + inviteButton.isChecked());
                // The button has already flipped its checked state when this listener runs, so the
                // text and callback follow the new state; a disabled button returns before
                // touching either.
                if(inviteButton.isDisabled()) return;
                inviteButton.setText(inviteButton.isChecked() ? game.i18n.get("cancel") : game.i18n.get("invite"));
                if(listener != null){
                    if(inviteButton.isChecked())
                        listener.invited(friend);
                    else
                        listener.uninvited(friend);
                }
            }
        });

    }

    public boolean isInvited() {
        return inviteButton.isChecked();
    }

    public void setDisabled(boolean b) {
        inviteButton.setDisabled(b);
    }

    /**
     * Called once per click with the state just entered.
     */
    public static interface FriendInvitedListener {
        void invited(Player friend);
        void uninvited(Player friend);
    }
}
