/*
 * Tests the asynchronous games with friends: the friends lobby's game list, linking and inviting
 * Facebook friends, creating a game with invites, resuming a game part-way through, and the
 * history of won games. Players and games are seeded straight on the server. friendsLobby starts
 * the app as one player by storing that player's id before the launch, and the server's autoPlay
 * makes the other seats' moves. Checks read the visible actors and the events in server.received.
 * One test restarts the server, so that the first deal, known by the seed, fixes the hands.
 */
package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.view.KeyEvent;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.fasterxml.jackson.databind.JsonNode;
import com.jaldevik.dwf.actors.GameListActorItem;
import com.jaldevik.dwf.actors.GameTableActor;
import com.jaldevik.dwf.actors.OtherPlayerActor;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.overlays.AsyncGamesHistoryOverlay;
import com.jaldevik.dwf.phone.Phone;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.utils.FacebookAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Games with friends (async). */
public class FriendsGamesTest extends AppTest {

    /** Starts the app as the player whose id it stored at an earlier sign-in; opens the friends lobby. */
    private void friendsLobby(String id) {
        // Stored before the launch, so the app logs in as that player by the id.
        storeId(id);
        launch();
        // A Google sign-in may be asked for at launch. If one is pending it is cancelled, and the
        // stored id still logs in. If none comes within the wait, until returns false and nothing
        // is cancelled.
        if (phone.until(() -> phone.pending() != null, 30)) phone.cancel();
        assertTrue(phone.untilShown("play_with_friends", 30));
        phone.tap("play_with_friends");
        assertTrue(phone.untilShown("create_game", 30));
    }

    private void linkFacebook(String id, String name) {
        phone.tap("invite_friends_facebook");
        // The Facebook login asks for a sign-in, which is answered with that name.
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        phone.signIn(name);
        // path gives a missing node, not null, for a login without _id, so asText yields "" and
        // the comparison simply fails. The server must see a login for this id that has a
        // facebook_id.
        assertTrue(phone.until(() -> server.received("login").stream()
                .anyMatch(l -> id.equals(l.path("_id").asText()) && l.hasNonNull("facebook_id")), 5));
        // Once the account is linked, the link button is gone.
        assertNull(phone.find("invite_friends_facebook"));
    }

    private long shown(String key) {
        // Compares each actor's text with the translation of the key. A count of 1 means exactly
        // one such button is visible.
        return phone.visibleActors().stream().filter(a -> Phone.describe(a).equals(phone.game.i18n.get(key))).count();
    }

