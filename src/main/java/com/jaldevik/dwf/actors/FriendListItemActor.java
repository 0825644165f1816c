/*
 * One row of a friends list: the avatar fetched in the background, the username, and a minus
 * button. Clicking the button sends an UNFRIEND event carrying a FriendRequest whose _id is the
 * friend's id and whose from is the current player's id. The row then removes itself from its
 * parent right away, without waiting for any reply.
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
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class FriendListItemActor extends Table {

    private VisImage avatar;
    private VisImageButton unfriend;

    public FriendListItemActor(final Player friend) {
        super();
        avatar = new VisImage();
        add(avatar).width(64).height(64).left().padLeft(50);

        // The avatar cell is empty until the pixmap is loaded.
        new NetworkPixmap(friend.avatar, new NetworkPixmap.LoadedListener() {
            @Override
            public void onLoaded(Pixmap pixmap) {
                avatar.setDrawable(new Texture(pixmap));
            }
        });

        final VisLabel label = new VisLabel(friend.username);
        // The label cell takes the spare width between avatar and button.
        add(label).padLeft(20).height(avatar.getHeight()).expandX().fillX();

        unfriend = new VisImageButton(new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/minus.png")))));

        add(unfriend).width(64).height(64).padRight(50);
        unfriend.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DwfGame game =  (DwfGame)Gdx.app.getApplicationListener();
                Event e = new Event();
                e.type = Event.Type.UNFRIEND;
                FriendRequest request = new FriendRequest();
                request._id = friend._id;
                request.from = game.getPlayer()._id;
                request.mean = "dwf";
                e.data = request;
                game.client.send(e);
                // A row that is already detached is left as is; the event has still been sent.
                if(FriendListItemActor.this.getParent() != null) {
                    FriendListItemActor.this.getParent().removeActor(FriendListItemActor.this);
                }
            }
        });
    }
}
