/*
 * Checks the lobby against a server seeded once for the class: five players, scores per timeframe
 * that fix each scope's order, and leaderboard pages of two players, three pages at most. lobby()
 * starts the app as Alice by her stored id and waits until the leaderboard has loaded. The tests
 * then open profiles, switch timeframes, add and remove friends, share, change settings and use
 * the store. They check the visible actors, the game's preferences, the Android intents, the logs
 * and the server's events. The helpers search the scene tree (first), wait for an overlay to stop
 * sliding before tapping in it, and close an overlay by a tap outside it.
 */
package com.jaldevik.dwf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.fasterxml.jackson.databind.JsonNode;
import com.jaldevik.dwf.actors.FriendListItemActor;
import com.jaldevik.dwf.actors.LeaderBoardPlayerActor;
import com.jaldevik.dwf.actors.PlayerBarActor;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.overlays.LoadingOverlay;
import com.jaldevik.dwf.phone.Phone;
import com.jaldevik.dwf.server.StandInServer;
import com.jaldevik.dwf.theming.ThemeManager;
import com.kotcrab.vis.ui.widget.VisSelectBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The lobby. Alice logs in by her stored id, so the server keeps its seeded players. */
public class LobbyTest extends AppTest {
    /**
     * The index of a scope matches its row in ORDER and its item's position in the timeframe
     * select box.
     */
    private static final String[] SCOPES = {"daily", "weekly", "monthly", "all"};
    /** Best first in each scope. */
    private static final String[][] ORDER = {{"Ann", "Bob", "Cid"}, {"Bob", "Cid", "Ann"}, {"Cid", "Ann", "Bob"}, {"Ann", "Cid", "Bob"}};
    /**
     * Player ids by name, filled once in seed and shared by all tests of the class.
     */
    private static final Map<String, String> ids = new HashMap<>();

    @BeforeClass
    public static void seed() {
        StandInServer.Settings settings = quick();
        // Five players: pages 0 and 1 are full and page 2 is short; seven: the page limit ends the chain.
        settings.maxLeaderboardPlayers = 2;
        settings.maxLeaderboardPages = 3;
        startServer(settings);
        // Alice gets a score of 1 and the other players 0.
        for (String name : asList("Alice", "Dee", "Ann", "Bob", "Cid")) ids.put(name, seed(name, name.equals("Alice") ? 1 : 0));
        for (int s = 0; s < 4; s++) {
            // Each scope's order gets 30, 20 and 10. For weekly that is Bob 30, Cid 20 and Ann 10.
            for (int i = 0; i < 3; i++) server.setScore(ids.get(ORDER[s][i]), SCOPES[s], 30 - 10 * i);
        }
    }

    /** Start with Alice's stored id, Google sign-in cancelled: the lobby with its leaderboard. */
    private void lobby() {
        storeId(ids.get("Alice"));
        launch();
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        phone.cancel();
        // Cid on the leaderboard shows that it has arrived.
        assertTrue(phone.untilShown("Cid", 30));
        // The leaderboard counts as loaded once the first stage's LoadingOverlay is hidden.
        assertTrue(phone.until(() -> !first(phone.stages().get(0).getRoot(), LoadingOverlay.class).isVisible(), 30));
    }

    private void tap(Actor actor) {
        Vector2 c = Phone.centre(actor);
        phone.tap(c.x, c.y);
    }

    /** The overlay that shows the text, once it has slid in. */
    private Window overlay(String text) {
        Window overlay = phone.find(text).firstAscendant(Window.class);
        // The overlay has no actions left once it has slid in, so taps in it are not lost to the
        // animation.
        assertTrue(phone.until(() -> !overlay.hasActions(), 30));
        return overlay;
    }

    private void tapIn(String text) {
        overlay(text);
        phone.tap(text);
    }

    /** A tap between the player bar and the overlay showing the text closes the overlay. */
    private void close(String text) {
        Window overlay = overlay(text);
        // A tap at this fixed point lies between the player bar and the overlay, so it closes the
        // overlay.
        phone.tap(436, 1110);
        assertTrue(phone.until(() -> !overlay.isVisible(), 30));
    }

