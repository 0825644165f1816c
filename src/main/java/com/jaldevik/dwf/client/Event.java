/*
 * Describes one message exchanged with the game server as a type string plus an untyped payload,
 * and offers static factories that build outgoing payloads. Type holds the string tags used when
 * sending and when GameClient picks a model class for incoming data. Builder fills data with a
 * string-keyed map or a Bonus array, which GameClient later serializes with Jackson into the JSON
 * body of the message.
 */
package com.jaldevik.dwf.client;

import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Player;

import java.util.HashMap;
import java.util.Map;

public class Event {

    public String type;
    /**
     * Holds a Builder map, a Bonus array, a parsed model object or a raw JsonNode, depending on
     * direction and type, so readers must cast by type.
     */
    public Object data;

    public Event() {}

    public Event(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Holds only compile-time constants, referenced as Event.Type.X without any instance.
     */
    public final class Type {
        public static final String LOGIN = "login";
        public static final String LEADERBOARD = "leaderboard";
        public static final String HAND = "hand";
        public static final String JOIN = "join";
        public static final String PLAY = "play";
        public static final String BONUS = "bonus";
        public static final String PLAYER_JOINED = "player_joined";
        public static final String SCORE = "score";
        public static final String CONFIGURATION = "configuration";
        public static final String ERROR = "error";
        public static final String GAME = "game";
        public static final String GAME_STATE = "game_state";
        public static final String UPDATE_PLAYER = "update_player";
        public static final String CHAT = "chat";
        public static final String CREATE_GAME = "create_game";
        public static final String TURN = "turn";
        public static final String FRIEND = "friend";
        public static final String UNFRIEND = "unfriend";
        public static final String PLAYER = "player";
        public static final String MY_GAMES = "my_games";
        public static final String KICK = "kick";
        public static final String DELETE_ACCOUNT = "delete_account";
    }

    public static class Builder {
        /**
         * A null or empty uuid sends an empty map with no _id key; e.g. login("") yields type
         * "login" with data {}.
         */
        public static Event login(String uuid) {
            Map<String, String> data = new HashMap<>();
            if (uuid != null && !uuid.isEmpty()) {
                data.put("_id", uuid);
            }
            return new Event(Type.LOGIN, data);
        }

        /**
         * A null gameId leaves the map empty instead of sending game_id as null.
         */
        public static Event join(String gameId) {
            Map<String, String> data = new HashMap<>();
            if (gameId != null) {
                data.put("game_id", gameId);
            }
            return new Event(Type.JOIN, data);
        }

        /**
         * page is boxed to an Integer, so it is written as a JSON number beside the scope string.
         */
        public static Event leaderboard(String scope, int page) {
            Map<String, Object> data = new HashMap<>();
            data.put("scope", scope);
            data.put("page", page);
            return new Event(Type.LEADERBOARD, data);
        }

        /**
         * Null gives an empty Bonus array; otherwise a one-element array carries only the name,
         * with parameters left null.
         */
        public static Event bonus(String bonusName) {
            if (bonusName == null) {
                return new Event(Type.BONUS, new Bonus[]{});
            } else {
                Event bonusEv = new Event();
                bonusEv.type = Type.BONUS;
                Bonus bonus = new Bonus();
                bonus.name = bonusName;
                bonusEv.data = new Bonus[]{bonus};
                return bonusEv;
            }
        }

        /**
         * Reads only the two ids, so game and player must be non-null; a null id is put into the
         * map as is.
         */
        public static Event hand(Game game, Player player) {

            Event handEvent = new Event();
            handEvent.type = Type.HAND;
            Map<String,String> data = new HashMap<>();
            handEvent.data = data;

            data.put("game_id", game._id);
            data.put("player_id", player._id);

            return handEvent;
        }
    }
}
