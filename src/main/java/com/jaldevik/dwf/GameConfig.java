/*
 * Gathers fixed layout, theme and server constants as static fields, alongside one lazily created
 * shared instance that maps string keys to tunable values. The constructor seeds six numeric
 * defaults so getLong has answers even if no sync from the server happens. The update method then
 * merges a JSON object into the same map, overwriting numeric entries by key and storing only the
 * "ai_players" array, as a list of strings, for getStringArray. Other arrays and any field that is
 * neither numeric nor an array are skipped.
 */
package com.jaldevik.dwf;

import com.badlogic.gdx.graphics.Color;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GameConfig {

	public static final float PPM = 10.0f;
	public static final float SCREEN_WIDTH = 768;
    public static final float SCREEN_HEIGHT = 1280;

	public static final boolean DEBUG_DRAW = false;

	private static GameConfig instance;

	private HashMap<String, Object> config = new HashMap<String, Object>(12);

	public static final String SERVER_URL = "wss://dwf.jaldevik.com/api/v4/";

	public static String PREFERENCES_NAME = "settings";

	public static final class Theme {
    	public static final Color TARGET_COLOR = Color.valueOf("#00990022");
        public static final Color INACTIVE_COLOR = Color.GRAY;
        public static final Color DARK_INACTIVE_COLOR = Color.DARK_GRAY;

        public static final Color COLOR_1 = new Color(0.15f, 0.15f, 0.15f, 1);
        public static final Color COLOR_2 = new Color(0.30f, 0.30f, 0.30f, 1);
        public static final Color COLOR_3 = new Color(0.20f, 0.20f, 0.20f, 1);
        public static final Color COLOR_4 = new Color(0.10f, 0.10f, 0.10f, 1);
        public static final Color COLOR_5 = new Color(0.04f, 0.04f, 0.04f, 1);
    }

    public static final class Hand {
        public static final float PADDING = 10f;
        public static final float SCALE = 1.3f;
    }

    public static final class Board {
        public static final float PPM = 75.0f;
        public static final float DOMINO_HEIGHT = 47f;
        public static final float DOMINO_WIDTH = 90f;
    }

    public static final int RIGHT_TURN_BREAKPOINT = 4;
    public static final int LEFT_TURN_BREAKPOINT = -4;
    public static final int UP_TURN_BREAKPOINT = 7;
    public static final int DOWN_TURN_BREAKPOINT = -7;

    public static final class Button {
        public static final float DEFAULT_HEIGHT = 73.32f;
        public static final float DEFAULT_WIDTH = 140.4f;
    }

    private GameConfig() {
		// To be sure time values are always returned
		// even if the game config sync failed or didn't occur

		// Turn timeout
		config.put("turn_timeout", 13000L);
		// Times the app should be launched to prompt the user to leave a review and rate the app
		config.put("review_launch_prompt_launches", 4L);
		// Ratio used to compute the game time penalty
		config.put("time_penalty_ratio", 4L);
		// The delay between consecutive rounds
		config.put("delay_between_rounds", 13000L);

        // Max number of leaderboard players
        config.put("max_leaderboard_players", 20L);

        // Max number of leaderboard pages
        config.put("max_leaderboard_pages", 5L);
	}

    public long getLong(String key) {
        // Callers must pass a key seeded in the constructor or delivered as a number by update,
        // since an absent key yields null, which unboxing to long rejects with a
        // NullPointerException.
        return (Long) config.get(key);
    }

    public ArrayList<String> getStringArray(String key) {
        // Only "ai_players" is stored as a list, so any other key returns null or fails the cast.
        return (ArrayList<String>) config.get(key);
    }

	public static GameConfig getInstance() {
		// The instance is built on first call, so the defaults are in the map before anything
		// reads or updates it.
		if (instance == null)
			instance = new GameConfig();

		return instance;
	}

	public void update(JsonNode data) {
		Iterator<String> iter = data.fieldNames();
		while(iter.hasNext()) {
			String key = iter.next();

			// Integral and fractional numbers alike are stored as long through asLong, so 2.5
			// becomes 2; the new value replaces any default with the same key.
			if (data.get(key).isNumber())
				config.put(key, data.get(key).asLong());
			else if (data.get(key).isArray()) {
				if ("ai_players".equals(key)) {
                    ArrayList<String> aiNames = new ArrayList<String>();
                    // textValue gives null for elements that are not strings, so such entries land
                    // in the list as nulls.
                    for (JsonNode name : data.get(key))
                        aiNames.add(name.textValue());
                    config.put(key, aiNames);
                }
			}
		}
	}
}
