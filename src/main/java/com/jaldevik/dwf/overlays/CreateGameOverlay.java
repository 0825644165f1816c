/*
 * Lets the player invite up to three friends and start an asynchronous game with them. addFriend
 * fills the table with invite items whose callbacks change invitedToGame and then call update,
 * which refreshes the count label, enables Play once anyone is invited and locks the remaining
 * items at three invitations. Play sends CREATE_GAME with the player's id, the invitees' ids and
 * type "async", then closes. load rebuilds the layout and stage listener, and animateIn empties
 * the table and the invitations, so friends have to be added after animateIn.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.actors.FriendInviteItemActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.model.Player;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGameOverlay extends Overlay {
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();
    private ScrollPane scrollPane;
    private InputListener inputBackListener;

    private VisLabel playerCount;
    private Table playersTable;
    private VisTextButton playButton;
    /**
     * At most three friends, four with the creator; update enforces the limit.
     */
    private List<Player> invitedToGame = new ArrayList<>(4);

    public CreateGameOverlay() {
        super("", true);

        getTitleLabel().setText(game.i18n.get("creating_game"));
        playerCount = new VisLabel();
        playersTable = new Table();
        scrollPane = new ScrollPane(playersTable);
        playButton = new VisTextButton("Play");
        playButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A ClickListener added to a button still gets clicks while the button is
                // disabled, so this guard is what keeps a game with no invitees from being
                // created.
                if (playButton.isDisabled()) return;

                Event createGameEvent = new Event();
                createGameEvent.type = Event.Type.CREATE_GAME;
                Map<String, Object> data = new HashMap<>();
                createGameEvent.data = data;

                // Assumes a signed-in player; getPlayer returning null would throw here.
                data.put("player_id", game.getPlayer()._id);
                List<String> invites = new ArrayList<>();

                for (Player p : invitedToGame) {
                    invites.add(p._id);
                }

                data.put("invites", invites);
                data.put("type", "async");
                game.client.send(createGameEvent);
                animateOut();
            }
        });

        // Only vertical scrolling.
        scrollPane.setScrollingDisabled(true, false);

    }

    @Override
    public void load() {
        super.load();

        // Clearing first keeps repeated loads from stacking duplicate rows.
        clear();
        top();

        add(playerCount).expandX().center().row();
        add(scrollPane).padTop(20).expand().fill().row();
        // right() sets the table's alignment before the button row is added.
        right().add(playButton).height(64).expandX().fillX().center().padLeft(10).padRight(10).padBottom(10).padTop(20);
        // Play starts disabled; update enables it again if invitations already exist.
        playButton.setDisabled(true);

        inputBackListener = new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // Hidden, the overlay leaves back and escape to the others.
                if ((event.getKeyCode() == Input.Keys.BACK || event.getKeyCode() == Input.Keys.ESCAPE) && isVisible()) {
                    animateOut();
                    event.cancel();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Stage coordinates compared with the overlay's bounds.
                if (x < getX() || x > (getX() + getWidth()) || y < getY() || y > (getY() + getHeight())) {
                    if (isVisible()) {
                        animateOut();
                        event.cancel();
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            }
        };

        getStage().addListener(inputBackListener);
        update();
    }

    @Override
    public void animateOut() {
        super.animateOut();
    }

    @Override
    public void animateIn() {
        // Each opening starts with no rows and no invitations; rows come from later addFriend
        // calls.
        playersTable.clear();
        invitedToGame.clear();
        update();

        super.animateIn();
    }

    private void update() {
        // The +1 counts the creator; with two friends invited the label starts "3 ".
        playerCount.setText((invitedToGame.size() +1) + " " + game.i18n.get("of_max_four"));

        if (invitedToGame.size() > 0) {
            playButton.setDisabled(false);

            // At three invitations, every item not yet invited is disabled so no fourth can be
            // chosen; any lower count enables all of them again. Example: uninviting one of three
            // drops the count to 2 and unlocks every item.
            if (invitedToGame.size() == 3) {
                for (Cell cell : playersTable.getCells()) {
                    // Every cell is expected to hold a FriendInviteItemActor, since addFriend is
                    // the only code here that adds rows.
                    FriendInviteItemActor a = (FriendInviteItemActor) cell.getActor();
                    if (!a.isInvited()) {
                        a.setDisabled(true);
                    }
                }
            } else {
                for (Cell cell : playersTable.getCells()) {
                    FriendInviteItemActor a = (FriendInviteItemActor) cell.getActor();
                    a.setDisabled(false);
                }
            }
        } else {
            playButton.setDisabled(true);
        }
    }

    public void addFriend(Player p) {
        FriendInviteItemActor a = new FriendInviteItemActor(p, new FriendInviteItemActor.FriendInvitedListener() {
            @Override
            public void invited(Player player) {
                // The list does not reject duplicates; remove takes out the first equal entry.
                invitedToGame.add(player);
                update();
            }

            @Override
            public void uninvited(Player player) {
                invitedToGame.remove(player);
                update();
            }

        });
        playersTable.add(a).expandX().fillX().padBottom(20).row();
    }
}
