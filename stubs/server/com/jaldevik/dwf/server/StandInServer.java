// Stand-in game server for the tests and the start command: not the real server.
package com.jaldevik.dwf.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Hand;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.model.Ranking;
import com.jaldevik.dwf.model.Score;
import com.jaldevik.dwf.model.Stats;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * In-memory game server on 127.0.0.1 speaking the client's {"type","data"} events. Every event
 * and timer runs under one lock; timers run on one daemon scheduler.
 */
public class StandInServer extends WebSocketServer {

    public static final String[] SCOPES = {"daily", "weekly", "monthly", "all"};

    /**
     * Values the server is started with. Times are in milliseconds.
     */
    public static class Settings {
        public long turnTimeout = 13000;
        public long reviewLaunchPromptLaunches = 4;
        public long timePenaltyRatio = 4;
        public long delayBetweenRounds = 13000;
        public long maxLeaderboardPlayers = 20;
        public long maxLeaderboardPages = 5;
        public List<String> aiPlayers = Arrays.asList("ai-1", "ai-2", "ai-3");
        // Wait of a quick-play game for other people before AI players fill the seats.
        public long fillDelay = 3000;
        // Time an AI seat takes to move.
        public long aiDelay = 1000;
        // Time a granted bonus lasts.
        public long bonusDuration = 3600000;
        // Timed-out turns in a row that get a player kicked.
        public int kickAfter = 3;
        public long seed = 1;
    }

    private static class Account {
        // _id, username, avatar, google_id, facebook_id and friends
        Player info = new Player();
        Map<String, Long> scores = new HashMap<>();
        Map<String, Long> bonusEnds = new LinkedHashMap<>();
        String fcmToken;
        boolean ai;
        long order;
    }

    private static class Seat {
        String id;
        boolean ai;
        List<Domino> hand = new ArrayList<>();
        int timeouts;
        int accumulated;
    }

    private static class Match {
        // _id, created_by, creation_date, state, type and player_turn
        Game game = new Game();
        List<Seat> seats = new ArrayList<>();
        // Plays of the round, passes left out, in the order they were made.
        List<DominoPlay> plays = new ArrayList<>();
        DominoPlay head;
        DominoPlay tail;
        int headValue;
        int tailValue;
        int turn;
        int passes;
        int rounds;
        // Bumped on every turn; a timer only acts while the number it saw is current.
        int seq;
    }

    private final Object lock = new Object();
    private final Settings settings;
    private final ObjectMapper om = new ObjectMapper();
    private final Random random;
    private final ScheduledExecutorService timer;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, WebSocket> online = new HashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private long order;

