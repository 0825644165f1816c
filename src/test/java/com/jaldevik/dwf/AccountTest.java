/*
 * Drives the app through its account flows on a Phone against the server shared by the test class,
 * and checks both the screens and the events the server received. Each test starts from a fresh
 * install or from a player_id stored in the preferences. The AppTest helpers toLogin, guest and
 * signUp reach the login screen or the lobby, and the private helpers here answer Google sign-in,
 * open the profile from the bar's avatar and read the stored id. Preferences are edited only after
 * phone.quit(), so that the next launch reads the edited values.
 */
package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.fasterxml.jackson.databind.JsonNode;
import com.jaldevik.dwf.phone.Phone;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/** The account. */
public class AccountTest extends AppTest {

    @Test
    public void firstStartWithoutAccountEndsOnTheLoginScreen() {
        // toLogin cancels the Google sign-in and dismisses the unknown-id error, so the login the
        // app sends has no identity to carry.
        toLogin();
        assertNotNull(phone.find("connect_google"));
        JsonNode login = last("login");
        // No id was stored and Google was cancelled, so the last login must have none of the three
        // identifying fields.
        assertFalse(login.has("_id") || login.has("google_id") || login.has("username"));
    }

    @Test
    public void guestAccountRefusesAnEmptyNameThenReachesTheLobby() {
        toLogin().tap("connect_ag");
        assertTrue(phone.untilShown("create", 30));
        // Counted before tapping create, so that the later equality proves the refused empty name
        // sent no login.
        int logins = server.received("login").size();
        phone.tap("create");
        assertTrue(phone.untilShown("empty_username", 30));
        phone.tap("OK");
        // After OK the create form is gone, so signUp must start again from connect_ag.
        assertTrue(phone.until(() -> phone.find("create") == null, 30));
        assertEquals(logins, server.received("login").size());

        signUp("Alice");
        // The server knows the new player under the id that the app saved in its preferences.
        assertEquals("Alice", server.getPlayer(storedId()).username);
    }

    @Test
    public void googleSignInFromTheLobbyAndFromTheLoginScreen() {
        launch();
        // With no id stored, the launch asks for a Google sign-in at once, and google answers it.
        google("Gina");
        String id = storedId();
        phone.quit();
        // Done after quit, so the next launch finds no player_id and has to sign in with Google
        // again.
        prefs().edit().remove("player_id").commit();
        toLogin().tap("connect_google");
        google("Gina");
        // An equal stored id shows that the second Google sign-in, made without a stored id,
        // reached the same account.
        assertEquals(id, storedId());
    }

    @Test
    public void restartLogsInWithTheStoredIdAndAnUnknownIdLeadsToLogin() {
        guest("Ivan");
        String id = storedId();
        phone.quit();
        launch();
        assertTrue(phone.untilShown("quick_play", 30));
        assertTrue(phone.untilShown("Ivan", 30));
        // No pending request means the launch with a stored id did not ask for a Google sign-in.
        assertNull(phone.pending());
        assertEquals(id, last("login").get("_id").asText());

        phone.quit();
        // An id the server does not know.
        prefs().edit().putString("player_id", "unknown").commit();
        launch();
        assertTrue(phone.untilShown("error_unknown_uuid", 30));
        phone.tap("OK");
        assertTrue(phone.untilShown("connect_ag", 30));
        // storedId falls back to "", so this holds whether the app removed the key or stored it
        // empty.
        assertEquals("", storedId());
    }

    @Test
    public void renameInTheProfileReachesTheServerAndTheBar() {
        profile(guest("Jane"));
        // Taps the field that shows the name, so the typed text is appended to it, giving "Jane
        // Kim".
        phone.tap("[Jane");
        phone.type(" Kim");
        phone.key(KeyEvent.KEYCODE_BACK);
        // Back closes the profile, and closing it sends update_player with the new name.
        assertTrue(phone.until(() -> phone.find("delete_account") == null, 30));
        assertTrue(phone.untilShown("Jane Kim", 30));
        assertEquals("Jane Kim", last("update_player").get("username").asText());
        assertEquals("Jane Kim", server.getPlayer(storedId()).username);
    }

