/*
 * A chat button with a text field that slides open beside it. Tapping the button opens the field
 * for typing; Enter sends a CHAT event through the game client, and five idle seconds close it.
 * showMessage swaps the button image for the sender's avatar and shows the text in the disabled
 * field for five seconds. While the field is open, isEditing makes showMessage queue messages in
 * pendingMessages. Each close animation ends by clearing the flag and showing the oldest queued
 * message, so messages appear one at a time in arrival order.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

public class ChatActor extends Table {

    private DwfGame game =  (DwfGame)Gdx.app.getApplicationListener();

    /**
     * True while the field is open for typing or showing a message; cleared when the hide
     * animation ends.
     */
    private boolean isEditing;
    /**
     * Each entry is {imageUrl, message} as passed to showMessage, kept in arrival order.
     */
    private List<String[]> pendingMessages = new ArrayList<String[]>();
    private final VisImage chatButton;
    private final VisTextField chatBox;
    private Texture chatTexture;

    public ChatActor(){
        super();

        chatButton = new VisImage();
        chatTexture = new Texture(Gdx.files.internal("icons/chat.png"));
        chatTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        chatButton.setDrawable(chatTexture);
        chatButton.setVisible(true);
        chatBox = new VisTextField();
        chatBox.setAlignment(Align.left);
        chatBox.setMaxLength(40);

        add(chatButton).width(65).height(65);
        // The field starts at zero width and hidden; showChatBox animates its width open.
        add(chatBox).padLeft(15).width(0).height(65);
        chatBox.setWidth(0);
        chatBox.setVisible(false);
        chatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                showChatBox();
            }
        });

        chatBox.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char c) {

                // Every keystroke stops the pending auto-close and the else branch restarts it, so
                // the field closes five seconds after the last key rather than after opening.
                if(closeTask != null && closeTask.isScheduled()){
                    closeTask.cancel();
                }

                // Checked through the input poller rather than the typed char; the whole current
                // text is sent as one message.
                if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {


                    String message = textField.getText();
                    Event chatEvent = new Event();
                    chatEvent.type = Event.Type.CHAT;
                    HashMap<String, String> chat = new HashMap<>();
                    chat.put("from", game.getPlayer()._id);
                    chat.put("message", message);
                    // The game entry is null when there is no current game.
                    chat.put("game", game.getCurrentGame() != null ? game.getCurrentGame()._id : null);

                    chatEvent.data = chat;
                    game.client.send(chatEvent);
                    // The field is still enabled here, so hideChatBox takes its fly-up path.
                    ChatActor.this.hideChatBox();

                } else {
                    isEditing = true;

                    closeTask = Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            ChatActor.this.hideChatBox();
                        }
                    }, 5);
                }

            }
        });
    }

    /**
     * Shared by the typing, opening and message paths; each schedule overwrites the reference, so
     * only the latest task can be cancelled through it.
     */
    private Timer.Task closeTask;
    /**
     * Fades the field in while widening it over 0.6 s, then re-enables and clears it and arms a
     * five second close. Requires the actor to have a parent.
     */
    private void showChatBox() {

        chatBox.addAction(sequence(alpha(0), alpha(1, .6F)));
        chatBox.setVisible(true);

        // Target width is the parent width less 270 pixels (three 65 widths plus five 15 pads): a
        // 720-wide parent gives 450.
        chatBox.addAction(
                sizeTo(
                        getParent().getWidth() - 65 - 65 - 15 - 15 - 65 - 15 - 15 - 15,
                        chatBox.getHeight(),
                        0.6F,
                        Interpolation.exp10Out));
        chatBox.focusField();

        chatBox.setDisabled(false);

        chatBox.setText(null);

        closeTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                ChatActor.this.hideChatBox();
            }
        }, 5);

    }

    /**
     * Closes the field with one of two animations. A disabled field (showing a received message)
     * fades and shrinks over 0.8 s. An enabled one (the user was typing) fades while rising two
     * heights and dropping back, then collapses at once. Both end hidden, then clear isEditing and
     * show the next queued message.
     */
    private void hideChatBox() {

        chatBox.addAction(alpha(0, .6F));
        // Read before the setDisabled(true) at the end of this method, which leaves the field
        // disabled after either path.
        if(chatBox.isDisabled()){
            chatBox.addAction(sequence(sizeTo(0, chatBox.getHeight(), 0.8F), visible(false),
                    run(new Runnable() {
                         @Override
                         public void run() {
                            isEditing = false;
                            ChatActor.this.processPendingMessage();
                         }
                     })));
        } else {
            chatBox.addAction(sequence(Actions.moveBy(0, chatBox.getHeight() * 2, 0.6F, Interpolation.exp10In), Actions.moveBy(0, -chatBox.getHeight() * 2, 0.2F), sizeTo(0, chatBox.getHeight()), visible(false),
                    run(new Runnable() {
                             @Override
                             public void run() {
                                isEditing = false;
                                ChatActor.this.processPendingMessage();
                             }
                         })));
        }
        // Hides the soft keyboard that typing may have opened on touch devices.
        Gdx.input.setOnscreenKeyboardVisible(false);
        chatBox.setDisabled(true);
    }

    /**
     * Takes the oldest queued entry; it runs after isEditing was cleared, so showMessage displays
     * it at once instead of queueing it again.
     */
    private void processPendingMessage() {
        if(pendingMessages.size() > 0){
            String[] chat = pendingMessages.get(0);
            pendingMessages.remove(0);
            showMessage(chat[0], chat[1]);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }


    /**
     * Queues the message while the field is in use; otherwise it loads the avatar from imageUrl
     * and runs the display sequence once the pixmap arrives.
     */
    public void showMessage(final String imageUrl, final String message) {

        if(isEditing){
            pendingMessages.add(new String[]{imageUrl, message});
        } else {
            new NetworkPixmap(imageUrl, new NetworkPixmap.LoadedListener() {
                @Override
                public void onLoaded(Pixmap pixmap) {
                    final Texture texture = new Texture(pixmap);
                    final TextureRegion region = new TextureRegion(texture);
                    final TextureRegionDrawable drawable = new TextureRegionDrawable(region);
                    // The drawable is swapped in the middle of the sequence, when the button is
                    // fully transparent.
                    chatButton.addAction(sequence(
                            alpha(0, 0.3F),
                            run(new Runnable() {
                                @Override
                                public void run() {
                                    chatButton.setDrawable(drawable);
                                }
                            }),

                            alpha(1, 0.3F)));

                    ChatActor.this.showChatBox();
                    // The message's own timer below hides it, and shows the next one queued.
                    closeTask.cancel();
                    ChatActor.this.chatBox.setDisabled(true);
                    ChatActor.this.chatBox.setText(message);
                    // Set after showChatBox so further messages queue until this one is hidden.
                    isEditing = true;

                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {

                            ChatActor.this.hideChatBox();
                            // Cleared here as well as when the hide animation ends, where the next
                            // queued message is shown.
                            isEditing = false;
                            chatButton.addAction(
                                    sequence(
                                            delay(0.6F),
                                            alpha(0, 0.3F),
                                            Actions.run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    chatButton.setDrawable(chatTexture);
                                                    NetworkPixmap.dispose(drawable);
                                                }
                                            }),

                                            alpha(1, 0.3F)
                                    )
                            );
                        }
                    }, 5);


                }
            });
        }
    }
}