    private static <T extends Actor> T first(Actor actor, Class<T> type) {
        // Depth-first search in child order. Returns null when nothing in the tree has the type.
        if (type.isInstance(actor)) return type.cast(actor);
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                T found = first(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the avatar of the player's leaderboard row. */
    private void profile(String name) {
        // Child 0 of the leaderboard row is its avatar.
        tap(phone.find(name).firstAscendant(LeaderBoardPlayerActor.class).getChild(0));
        assertTrue(phone.untilShown("[" + name + "]", 30));
    }

    /** The text shown next after the label, as the overlay's rows read. */
    private String after(String label) {
        List<Actor> actors = phone.visibleActors();
        // The next visible actor after the label, as the rows read.
        return Phone.describe(actors.get(actors.indexOf(phone.find(label)) + 1));
    }

    private Preferences prefs() {
        return phone.game.preferences;
    }

    @Test
    public void profilesOfSelfAndOfALeaderboardPlayer() {
        lobby();
        tap(first(phone.stages().get(0).getRoot(), PlayerBarActor.class).getChild(0));
        assertTrue(phone.untilShown("[Alice]", 30));
        // Alice's daily value is 4, after Ann, Bob and Cid with 30, 20 and 10 against her 1.
        assertEquals("4", after("timeframe_daily"));
        assertEquals("0", after("played_games"));
        assertNotNull(phone.find("delete_account"));
        close("[Alice]");
        profile("Cid");
        // Cid's monthly value is 1, his 30 being the best there.
        assertEquals("1", after("timeframe_monthly"));
        assertNotNull(phone.find("add_as_friend"));
        assertNull(phone.find("delete_account"));
    }

    private List<String> pages(int from) {
        List<String> pages = new ArrayList<>();
        for (JsonNode n : server.received("leaderboard").subList(from, server.received("leaderboard").size())) {
            // Each request since from, as the scope and the page number, for example "daily 0".
            pages.add(n.get("scope").asText() + " " + n.get("page").asInt());
        }
        return pages;
    }

    /** The pages asked since mark, the timeframe in the bar and the players best first. */
    private void shows(int s, int mark) {
        assertTrue(phone.until(() -> pages(mark).size() >= 3, 30));
        // A further second lets any extra page request arrive before the exact comparison.
        phone.waitSeconds(1);
        // Exactly pages 0 to 2. With five players, page 2 is short and ends the chain. With seven,
        // page 2 is full and the limit of three pages ends it.
        assertEquals(asList(SCOPES[s] + " 0", SCOPES[s] + " 1", SCOPES[s] + " 2"), pages(mark));
        assertNotNull(phone.find("timeframe_" + SCOPES[s]));
        for (int i = 0; i < 2; i++) {
            Vector2 a = Phone.centre(phone.find(ORDER[s][i]));
            Vector2 b = Phone.centre(phone.find(ORDER[s][i + 1]));
            // Stage y grows upwards, so the better player is higher. On the same row, within 1,
            // the better player is further left.
            assertTrue(ORDER[s][i] + " first", a.y > b.y + 1 || (Math.abs(a.y - b.y) <= 1 && a.x < b.x));
        }
    }

    @Test
    public void leaderboardByTimeframeInChainedPages() {
        // The mark is taken before the launch, so the first scope's pages are counted too.
        int mark = server.received("leaderboard").size();
        lobby();
        shows(0, mark);
        VisSelectBox<?> select = first(phone.stages().get(0).getRoot(), VisSelectBox.class);
        for (int s = 1; s < 4; s++) {
            if (s == 2) {
                // From the monthly scope on there are seven players.
                seed("Fay", 0);
                seed("Gus", 0);
            }
            // The avatar of the previous scope's best row, checked to be freed after the switch.
            Texture avatar = texture(phone.find(ORDER[s - 1][0]).firstAscendant(LeaderBoardPlayerActor.class).getChild(0));
            mark = server.received("leaderboard").size();
            tap(select);
            phone.waitSeconds(0.5);
            var list = select.getList();
            // The centre of item s, measured down from the list's top. For s = 1 that is the
            // height minus 1.5 item heights, the second item.
            Vector2 item = list.localToStageCoordinates(new Vector2(list.getWidth() / 2, list.getHeight() - list.getItemHeight() * (s + 0.5f)));
            phone.tap(item.x, item.y);
            shows(s, mark);
            assertEquals("the rows replaced are freed", 0, avatar.getTextureObjectHandle());
        }
        phone.tap("timeframe_all");
        assertTrue(phone.untilShown("timeframe_daily", 30));
        // Tapping the bar's timeframe moves it on, from all back to daily and from daily to
        // weekly.
        phone.tap("timeframe_daily");
        assertTrue(phone.untilShown("timeframe_weekly", 30));
        // A player update keeps the bar's timeframe.
        server.setScore(ids.get("Alice"), "weekly", 25);
        // Asking for Alice's player again brings the new weekly score of 25, and the bar keeps
        // weekly.
        phone.game.client.send(new Event("player", ids.get("Alice")));
        assertTrue(phone.untilShown("25", 30));
        assertNotNull(phone.find("timeframe_weekly"));
    }

    private List<String> sent(String type) {
        List<String> friends = new ArrayList<>();
        // Each event reads as its _id, "from", and the sender's id.
        for (JsonNode n : server.received(type)) friends.add(n.get("_id").asText() + " from " + n.get("from").asText());
        return friends;
    }

    private Group row(String name) {
        Actor label = phone.find(name);
        // null when the name is not shown or is not inside a friend row.
        return label == null ? null : label.firstAscendant(FriendListItemActor.class);
    }

    @Test
    public void friendsAddedFromProfilesListedAndRemoved() {
        lobby();
        for (String name : asList("Ann", "Bob")) {
            profile(name);
            tapIn("add_as_friend");
            assertTrue(phone.untilShown("remove_as_friend", 30));
            close("remove_as_friend");
        }
        String from = " from " + ids.get("Alice");
        // The friend events arrive in the order the profiles were used: Ann, then Bob.
        assertTrue(phone.until(() -> sent("friend").equals(asList(ids.get("Ann") + from, ids.get("Bob") + from)), 30));
        phone.tap("icons/people.png");
        assertTrue(phone.until(() -> row("Ann") != null && row("Bob") != null, 30));
        overlay("Bob");
        // Child 2 of Bob's friend row, whose tap sends unfriend for Bob.
        tap(row("Bob").getChild(2));
        close("Ann");
        profile("Ann");
        tapIn("remove_as_friend");
        assertTrue(phone.untilShown("add_as_friend", 30));
        // Bob was removed from the list and Ann from her profile, in that order.
        assertTrue(phone.until(() -> sent("unfriend").equals(asList(ids.get("Bob") + from, ids.get("Ann") + from)), 30));
    }

    @Test
    public void shareSendsThePromptThroughAnAndroidIntent() {
        lobby();
        // Cleared so that the next started activity is the share intent.
        shadowOf(phone.activity).clearNextStartedActivities();
        phone.tap("icons/share.png");
        Intent sent = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(phone.game.i18n.get("share_prompt"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsTogglesWallpaperUnpaidAdsRemovalAndConsentForm() {
        lobby();
        phone.tap("icons/navicon-round.png");
        assertTrue(phone.untilShown("gdpr", 30));
        tapIn("sound_setting");
        phone.tap("vibration_setting");
        // The taps mute the sound and turn vibration off, stored in the game's preferences, and
        // leave both buttons unchecked.
        assertTrue(prefs().getBoolean("sound.muted", false));
        assertFalse(prefs().getBoolean("vibration.enabled", true));
        assertFalse(phone.find("sound_setting").firstAscendant(Button.class).isChecked());
        assertFalse(phone.find("vibration_setting").firstAscendant(Button.class).isChecked());

        phone.tap("change_wallpaper");
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        // An image from the app's assets picked as the wallpaper.
        File picked = new File("src/main/assets/avatars/male/3.png");
        phone.pick(picked);
        assertTrue(phone.until(() -> !prefs().getString("background_path", ThemeManager.DEFAULT_WALLPAPER_PATH)
                .equals(ThemeManager.DEFAULT_WALLPAPER_PATH), 5));
        String path = prefs().getString("background_path", "");
        // The stored path is not the picked file's own path. An actor described with that path
        // shows it.
        assertNotEquals(picked.getAbsolutePath(), path);
        assertTrue(phone.until(() -> phone.find("<" + path + ">") != null, 30));

        phone.tap("remove_all_ads");
        phone.waitSeconds(1);
        // The unpaid purchase is logged as cancelled once, and the ads stay enabled.
        assertEquals(1, logged("Billing", "disable_ads cancelled"));
        assertFalse(prefs().getBoolean("ads.disabled", false));

        long answers = logged("CONSENT", "User answer");
        phone.tap("gdpr");
        // Tapping gdpr brings exactly one more consent answer into the log.
        assertTrue(phone.until(() -> logged("CONSENT", "User answer") == answers + 1, 30));
    }

    private String countdown() {
        // The first two-digit-colon-two-digit text on screen. The assertion fails when there is
        // none.
        Matcher m = Pattern.compile("\\d\\d:\\d\\d").matcher(phone.screen());
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void storeBuyUnpaidGrantsNothingRewardedVideoGrantsBonus() {
        lobby();
        // The store's video offer needs a rewarded video to be loaded first.
        assertTrue(phone.until(() -> phone.game.platformUtils.getAds().isRewardedVideoLoaded(), 30));
        phone.tap("shopping-cart");
        assertTrue(phone.untilShown("unlock", 30));
        overlay("unlock");
        // points_x2's Buy button is under its video button.
        tap(phone.find("unlock").getParent().getParent().getChildren().get(1));
        phone.waitSeconds(1);
        assertTrue(logged("Billing", "points_x2 cancelled") > 0);
        // Every bonus event so far is empty, so the unpaid purchase granted nothing.
        for (JsonNode bonus : server.received("bonus")) assertEquals(0, bonus.size());
        assertNull(phone.find("icons/times2.png"));

        phone.tap("unlock");
        assertTrue(phone.until(() -> server.received("bonus").stream().anyMatch(b -> b.size() > 0), 30));
        List<JsonNode> bonuses = server.received("bonus");
        // The last bonus event names points_x2 as the first bonus.
        assertEquals("points_x2", bonuses.get(bonuses.size() - 1).get(0).get("name").asText());
        assertTrue(phone.untilShown("icons/times2.png", 30));
        String time = countdown();
        // The countdown changing shows that the bonus timer runs.
        assertTrue(phone.until(() -> !countdown().equals(time), 30));
    }
}