    @Test
    public void newAvatarIsCroppedUploadedAndShown() throws IOException {
        guest("Lena");
        // The texture shown before the change, kept so the test can check that it is freed once
        // replaced.
        Texture shown = texture(barAvatar());
        profile(phone);
        phone.tap("icons/edit.png");
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        File photo = File.createTempFile("photo", ".png");
        // A 300 by 200 picture filled with orange, so any crop of it is orange.
        Pixmap pixmap = new Pixmap(300, 200, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.ORANGE);
        pixmap.fill();
        PixmapIO.writePNG(new FileHandle(photo), pixmap);
        phone.pick(photo);
        // The cropped picture is gone when the person allows the app to read it: the upload fails
        // and says so.
        for (File cropped : phone.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("cropped"))) {
            assertTrue(cropped.delete());
        }
        // Granting the permission starts the upload. The cropped file was deleted, so it fails
        // with error_generic and sends no avatar.
        phone.permit(true);
        assertTrue(phone.untilShown("error_generic", 30));
        assertFalse(last("update_player").has("avatar"));
        // The error window is kept so the test can wait until it leaves the stage.
        Actor error = phone.find("error_generic").firstAscendant(Window.class);
        phone.tap("OK");
        assertTrue(phone.until(() -> error.getStage() == null, 30));
        phone.tap("icons/edit.png");
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        // The second pick finds its cropped file, so this upload succeeds.
        phone.pick(photo);

        assertTrue(phone.until(() -> last("update_player").has("avatar"), 30));
        String url = last("update_player").get("avatar").asText();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertEquals(url, server.getPlayer(storedId()).avatar);
        int orange = Color.rgba8888(Color.ORANGE);
        // Both the game's player and the bar's image must change. An orange centre pixel shows
        // that the bar now draws the new picture.
        assertTrue(phone.until(() -> url.equals(phone.game.getPlayer().avatar) && centrePixel(barAvatar()) == orange, 30));
        // A handle of 0 means the old texture was disposed.
        assertEquals("the avatar replaced is freed", 0, shown.getTextureObjectHandle());
    }

    @Test
    public void deleteAccountAfterConfirmationLeavesTheApp() {
        profile(guest("Mia"));
        String id = storedId();
        phone.tap("delete_account");
        assertTrue(phone.untilShown("delete_account_prompt", 30));
        phone.tap("yes");
        // Confirming with yes finishes the activity, and the server no longer has the player.
        assertTrue(phone.until(() -> phone.activity.isFinishing(), 30));
        assertNull(server.getPlayer(id));
    }

    /** Answers the pending Google sign-in; the lobby shows that account, signed in by its google_id. */
    private void google(String name) {
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        phone.signIn(name);
        assertTrue(phone.untilShown("quick_play", 30));
        assertTrue(phone.untilShown(name, 30));
        // Some login must carry both a google_id and the answered name as username.
        assertTrue(server.received("login").stream().anyMatch(l -> l.hasNonNull("google_id") && name.equals(l.get("username").asText())));
    }

    /** Opens the own profile from the bar's avatar. */
    private void profile(Phone phone) {
        Vector2 c = Phone.centre(barAvatar());
        phone.tap(c.x, c.y);
        assertTrue(phone.untilShown("delete_account", 30));
    }

    private Actor barAvatar() {
        // The first visible actor that Phone.describe reports as "<image>" is taken as the bar's
        // avatar, so this relies on the bar's image coming before any other image in
        // visibleActors.
        return phone.visibleActors().stream().filter(a -> "<image>".equals(Phone.describe(a))).findFirst().get();
    }

    private static int centrePixel(Actor image) {
        Pixmap p = texture(image).getTextureData().consumePixmap();
        // Integer halves give the centre. For a 300 by 200 pixmap that is (150, 100).
        return p.getPixel(p.getWidth() / 2, p.getHeight() / 2);
    }

    private static SharedPreferences prefs() {
        return prefs(GameConfig.PREFERENCES_NAME);
    }

    private static String storedId() {
        // "" when no id is stored.
        return prefs().getString("player_id", "");
    }
}
