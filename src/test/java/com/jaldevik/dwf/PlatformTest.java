/*
 * Checks the app's platform-facing behaviour on a Robolectric phone against a server whose
 * settings differ from the app's defaults: push messages becoming notifications, a notification
 * opening its game or the lobby, refreshed push tokens, ad consent, the rating prompt, server-sent
 * configuration and a restored purchase. The server is started once for the whole class, and the
 * GameConfig singleton is cleared after it. Tests drive the app through the Phone helper and check
 * what the server received, grouped by event type.
 */
package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldevik.dwf.phone.Phone;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.server.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The platform. The server's configuration differs from the app's defaults. */
public class PlatformTest extends AppTest {

    /**
     * Runs once before any test. Each overridden value is one that a test reads back: 7000 and 3
     * in configurationFromTheServerIsUsed, and a rating prompt on the second launch in
     * ratingPromptAfterTheConfiguredLaunchesOpensTheMarket.
     */
    @BeforeClass
    public static void configuredServer() {
        // Starts from the quick settings and changes only the three values the tests depend on.
        StandInServer.Settings s = quick();
        s.turnTimeout = 7000;
        s.reviewLaunchPromptLaunches = 2;
        s.maxLeaderboardPlayers = 3;
        startServer(s);
    }

    /** GameConfig lives as long as the JVM: the next classes start from the defaults again. */
    @AfterClass
    public static void forgetConfiguration() throws Exception {
        // The field is private and static, so it is reached by reflection, and null is passed as
        // the target object when setting it.
        Field instance = GameConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void pushMessagesPostTurnAndInviteNotifications() {
        // The first push lacks player_username and must post nothing. The second adds it and must
        // post a notification built from the name.
        Phone.push(Map.of("type", "invite", "data", "{}"));
        assertNull("an invite without player_username is dropped", Phone.lastNotification());
        Phone.push(Map.of("type", "invite", "data", "{}", "player_username", "Ann"));
        assertEquals("Game invitation: Ann invited you to join a game", notice());
        Phone.push(Map.of("type", "turn", "data", "{}"));
        assertEquals("Your turn!: Choose the domino to play", notice());
    }

    @Test
    public void notificationOpensItsGameOrTheLobby() {
        // Bob is the phone's player, and the game on the server is between Ann and Bob. Bob's id
        // is stored before any notification is opened.
        String me = seed("Bob", 0);
        String game = server.createGame(seed("Ann", 0), me);
        storeId(me);
        // An invite left unopened: the turn notification replaces it, with its own game.
        Phone.push(Map.of("type", "invite", "data", "{}", "player_username", "Ann"));
        Phone.push(Map.of("type", "turn", "data", "{\"_id\":\"" + game + "\"}"));
        // Opening the notification launches the app. The test waits for a current game, then
        // checks that the screen and the game id match the turn notification rather than the
        // earlier invite.
        phone = Phone.openNotification();
        assertTrue(phone.until(() -> phone.game.getCurrentGame() != null, 30));
        assertTrue(phone.game.getScreen() instanceof GameScreen);
        assertEquals(game, phone.game.getCurrentGame()._id);
        List<JsonNode> joins = server.received("join");
        // Only the last join is checked, because earlier joins may already be recorded for this
        // server.
        assertEquals(game, joins.get(joins.size() - 1).get("game_id").asText());

        // The second case: an invite carries no game, so after the pending prompt is cancelled the
        // lobby must show up with quick_play and the player's name.
        phone.quit();
        Phone.push(Map.of("type", "invite", "data", "{}", "player_username", "Ann"));
        phone = Phone.openNotification();
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        phone.cancel();
        assertTrue(phone.untilShown("quick_play", 30));
        assertTrue(phone.untilShown("Bob", 30));
        // The join count is taken before the tap, so exactly one new join proves that quick play
        // asked to join.
        int joined = server.received("join").size();
        phone.tap("quick_play");
        assertTrue(phone.until(() -> server.received("join").size() == joined + 1, 30));
    }

    @Test
    public void refreshedTokenReachesTheServer() {
        // Going to play with friends as a guest leads the app to send at least one update_player
        // event that carries an fcm_token.
        guest("Tom").tap("play_with_friends");
        assertTrue(phone.until(() -> !tokens().isEmpty(), 30));
        // After the refresh, the test reads the token from FirebaseInstanceId and waits for that
        // exact value among the tokens sent.
        phone.refreshToken();
        String fresh = FirebaseInstanceId.getInstance().getToken();
        assertTrue(phone.until(() -> tokens().contains(fresh), 30));
    }

    @Test
    public void consentAtStartLoadsAdsUnlessDisabled() {
        // First launch: the consent status is stored as PERSONALIZED, both ad kinds are logged
        // under the Ads tag, and the disable_ads product is received under the IAP tag.
        launch();
        assertTrue(phone.until(() -> logged("Ads", "Banner") > 0 && logged("Ads", "Rewarded video") > 0, 30));
        assertEquals("PERSONALIZED", prefs("consent").getString("status", null));
        assertTrue(logged("IAP", "Received IAP product : disable_ads") > 0);

        phone.quit();
        // The log is cleared so that the counts after the second launch include only its own
        // lines.
        ShadowLog.reset();
        // commit writes synchronously, so the flag is already set when the app launches again.
        prefs(GameConfig.PREFERENCES_NAME).edit().putBoolean("ads.disabled", true).commit();
        launch();
        // The test waits a fixed time because it asserts that something is absent. IAP must still
        // load even though no ads are loaded.
        phone.waitSeconds(5);
        assertTrue(logged("IAP", "Received IAP product") > 0);
        assertEquals(0, logged("Ads", "Banner") + logged("Ads", "Rewarded video"));
    }

    @Test
    public void ratingPromptAfterTheConfiguredLaunchesOpensTheMarket() {
        // With reviewLaunchPromptLaunches set to 2, the first launch must not show the prompt and
        // the second launch must.
        guest("Rita").tap("quick_play");
        phone.waitSeconds(2);
        assertNull(phone.find("rating_prompt"));
        phone.quit();
        launch();
        assertTrue(phone.untilShown("quick_play", 30));
        phone.tap("quick_play");
        assertTrue(phone.untilShown("rating_prompt", 30));
        phone.tap("OK");
        // Tapping OK must start an ACTION_VIEW activity whose data is a market details URI.
        Intent market = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details?id="));
    }

    @Test
    public void configurationFromTheServerIsUsed() {
        // Seeds Top1 through Top4 with scores of 1000 through 4000. With Carl, that is more
        // players than one page of three holds.
        for (int i = 1; i <= 4; i++) seed("Top" + i, 1000 * i);
        guest("Carl");
        // After the guest logs in, getLong returns the server's values, not the app's defaults.
        assertEquals(7000, GameConfig.getInstance().getLong("turn_timeout"));
        assertEquals(3, GameConfig.getInstance().getLong("max_leaderboard_players"));
        // The first page holds 3 players, a full page now: the next one is asked and shown.
        assertTrue(phone.untilShown("Top1", 30));
    }

    @Test
    public void ownedRemoveAdsPurchaseIsRestored() throws Exception {
        // On the first launch billing reports nothing owned, so after 100 frames ads.disabled is
        // still false.
        launch();
        phone.frames(100);
        assertFalse("billing answers unpaid", phone.game.preferences.getBoolean("ads.disabled", false));

        phone.quit();
        launch();
        Object iap = phone.game.platformUtils.getInAppPurchase();
        // Replaces the private billingClient with a subclass whose queryPurchases reports
        // disable_ads as owned with an OK response. The cast requires the purchase object to be a
        // PurchasesUpdatedListener.
        Field billing = AndroidInAppPurchase.class.getDeclaredField("billingClient");
        billing.setAccessible(true);
        billing.set(iap, new BillingClient(phone.activity, (PurchasesUpdatedListener) iap) {
            @Override
            public Purchase.PurchasesResult queryPurchases(String skuType) {
                List<Purchase> owned = new ArrayList<>(Collections.singletonList(new Purchase("disable_ads", "token")));
                return new Purchase.PurchasesResult(BillingResponse.OK, owned);
            }
        });
        // After 100 frames the owned purchase must have set ads.disabled in the game's
        // preferences.
        phone.frames(100);
        assertTrue(phone.game.preferences.getBoolean("ads.disabled", false));
    }

    /**
     * Joins the title and text of the last notification with ": ", the form the assertions compare
     * against. It expects a notification to exist.
     */
    private static String notice() {
        Notification n = Phone.lastNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Collects the fcm_token of every update_player event in the order received, skipping events
     * without one.
     */
    private static List<String> tokens() {
        List<String> tokens = new ArrayList<>();
        for (JsonNode d : server.received("update_player")) {
            if (d.has("fcm_token")) tokens.add(d.get("fcm_token").asText());
        }
        return tokens;
    }
}
