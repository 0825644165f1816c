/*
 * Plays quick-play rounds against AI seats on a freshly started server. Each test sets the
 * server's seed, AI delay, turn timeout and kick count, so the deals and timings repeat. quickPlay
 * restarts the server, signs up a guest, starts the game and wraps the game's SoundManager so that
 * every sound played is also recorded in sounds. The helpers read the turn, the hand and the
 * table's exposed ends from the game and the screen, act by drags and taps, and check the plays
 * the server received.
 */
package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.fasterxml.jackson.databind.JsonNode;
import com.jaldevik.dwf.actors.GameTableActor;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.phone.Phone;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.screens.LobbyScreen;
import com.jaldevik.dwf.server.StandInServer;
import com.jaldevik.dwf.utils.SoundManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The live game. */
public class LiveGameTest extends AppTest {
    /**
     * Names of the sound files played since quickPlay installed the wrapper.
     */
    private final List<String> sounds = new ArrayList<>();

    private static StandInServer.Settings settings(long seed, long aiDelay, long turnTimeout, int kickAfter) {
        // Starts from the quick delays and overrides four settings.
        StandInServer.Settings s = quick();
        s.seed = seed;
        s.aiDelay = aiDelay;
        s.turnTimeout = turnTimeout;
        s.kickAfter = kickAfter;
        return s;
    }

    /**
     * On a fresh server (its first deal, and so the hands, known by the seed) a new guest joins a
     * quick play game; AI players fill it and the round starts.
     */
    private void quickPlay(StandInServer.Settings settings) throws Exception {
        stopServer();
        // The new server's port is set in the app, so the guest signs up on this server.
        startServer(settings);
        Phone.setServerUrl("ws://127.0.0.1:" + server.getPort());
        guest("Ann");
        phone.tap("quick_play");
        SoundManager real = phone.game.sound;
        // The wrapper still plays each sound through the real manager and records its file name.
        // It is installed after quick_play is tapped, so earlier sounds are not recorded.
        phone.game.sound = new SoundManager() {
            @Override
            public void play(String fn) {
                sounds.add(fn);
                real.play(fn);
            }
        };
        assertTrue(phone.until(() -> phone.game.getCurrentGame() != null, 30));
    }

    private boolean myTurn() {
        Game g = phone.game.getCurrentGame();
        // False while there is no game. Otherwise it compares my id with the game's player_turn.
        return g != null && phone.game.getPlayer()._id.equals(g.player_turn);
    }

    /** Waits for my turn, and for the dominoes dropped before it to settle. */
    private void untilMyTurn() {
        assertTrue(phone.until(this::myTurn, 30));
        phone.waitSeconds(2);
    }

    private GameTableActor table() {
        return ((GameScreen) phone.game.getScreen()).gameTableActor;
    }

    private List<Actor> hand() {
        return phone.visibleActors().stream().filter(a -> a.getUserObject() instanceof Domino).collect(Collectors.toList());
    }

    private boolean fits(Actor a) {
        Domino d = (Domino) a.getUserObject();
        int top = table().getExposedTop(), bottom = table().getExposedBottom();
        // A domino fits when either half equals either exposed end. With ends 3 and 5, a 5|1 fits
        // and a 2|4 does not.
        return d.top == top || d.bottom == top || d.top == bottom || d.bottom == bottom;
    }

    /** Drags the domino from the hand onto the table, where the dominoes lie. */
    private Domino drop(Actor domino) {
        Vector2 from = Phone.centre(domino), to = Phone.centre(table());
        phone.drag(from.x, from.y, to.x, to.y);
        // Returns the domino dragged, whether or not the app accepted it, so the caller checks the
        // server.
        return (Domino) domino.getUserObject();
    }

    /** My plays the server received: their dominoes, null for a pass. */
    private List<Domino> myPlays() {
        List<Domino> plays = new ArrayList<>();
        for (JsonNode p : server.received("play")) {
            JsonNode d = p.get("domino");
            // A null domino in the event is a pass. The list keeps the order in which the server
            // received the plays.
            plays.add(d.isNull() ? null : new Domino(d.get("top").asInt(), d.get("bottom").asInt()));
        }
        return plays;
    }

    private void doubleTapTable() {
        Vector2 c = Phone.centre(table());
        phone.tap(c.x, c.y);
        // Two taps at the table's centre make a double tap, which passes.
        phone.tap(c.x, c.y);
    }

    @Test
    public void quickPlayStartsARoundWithHandTurnAndTimer() throws Exception {
        quickPlay(quick());
        untilMyTurn();
        assertEquals(7, hand().size());
        // All 7 dominoes are fully opaque when it is my turn.
        assertTrue(hand().stream().allMatch(a -> a.getColor().a == 1));
        assertTrue(phone.find("AI 3") != null);
        // The timer shows as digits between spaces.
        assertTrue(phone.visibleActors().stream().anyMatch(a -> Phone.describe(a).matches(" \\d+ ")));
    }

    @Test
    public void dragPlaysDominoesAndRefusesOneThatDoesNotFit() throws Exception {
        // Seed 1, AI delay 1500, turn timeout 13000, kicked after 3 timeouts.
        quickPlay(settings(1, 1500, 13000, 3));
        untilMyTurn();
        Domino first = drop(hand().get(0));
        assertTrue(phone.until(() -> myPlays().size() == 1, 30));
        assertEquals(first, myPlays().get(0));
        assertTrue(phone.until(() -> table().isAlreadyPlayed(first), 30));
        // After my play the turn moves to the next seat, ai-1.
        assertTrue(phone.until(() -> "ai-1".equals(phone.game.getCurrentGame().player_turn), 30));
        untilMyTurn();
        Actor wrong = hand().stream().filter(a -> !fits(a)).findFirst().get();
        // The domino that does not fit is refused. No play is sent, and the hand keeps 6 after the
        // first play.
        drop(wrong);
        phone.waitSeconds(1);
        assertEquals(1, myPlays().size());
        assertEquals(6, hand().size());
        Domino second = drop(hand().stream().filter(this::fits).findFirst().get());
        assertTrue(phone.until(() -> myPlays().size() == 2, 30));
        assertEquals(second, myPlays().get(1));
        assertTrue(phone.until(() -> table().isAlreadyPlayed(second), 30));
        assertEquals(5, hand().size());
    }