    public StandInServer(int port, Settings settings) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.settings = settings;
        this.random = new Random(settings.seed);
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-server-timer");
            t.setDaemon(true);
            return t;
        });
        setReuseAddr(true);
        setDaemon(true);
        for (int i = 0; i < settings.aiPlayers.size(); i++) {
            Player p = new Player();
            p._id = settings.aiPlayers.get(i);
            p.username = "AI " + (i + 1);
            p.avatar = "avatars/male/" + (i + 1) + ".png";
            newAccount(p, 0).ai = true;
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, new Settings());
        server.start();
        System.out.println(server.getPort());
        Thread.currentThread().join();
    }

    /**
     * Returns once the server listens, so getPort() gives the bound port.
     */
    @Override
    public void start() {
        // Unlike Java-WebSocket's WebSocketServer.start(), which launches the server thread and
        // returns at once, this blocks the caller until onStart counts the latch down. If that
        // takes over 10 seconds, or the wait is interrupted, it throws IllegalStateException
        // instead of returning.
        super.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The stand-in server did not start");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        // The library's stop() only closes the server and its connections. The turn and fill
        // timers are shut down first, so that a pending timer cannot run a move or a new round
        // during or after the close.
        timer.shutdownNow();
        super.stop(timeout, closeMessage);
    }

    /**
     * Adds a player with the username, avatar, google_id and facebook_id of the given one, and
     * the score in every leaderboard scope. Returns its id.
     */
    public String addPlayer(Player player, long score) {
        synchronized (lock) {
            return newAccount(player, score).info._id;
        }
    }

    public void setScore(String playerId, String scope, long score) {
        synchronized (lock) {
            accounts.get(playerId).scores.put(scope, score);
        }
    }

    /**
     * Puts friendId in the friends of playerId, as a "friend" event of mean dwf would.
     */
    public void addFriend(String playerId, String friendId) {
        synchronized (lock) {
            accounts.get(playerId).info.friends.add(request(friendId, playerId, "dwf"));
        }
    }

    /**
     * Creates an async game of createdBy with the invited players, as a "create_game" event
     * does. Returns its id.
     */
    public String createGame(String createdBy, String... invites) {
        synchronized (lock) {
            return createGame(createdBy, Arrays.asList(invites)).game._id;
        }
    }

    /**
     * Makes the seat whose turn it is move as an AI seat does. Returns the game's state after.
     */
    public String autoPlay(String gameId) {
        synchronized (lock) {
            Match m = matches.get(gameId);
            aiMove(m, m.seats.get(m.turn));
            return m.game.state;
        }
    }

    /**
     * Relays a chat message of a seated player to the other seats, as a "chat" event does.
     */
    public void chat(String gameId, String fromId, String message) {
        synchronized (lock) {
            chat(matches.get(gameId), fromId, message);
        }
    }

    /**
     * The player as a "player" event would send it, or null for an unknown id.
     */
    public Player getPlayer(String id) {
        synchronized (lock) {
            Account a = accounts.get(id);
            return a == null ? null : view(a);
        }
    }

    /**
     * Every frame received so far, in order, as its JSON text.
     */
    public List<String> received() {
        synchronized (lock) {
            return new ArrayList<>(received);
        }
    }

    /**
     * The data of every event of this type received so far, in order.
     */
    public List<JsonNode> received(String type) {
        List<JsonNode> result = new ArrayList<>();
        for (String text : received()) {
            try {
                JsonNode event = om.readTree(text);
                if (type.equals(event.path("type").asText())) {
                    result.add(event.get("data"));
                }
            } catch (Exception e) {
                // not JSON: not an event
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            String id = conn.getAttachment();
            if (id != null && online.get(id) == conn) {
                online.remove(id);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (lock) {
            received.add(text);
            try {
                JsonNode event = om.readTree(text);
                handle(conn, event.path("type").asText(), event.path("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(WebSocket conn, String type, JsonNode data) throws Exception {
        if ("login".equals(type)) {
            login(conn, data);
            return;
        }
        if ("configuration".equals(type)) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("turn_timeout", settings.turnTimeout);
            c.put("review_launch_prompt_launches", settings.reviewLaunchPromptLaunches);
            c.put("time_penalty_ratio", settings.timePenaltyRatio);
            c.put("delay_between_rounds", settings.delayBetweenRounds);
            c.put("max_leaderboard_players", settings.maxLeaderboardPlayers);
            c.put("max_leaderboard_pages", settings.maxLeaderboardPages);
            c.put("ai_players", settings.aiPlayers);
            send(conn, type, c);
            return;
        }
        String me = conn.getAttachment();
        Account account = me == null ? null : accounts.get(me);
        if (account == null) {
            error(conn, 1, "Not logged in");
            return;
        }
        switch (type) {
            case "player": {
                Account other = accounts.get(data.asText());
                if (other != null) {
                    send(conn, type, view(other));
                }
                break;
            }
            case "update_player":
                if (data.hasNonNull("username")) {
                    account.info.username = data.get("username").asText();
                }
                if (data.hasNonNull("avatar")) {
                    account.info.avatar = data.get("avatar").asText();
                }
                if (data.hasNonNull("fcm_token")) {
                    account.fcmToken = data.get("fcm_token").asText();
                }
                break;
            case "delete_account":
                accounts.remove(me);
                for (Account a : accounts.values()) {
                    a.info.friends.removeIf(f -> me.equals(f._id));
                }
                online.remove(me);
                conn.setAttachment(null);
                break;
            case "leaderboard":
                leaderboard(conn, data.path("scope").asText("all"), data.path("page").asInt());
                break;
            case "bonus": {
                long now = System.currentTimeMillis();
                for (JsonNode b : data) {
                    if (b.hasNonNull("name")) {
                        Long end = account.bonusEnds.get(b.get("name").asText());
                        account.bonusEnds.put(b.get("name").asText(),
                                Math.max(now, end == null ? 0 : end) + settings.bonusDuration);
                    }
                }
                send(conn, type, bonuses(account));
                break;
            }
            case "friend":
            case "unfriend":
                friend(conn, account, type, data);
                break;
            case "my_games": {
                List<Game> games = new ArrayList<>();
                for (Match m : matches.values()) {
                    if ("async".equals(m.game.type) && seat(m, me) != null && data.asText().equals(m.game.state)) {
                        games.add(view(m));
                    }
                }
                send(conn, type, games);
                break;
            }
            case "join":
                join(conn, me, data);
                break;
            case "hand": {
                Match m = matches.get(data.path("game_id").asText());
                Seat s = m == null ? null : seat(m, me);
                if (s == null) {
                    error(conn, 3, "Unknown game");
                } else {
                    sendHand(m, s);
                }
                break;
            }
            case "play":
                play(conn, me, data);
                break;
            case "chat":
                chat(matches.get(data.path("game").asText()), me, data.path("message").asText());
                break;
            case "create_game": {
                List<String> invites = new ArrayList<>();
                for (JsonNode invite : data.path("invites")) {
                    invites.add(invite.asText());
                }
                createGame(me, invites);
                break;
            }
            default:
                break;
        }
    }

    // ---- players

    private Account newAccount(Player p, long score) {
        Account a = new Account();
        a.info._id = p._id != null && !p._id.isEmpty() ? p._id : UUID.randomUUID().toString();
        a.info.username = p.username;
        a.info.avatar = p.avatar != null ? p.avatar : "";
        a.info.google_id = p.google_id;
        a.info.facebook_id = p.facebook_id;
        a.info.friends = new ArrayList<>();
        a.order = order++;
        for (String scope : SCOPES) {
            a.scores.put(scope, score);
        }
        accounts.put(a.info._id, a);
        return a;
    }

    private void login(WebSocket conn, JsonNode data) throws Exception {
        String id = text(data, "_id");
        String google = text(data, "google_id");
        String facebook = text(data, "facebook_id");
        Account a = null;
        if (id != null) {
            a = accounts.get(id);
            if (a != null && facebook != null) {
                a.info.facebook_id = facebook;
            }
        } else if (google != null || facebook != null) {
            for (Account b : accounts.values()) {
                if (google != null ? google.equals(b.info.google_id) : facebook.equals(b.info.facebook_id)) {
                    a = b;
                }
            }
            if (a == null) {
                a = newAccount(om.treeToValue(data, Player.class), 0);
            }
        } else if (text(data, "username") != null) {
            a = newAccount(om.treeToValue(data, Player.class), 0);
        }
        if (a == null || a.ai) {
            error(conn, 5, "Unknown player");
            return;
        }
        conn.setAttachment(a.info._id);
        online.put(a.info._id, conn);
        send(conn, "login", view(a));
    }

    private static String text(JsonNode data, String key) {
        return data.hasNonNull(key) && !data.get(key).asText().isEmpty() ? data.get(key).asText() : null;
    }

    private List<Account> ranked(final String scope) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (!a.ai) {
                list.add(a);
            }
        }
        // Best score first; equal scores in the order the players were added.
        list.sort(Comparator.comparing((Account a) -> -score(a, scope)).thenComparing(a -> a.order));
        return list;
    }

    private static long score(Account a, String scope) {
        Long s = a.scores.get(scope);
        return s == null ? 0 : s;
    }

    private void leaderboard(WebSocket conn, String scope, int page) {
        List<Account> list = ranked(scope);
        List<Player> result = new ArrayList<>();
        int size = (int) settings.maxLeaderboardPlayers;
        for (int i = page * size; i >= 0 && i < list.size() && i < (page + 1) * size; i++) {
            result.add(view(list.get(i)));
        }
        send(conn, "leaderboard", result);
    }

    private Bonus[] bonuses(Account a) {
        long now = System.currentTimeMillis();
        List<Bonus> result = new ArrayList<>();
        for (Map.Entry<String, Long> e : a.bonusEnds.entrySet()) {
            if (e.getValue() > now) {
                Bonus b = new Bonus();
                b.name = e.getKey();
                b.parameters = new HashMap<>();
                b.parameters.put("remaining_time", (int) (e.getValue() - now));
                result.add(b);
            }
        }
        return result.toArray(new Bonus[0]);
    }

    private Player view(Account a) {
        Player p = new Player();
        p._id = a.info._id;
        p.username = a.info.username;
        p.avatar = a.info.avatar;
        p.google_id = a.info.google_id;
        p.facebook_id = a.info.facebook_id;
        p.friends = new ArrayList<>(a.info.friends);
        p.stats = new Stats();
        p.bonuses = bonuses(a);
        if (!a.ai) {
            p.ranking = new HashMap<>();
            for (String scope : SCOPES) {
                Ranking r = new Ranking();
                r.position = ranked(scope).indexOf(a) + 1;
                r.score = score(a, scope);
                p.ranking.put(scope, r);
            }
        }
        return p;
    }

    private static FriendRequest request(String id, String from, String mean) {
        FriendRequest r = new FriendRequest();
        r._id = id;
        r.from = from;
        r.mean = mean;
        return r;
    }

    /**
     * For mean "facebook" the _id is a Facebook id, turned here into that player's id.
     */
    private void friend(WebSocket conn, Account me, String type, JsonNode data) {
        String id = data.path("_id").asText();
        String mean = data.path("mean").asText("dwf");
        Account other = accounts.get(id);
        if ("facebook".equals(mean)) {
            other = null;
            for (Account a : accounts.values()) {
                if (id.equals(a.info.facebook_id)) {
                    other = a;
                }
            }
        }
        if (other == null || other == me || other.ai) {
            return;
        }
        final String friendId = other.info._id;
        boolean known = me.info.friends.removeIf(f -> friendId.equals(f._id));
        if ("friend".equals(type)) {
            me.info.friends.add(request(friendId, me.info._id, mean));
            if (known) {
                return;
            }
        }
        send(conn, type, request(friendId, me.info._id, mean));
    }

    // ---- games

    private Match createGame(String createdBy, List<String> invites) {
        Match m = newMatch("async", createdBy);
        for (String invite : invites) {
            Account a = accounts.get(invite);
            if (a != null && !a.ai && seat(m, a.info._id) == null && m.seats.size() < 4) {
                addSeat(m, a.info._id, false);
            }
        }
        deal(m);
        turn(m, 0);
        String invite = "invite player_username=" + accounts.get(createdBy).info.username;
        for (Seat s : m.seats.subList(1, m.seats.size())) {
            push(m, s.id, invite);
        }
        return m;
    }

    private void chat(Match m, String from, String message) {
        if (m != null && seat(m, from) != null) {
            Map<String, Object> chat = new LinkedHashMap<>();
            chat.put("from", from);
            chat.put("message", message);
            for (Seat s : m.seats) {
                if (!s.id.equals(from)) {
                    send(s.id, "chat", chat);
                }
            }
        }
    }

    private Match newMatch(String type, String createdBy) {
        Match m = new Match();
        m.game._id = UUID.randomUUID().toString();
        m.game.type = type;
        m.game.created_by = createdBy;
        m.game.creation_date = System.currentTimeMillis();
        m.game.state = Game.State.JOINING;
        matches.put(m.game._id, m);
        addSeat(m, createdBy, false);
        return m;
    }

    private void addSeat(Match m, String id, boolean ai) {
        Seat s = new Seat();
        s.id = id;
        s.ai = ai;
        m.seats.add(s);
    }

    private static Seat seat(Match m, String id) {
        for (Seat s : m.seats) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    private Game view(Match m) {
        Game g = new Game();
        g._id = m.game._id;
        g.created_by = m.game.created_by;
        g.creation_date = m.game.creation_date;
        g.state = m.game.state;
        g.type = m.game.type;
        g.player_turn = m.game.player_turn;
        g.plays = m.plays.toArray(new DominoPlay[0]);
        g.players = new Player[m.seats.size()];
        for (int i = 0; i < g.players.length; i++) {
            Seat s = m.seats.get(i);
            Account a = accounts.get(s.id);
            g.players[i] = a != null ? view(a) : new Player();
            g.players[i]._id = s.id;
            g.players[i].hand = new ArrayList<>(s.hand);
            g.players[i].turn_pass_count = s.timeouts;
        }
        return g;
    }

    private void join(WebSocket conn, String me, JsonNode data) {
        String id = text(data, "game_id");
        if (id != null) {
            Match m = matches.get(id);
            if (m == null || seat(m, me) == null) {
                error(conn, 3, "Unknown game");
            } else {
                send(conn, "join", view(m));
            }
            return;
        }
        Match match = null;
        for (Match m : matches.values()) {
            if (!"async".equals(m.game.type) && Game.State.JOINING.equals(m.game.state) && seat(m, me) == null) {
                match = m;
                addSeat(match, me, false);
                break;
            }
        }
        if (match == null) {
            match = newMatch("live", me);
            final Match m = match;
            later(m, settings.fillDelay, () -> {
                if (Game.State.JOINING.equals(m.game.state)) {
                    for (String ai : settings.aiPlayers) {
                        if (m.seats.size() < 4 && seat(m, ai) == null) {
                            addSeat(m, ai, true);
                        }
                    }
                    startRound(m, Game.State.JOINING);
                }
            });
        }
        send(conn, "join", view(match));
        Map<String, Object> joined = new LinkedHashMap<>();
        joined.put("game", view(match));
        broadcast(match, "player_joined", joined);
        if (match.seats.size() == 4) {
            startRound(match, Game.State.JOINING);
        }
    }

    /**
     * Shuffles a double-six set and deals 7 to each seat. The table is emptied and the starting
     * seat moves on by one each round.
     */
    private void deal(Match m) {
        List<Domino> set = new ArrayList<>();
        for (int top = 0; top <= 6; top++) {
            for (int bottom = top; bottom <= 6; bottom++) {
                set.add(new Domino(top, bottom));
            }
        }
        Collections.shuffle(set, random);
        for (int i = 0; i < m.seats.size(); i++) {
            m.seats.get(i).hand = new ArrayList<>(set.subList(i * 7, i * 7 + 7));
        }
        m.plays.clear();
        m.head = null;
        m.tail = null;
        m.passes = 0;
        m.rounds++;
        m.game.state = Game.State.ONGOING;
    }

    private void startRound(Match m, String oldState) {
        deal(m);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("game", view(m));
        state.put("old_state", oldState);
        state.put("new_state", Game.State.ONGOING);
        broadcast(m, "game_state", state);
        for (Seat s : m.seats) {
            sendHand(m, s);
        }
        turn(m, (m.rounds - 1) % m.seats.size());
    }

    private void sendHand(Match m, Seat s) {
        Hand h = new Hand();
        h.game_id = m.game._id;
        h.player_id = s.id;
        h.dominos = s.hand.toArray(new Domino[0]);
        send(s.id, "hand", h);
    }

    /**
     * Live games: an AI seat moves after aiDelay, a person's turn passes after the turn timeout,
     * shortened the way the client's timer is by its time-outs in a row.
     */
    private void turn(final Match m, int index) {
        m.turn = index;
        m.seq++;
        final Seat s = m.seats.get(index);
        m.game.player_turn = s.id;
        broadcast(m, "turn", view(m));
        if ("async".equals(m.game.type)) {
            return;
        }
        if (s.ai) {
            later(m, settings.aiDelay, () -> aiMove(m, s));
        } else {
            long penalty = Math.round(s.timeouts / (double) settings.timePenaltyRatio * settings.turnTimeout);
            later(m, Math.max(0, settings.turnTimeout - penalty), () -> {
                if (++s.timeouts >= settings.kickAfter && !kick(m, s)) {
                    return;
                }
                move(m, s, new DominoPlay());
            });
        }
    }

    /**
     * Plays the first domino of the hand that fits, else passes.
     */
    private void aiMove(Match m, Seat s) {
        for (Domino d : s.hand) {
            DominoPlay p = fit(m, d, null, 0);
            if (p != null) {
                move(m, s, p);
                return;
            }
        }
        move(m, s, new DominoPlay());
    }

    /**
     * Tells the game's players, and gives the seat to a free AI player. With no person left the
     * game ends: returns false.
     */
    private boolean kick(Match m, Seat s) {
        Map<String, Object> kick = new LinkedHashMap<>();
        kick.put("game", Collections.singletonMap("_id", m.game._id));
        kick.put("player", Collections.singletonMap("_id", s.id));
        broadcast(m, "kick", kick);
        String free = null;
        for (String ai : settings.aiPlayers) {
            if (free == null && seat(m, ai) == null) {
                free = ai;
            }
        }
        s.id = free;
        s.ai = true;
        s.timeouts = 0;
        for (Seat other : m.seats) {
            if (!other.ai && free != null) {
                return true;
            }
        }
        matches.remove(m.game._id);
        return false;
    }

    private void play(WebSocket conn, String me, JsonNode data) throws Exception {
        DominoPlay play = om.treeToValue(data, DominoPlay.class);
        Match m = play == null ? null : matches.get(play.game_id);
        Seat s = m == null ? null : seat(m, me);
        if (s == null || !Game.State.ONGOING.equals(m.game.state)) {
            error(conn, 3, "Not in an ongoing game");
        } else if (m.seats.get(m.turn) != s) {
            error(conn, 4, "Not your turn");
        } else if (play.domino == null) {
            s.timeouts = 0;
            move(m, s, new DominoPlay());
        } else {
            DominoPlay fitting = inHand(s, play.domino) < 0 ? null : fit(m, play.domino, play.on, play.position);
            if (fitting == null) {
                error(conn, 3, "This domino cannot be played");
            } else {
                s.timeouts = 0;
                move(m, s, fitting);
            }
        }
    }

    private static int inHand(Seat s, Domino d) {
        for (int i = 0; i < s.hand.size(); i++) {
            Domino h = s.hand.get(i);
            if (h.equals(d) || h.top == d.bottom && h.bottom == d.top) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The play of d as GameTableActor places it: position 0 on an empty table; on the head at
     * position head - 1, or on the tail at tail + 1, with on the end domino as it was played. A
     * given on and position choose the end; without them the head is tried first. Null when d
     * does not fit.
     */
    private static DominoPlay fit(Match m, Domino d, Domino on, int position) {
        DominoPlay p = new DominoPlay();
        p.domino = d;
        if (m.head == null) {
            return p;
        }
        boolean chosen = on != null && !on.isInvalid();
        boolean top = chosen ? on.equals(m.head.domino) && position == m.head.position - 1
                : d.top == m.headValue || d.bottom == m.headValue;
        boolean bottom = chosen ? on.equals(m.tail.domino) && position == m.tail.position + 1
                : d.top == m.tailValue || d.bottom == m.tailValue;
        if (top && (d.top == m.headValue || d.bottom == m.headValue)) {
            p.on = m.head.domino;
            p.position = m.head.position - 1;
        } else if (bottom && (d.top == m.tailValue || d.bottom == m.tailValue)) {
            p.on = m.tail.domino;
            p.position = m.tail.position + 1;
        } else {
            return null;
        }
        return p;
    }

    /**
     * Makes a play (a pass when its domino is null), tells everyone, then ends the round or
     * gives the turn to the next seat.
     */
    private void move(Match m, Seat s, DominoPlay p) {
        p.game_id = m.game._id;
        p.player_id = s.id;
        if (p.domino == null) {
            m.passes++;
        } else {
            Domino d = p.domino;
            s.hand.remove(inHand(s, d));
            m.passes = 0;
            m.plays.add(p);
            if (m.head == null) {
                m.head = p;
                m.tail = p;
                m.headValue = d.top;
                m.tailValue = d.bottom;
            } else if (p.position < 0) {
                m.head = p;
                m.headValue = d.top == m.headValue ? d.bottom : d.top;
            } else {
                m.tail = p;
                m.tailValue = d.top == m.tailValue ? d.bottom : d.top;
            }
        }
        broadcast(m, "play", p);
        if (s.hand.isEmpty() || m.passes >= m.seats.size()) {
            endRound(m);
        } else {
            turn(m, (m.turn + 1) % m.seats.size());
            if ("async".equals(m.game.type)) {
                push(m, m.game.player_turn, "turn");
            }
        }
    }

    /**
     * Scores best first (fewest pips left); the first takes the pips left in the other hands.
     * A live game deals the next round after delay_between_rounds; an async game stays won.
     */
    private void endRound(final Match m) {
        m.seq++;
        List<Seat> order = new ArrayList<>(m.seats);
        order.sort(Comparator.comparing(StandInServer::pips));
        int others = 0;
        for (int i = 1; i < order.size(); i++) {
            others += pips(order.get(i));
        }
        List<Score> scores = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            Seat s = order.get(i);
            Score score = new Score();
            score.player = s.id;
            score.hand = s.hand.toArray(new Domino[0]);
            score.sum = pips(s);
            score.score = i == 0 ? others : 0;
            s.accumulated += score.score;
            score.accumulated = s.accumulated;
            scores.add(score);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("game_id", m.game._id);
        result.put("scores", scores);
        broadcast(m, "score", result);
        m.game.state = Game.State.WON;
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("game", view(m));
        state.put("old_state", Game.State.ONGOING);
        state.put("new_state", Game.State.WON);
        broadcast(m, "game_state", state);
        if (!"async".equals(m.game.type)) {
            later(m, settings.delayBetweenRounds, () -> startRound(m, Game.State.WON));
        }
    }

    private static int pips(Seat s) {
        int sum = 0;
        for (Domino d : s.hand) {
            sum += d.top + d.bottom;
        }
        return sum;
    }

    // ---- sending and timers

    /**
     * Runs task after delay ms, under the lock, unless the game has ended or moved on to another
     * turn meanwhile.
     */
    private void later(final Match m, long delay, final Runnable task) {
        final int seq = m.seq;
        timer.schedule(() -> {
            synchronized (lock) {
                if (matches.get(m.game._id) == m && m.seq == seq) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void broadcast(Match m, String type, Object data) {
        for (Seat s : m.seats) {
            if (!s.ai) {
                send(s.id, type, data);
            }
        }
    }

    private void send(String playerId, String type, Object data) {
        WebSocket conn = online.get(playerId);
        if (conn != null) {
            send(conn, type, data);
        }
    }

    /**
     * Prints the push that the real server hands to the push service, to the token the player
     * registered (none: no push), after the colon in the form the start command's push takes.
     * typeAndPairs: the type, then any more pairs of the message ("invite player_username=…").
     */
    private void push(Match m, String playerId, String typeAndPairs) {
        Account a = accounts.get(playerId);
        if (a != null && a.fcmToken != null) {
            System.out.println("push to " + a.fcmToken + ": type=" + typeAndPairs + " data={\"_id\":\"" + m.game._id + "\"}");
        }
    }

    private void error(WebSocket conn, int code, String message) {
        send(conn, "error", new com.jaldevik.dwf.model.Error(code, message));
    }

    private void send(WebSocket conn, String type, Object data) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("data", data);
        try {
            if (conn.isOpen()) {
                conn.send(om.writeValueAsString(event));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