    @Test
    public void friendsLobbyListsMyGamesAndLinksFindsAndInvitesFacebookFriends() {
        String ann = seed("Ann", 0), bob = seed("Bob", 0);
        // Bob signs in with Facebook on this phone first, as another install.
        friendsLobby(bob);
        linkFacebook(bob, "Bob");
        phone.quit();
        // Clears the app's, Facebook's and Google sign-in's preferences, so Bob's stored id and
        // sign-ins do not carry over into Ann's launch.
        for (String name : new String[] {GameConfig.PREFERENCES_NAME, "facebook", "google_sign_in"}) {
            prefs(name).edit().clear().commit();
        }
        // Points the app at the server again after the clear, as pointAtServer does before each
        // test.
        Phone.setServerUrl("ws://127.0.0.1:" + server.getPort());
        // One game each way round between Ann and Bob. The lobby shows them as one play button and
        // one view button.
        server.createGame(ann, bob);
        server.createGame(bob, ann);
        friendsLobby(ann);
        assertTrue(phone.untilShown("play", 30));
        assertEquals(1, shown("play"));
        assertEquals(1, shown("view"));
        linkFacebook(ann, "Ann");
        // A silent login answers its own listener, not the one of the earlier login.
        int logins = server.received("login").size();
        List<String> silent = new ArrayList<>();
        // Calls the platform's FacebookAuth directly, with a listener of the test's own.
        phone.game.platformUtils.getFacebookAuth().silentLogin(new FacebookAuth.LoginListener() {
            @Override
            public void onLoggedIn(Player player) {
                silent.add(player.facebook_id);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        assertTrue(phone.until(() -> silent.size() == 1 && silent.get(0) != null, 30));
        phone.waitSeconds(1);
        // After a further second the login count is unchanged, so the silent login was answered
        // without a new login event.
        assertEquals(logins, server.received("login").size());
        // Started again, signed in with Facebook: Bob is found, and friends can be invited.
        phone.quit();
        friendsLobby(ann);
        // After the restart, the server has Bob among Ann's friends.
        assertTrue(phone.until(() -> server.getPlayer(ann).friends.stream().anyMatch(f -> bob.equals(f._id)), 30));
        phone.tap("find_friends_facebook");
        // The platform logs a game request under the Facebook tag when friends are invited.
        assertTrue(ShadowLog.getLogsForTag("Facebook").stream().anyMatch(l -> l.msg.startsWith("Game request")));
    }

    @Test
    public void createGameInvitesTwoFriendsButNotNone() {
        String ann = seed("Ann", 0), bob = seed("Bob", 0), cid = seed("Cid", 0);
        server.addFriend(ann, bob);
        server.addFriend(ann, cid);
        friendsLobby(ann);
        phone.tap("create_game");
        assertTrue(phone.untilShown("Cid", 30));
        assertTrue(phone.untilShown("Bob", 30));
        // Play with no friend invited sends nothing within a second.
        phone.tap("Play");
        phone.waitSeconds(1);
        assertTrue(server.received("create_game").isEmpty());
        // Each tap invites one friend. With both invited the count reads 3, Ann included.
        phone.tap("invite");
        phone.tap("invite");
        assertNotNull(phone.find("3 " + phone.game.i18n.get("of_max_four")));
        phone.tap("Play");
        assertTrue(phone.until(() -> server.received("create_game").size() == 1, 30));
        JsonNode created = server.received("create_game").get(0);
        assertEquals(ann, created.get("player_id").asText());
        assertEquals("async", created.get("type").asText());
        // The order of the invites is not fixed, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(bob, cid)),
                new HashSet<>(Arrays.asList(created.get("invites").get(0).asText(), created.get("invites").get(1).asText())));
    }

    @Test
    public void resumedGameReplaysThePlaysAndTakesMyTurn() throws Exception {
        // A fresh server: its first deal, so the hands, known by the seed.
        stopServer();
        // Started with quick settings and a new port, which is then given to the app.
        startServer(quick());
        Phone.setServerUrl("ws://127.0.0.1:" + server.getPort());
        String ann = seed("Ann", 0), bob = seed("Bob", 0), cid = seed("Cid", 0);
        String game = server.createGame(bob, cid, ann);
        // The two autoPlay calls make two plays before Ann opens the game.
        server.autoPlay(game);
        server.autoPlay(game);
        friendsLobby(ann);
        assertTrue(phone.untilShown("play", 30));
        phone.tap("play");
        // The hand holds 7 dominoes, and the wait lets them settle before the table is read.
        assertTrue(phone.until(() -> hand().size() == 7, 30));
        phone.waitSeconds(2);
        assertEquals(game, server.received("join").get(0).get("game_id").asText());
        GameTableActor table = ((GameScreen) phone.game.getScreen()).gameTableActor;
        DominoPlay[] plays = phone.game.getCurrentGame().plays;
        assertEquals(2, plays.length);
        // Each play replayed from the game must lie on the table.
        for (DominoPlay p : plays) assertTrue(table.isAlreadyPlayed(p.domino));
        int top = table.getExposedTop(), bottom = table.getExposedBottom();
        // Takes the first domino in the hand with a half that matches either exposed end.
        Actor mine = hand().stream().filter(a -> {
            Domino d = (Domino) a.getUserObject();
            return d.top == top || d.bottom == top || d.top == bottom || d.bottom == bottom;
        }).findFirst().get();
        Vector2 from = Phone.centre(mine), to = Phone.centre(table);
        phone.drag(from.x, from.y, to.x, to.y);
        assertTrue(phone.until(() -> server.received("play").size() == 1, 30));
        JsonNode play = server.received("play").get(0);
        assertEquals(game, play.get("game_id").asText());
        // The played domino must equal the one dragged, rebuilt from the top and bottom the app
        // sent.
        assertEquals(mine.getUserObject(), new Domino(play.get("domino").get("top").asInt(), play.get("domino").get("bottom").asInt()));
        assertTrue(phone.untilShown("turn_over", 30));
        // An opponent's profile, opened and closed in the game, leaves the table its double tap.
        server.autoPlay(game);
        // Two more seats play, bringing the turn back to Ann.
        server.autoPlay(game);
        assertTrue(phone.until(() -> ann.equals(phone.game.getCurrentGame().player_turn), 30));
        // Child 0 of Bob's seat actor is taken as his avatar.
        Vector2 avatar = Phone.centre(phone.find("Bob").firstAscendant(OtherPlayerActor.class).getChild(0));
        phone.tap(avatar.x, avatar.y);
        assertTrue(phone.untilShown("[Bob]", 30));
        Actor profile = phone.find("[Bob]").firstAscendant(Window.class);
        // A tap at this fixed screen point closes the profile.
        phone.tap(436, 1150);
        assertTrue(phone.until(() -> !profile.isVisible(), 30));
        phone.tap(to.x, to.y);
        phone.tap(to.x, to.y);
        assertTrue(phone.until(() -> server.received("play").size() == 2, 30));
        // The double tap on the table sends a pass: a play whose domino is null.
        assertTrue(server.received("play").get(1).get("domino").isNull());
    }

    private List<Actor> hand() {
        // The hand is the visible actors that carry a Domino as their user object.
        return phone.visibleActors().stream().filter(a -> a.getUserObject() instanceof Domino).collect(Collectors.toList());
    }

    @Test
    public void historyListsMyWonGames() {
        String ann = seed("Ann", 0), bob = seed("Bob", 0);
        for (String g : new String[] {server.createGame(ann, bob), server.createGame(bob, ann)}) {
            // autoPlay returns "won" when a seat ends the round, so each game is played out until
            // it is won.
            while (!"won".equals(server.autoPlay(g))) {
                // the seats play on until the round ends
            }
        }
        // A third game that is left unfinished.
        server.createGame(ann, bob);
        friendsLobby(ann);
        phone.tap("icons/history.png");
        assertTrue(phone.untilShown("history", 30));
        // Only the two won games appear in the history.
        assertTrue(phone.until(() -> rows().count() == 2, 5));
        // The history asks the server for my_games with "won" as the request's data.
        assertTrue(server.received("my_games").stream().anyMatch(d -> "won".equals(d.asText())));
        // Closed, the list frees its rows.
        Texture avatar = texture(rows().findFirst().get().firstAscendant(GameListActorItem.class).getChild(0));
        phone.key(KeyEvent.KEYCODE_BACK);
        assertTrue(phone.until(() -> rows().count() == 0, 30));
        // A handle of 0 means the texture was disposed.
        assertEquals(0, avatar.getTextureObjectHandle());
    }

    /** The view buttons of the history's rows. */
    private Stream<Actor> rows() {
        // A row's view button lies inside both the history overlay and its scroll pane, which
        // keeps out view buttons elsewhere on screen.
        return phone.visibleActors().stream().filter(a -> a.firstAscendant(AsyncGamesHistoryOverlay.class) != null
                && a.firstAscendant(ScrollPane.class) != null && Phone.describe(a).equals(phone.game.i18n.get("view")));
    }
}