    @Test
    public void doubleTapPassesAndNothingFittingPassesByItself() throws Exception {
        // Seed 89: I pass twice by double taps; on my third turn no domino of my hand fits.
        quickPlay(settings(89, 1500, 13000, 3));
        for (int pass = 1; pass <= 2; pass++) {
            untilMyTurn();
            doubleTapTable();
            // A final copy of the counter for the lambda.
            final int n = pass;
            assertTrue(phone.until(() -> myPlays().size() == n, 30));
        }
        untilMyTurn();
        // On the third turn no tap is made, so the third play is the pass the app sends by itself.
        assertTrue(phone.until(() -> myPlays().size() == 3, 30));
        assertTrue(myPlays().stream().allMatch(d -> d == null));
        assertEquals(7, hand().size());
        // Three passes leave the hand at 7, and the knock sound was played.
        assertTrue(sounds.contains("sounds/knock.wav"));
    }

    @Test
    public void chatIsSentAndAnotherSeatsChatShown() throws Exception {
        quickPlay(quick());
        untilMyTurn();
        phone.tap("icons/chat.png");
        phone.type("Hello all");
        phone.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(phone.until(() -> server.received("chat").size() == 1, 30));
        JsonNode chat = server.received("chat").get(0);
        assertEquals("Hello all", chat.get("message").asText());
        assertEquals(phone.game.getCurrentGame()._id, chat.get("game").asText());
        // A chat from another seat is shown in brackets and plays the notification sound.
        server.chat(phone.game.getCurrentGame()._id, "ai-2", "Good luck");
        assertTrue(phone.untilShown("[Good luck]", 30));
        assertTrue(sounds.contains("sounds/notification.wav"));
        // Messages that come meanwhile wait, then show one at a time.
        server.chat(phone.game.getCurrentGame()._id, "ai-2", "Two");
        server.chat(phone.game.getCurrentGame()._id, "ai-3", "Three");
        assertTrue(phone.untilShown("[Two]", 30));
        phone.waitSeconds(2);
        // "[Two]" is still shown two seconds later, so "[Three]" waits for it.
        assertNotNull(phone.find("[Two]"));
        assertTrue(phone.untilShown("[Three]", 30));
    }

    @Test
    public void roundResultShowsRankingWithInterstitialUnlessAdsDisabled() throws Exception {
        // My turns time out at once, so the AI players end the rounds.
        quickPlay(settings(1, 800, 300, 99));
        assertTrue(phone.untilShown("finished_round", 60));
        phone.waitSeconds(1.5);
        // The ads library logs an interstitial being shown after the round result.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.matches("Interstitial .* shown")));
        // The next round with ads disabled: neither interstitial nor banner, a sound instead.
        phone.game.preferences.putBoolean("ads.disabled", true).flush();
        // The Ads log count, kept to show that the next result adds no line.
        int ads = ShadowLog.getLogsForTag("Ads").size();
        sounds.clear();
        // Waits for this result to go, so that the next untilShown sees the next round's result.
        assertTrue(phone.until(() -> phone.find("finished_round") == null, 30));
        assertTrue(phone.untilShown("finished_round", 60));
        phone.waitSeconds(1.5);
        assertEquals(ads, ShadowLog.getLogsForTag("Ads").size());
        // A level-up or win sound is played in place of the ads.
        assertTrue(sounds.stream().anyMatch(f -> f.matches("sounds/(levelup\\d|win\\d).wav")));
    }

    @Test
    public void quitAsksFirstThenLeavesForTheLobby() throws Exception {
        quickPlay(quick());
        untilMyTurn();
        phone.tap("icons/close.png");
        assertTrue(phone.untilShown("quit_game_prompt", 30));
        phone.tap("no");
        phone.waitSeconds(1);
        assertNull(phone.find("quit_game_prompt"));
        // Answering no keeps the game screen.
        assertTrue(phone.game.getScreen() instanceof GameScreen);
        phone.tap("icons/close.png");
        assertTrue(phone.untilShown("quit_game_prompt", 30));
        phone.tap("yes");
        assertTrue(phone.untilShown("quick_play", 30));
    }

    @Test
    public void kickedOrDisconnectedPlayerIsToldAndLeavesTheGame() throws Exception {
        // Three turns let time out: kicked.
        quickPlay(settings(1, 1500, 2400, 3));
        assertTrue(phone.untilShown("kicked_from_game", 40));
        phone.tap("OK");
        assertTrue(phone.untilShown("quick_play", 30));
        phone.tap("quick_play");
        assertTrue(phone.until(() -> phone.game.getCurrentGame() != null, 30));
        // Stopping the server during a game shows the disconnected error. After OK the app goes
        // back to the lobby, shows the error again, and finishes the activity after the second OK.
        stopServer();
        assertTrue(phone.untilShown("error_disconnected_message", 30));
        phone.tap("OK");
        assertTrue(phone.until(() -> phone.game.getScreen() instanceof LobbyScreen, 30));
        assertTrue(phone.untilShown("error_disconnected_message", 30));
        phone.tap("OK");
        assertTrue(phone.until(phone.activity::isFinishing, 30));
    }
}
