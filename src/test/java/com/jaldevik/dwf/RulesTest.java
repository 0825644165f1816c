/*
 * Plain JUnit checks that run without launching the app. They cover how GameClient converts event
 * data by type, how GameConfig keeps values, the JSON that Event.Builder produces (compared as
 * trees), Domino equality, and a scan of src/main/java for asset and i18n literals that must
 * resolve. Expected JSON is written with single quotes and converted before parsing.
 */
package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.GameClient;
import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.FriendRequest;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Hand;
import com.jaldevik.dwf.model.Player;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Rules of the wire format, the configuration, the models and the sources' resources (plain JUnit). */
public class RulesTest {
    private static final ObjectMapper OM = new ObjectMapper();

    /**
     * Replaces every single quote with a double quote, so the expected texts cannot contain
     * apostrophes.
     */
    private static JsonNode json(String text) throws IOException {
        return OM.readTree(text.replace('\'', '"'));
    }

    @Test
    public void eventDataIsConvertedByTypeAndMalformedDataGivesNull() throws Exception {
        Map<String, Class<?>> objects = Map.of("login", Player.class, "player", Player.class, "hand", Hand.class,
                "join", Game.class, "turn", Game.class, "play", DominoPlay.class, "error", com.jaldevik.dwf.model.Error.class,
                "friend", FriendRequest.class, "unfriend", FriendRequest.class);
        // An empty object converts to the class mapped to its type, and a one-element array
        // converts to the mapped array class.
        objects.forEach((type, c) -> assertEquals(type, c, convert(type, "{}").getClass()));
        Map<String, Class<?>> arrays = Map.of("leaderboard", Player[].class, "bonus", Bonus[].class, "my_games", Game[].class);
        arrays.forEach((type, c) -> assertEquals(type, c, convert(type, "[{}]").getClass()));

        JsonNode score = json("{'scores':[]}");
        // A type without a mapping returns the very same JsonNode instance, not a copy.
        assertSame("unmapped types stay raw", score, GameClient.processEventData("score", score));
        // A domino given only its top gets 99 as its bottom.
        assertEquals("a missing half is 99", 99, ((Hand) convert("hand", "{'dominos':[{'top':1}]}")).dominos[0].bottom);
        // An array where a hand object is expected gives null instead of throwing.
        assertNull("malformed", convert("hand", "[1]"));
    }

    /**
     * Wraps IOException so the forEach lambdas can call it.
     */
    private static Object convert(String type, String data) {
        try {
            return GameClient.processEventData(type, json(data));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void configurationKeepsNumbersAsLongsAndOnlyTheAiPlayersArray() throws Exception {
        GameConfig config = GameConfig.getInstance();
        // 2.7 is read as 2, and 5000000000, beyond the int range, is kept whole as a long. Only
        // ai_players gives a string list, so the numeric rules_list gives null. The text '9' is
        // not taken, so the key keeps 5.
        config.update(json("{'rules_ratio':2.7,'ai_players':['ai-1','ai-2'],'rules_list':[1],"
                + "'max_leaderboard_pages':'9','rules_big':5000000000}"));
        assertEquals(2, config.getLong("rules_ratio"));
        assertEquals(5000000000L, config.getLong("rules_big"));
        assertEquals(Arrays.asList("ai-1", "ai-2"), config.getStringArray("ai_players"));
        assertNull(config.getStringArray("rules_list"));
        assertEquals("a text value is ignored", 5, config.getLong("max_leaderboard_pages"));
    }

    @Test
    public void builtEventsCarryTheirPayloads() throws Exception {
        // Both null and an empty id give an empty data object. bonus(null) gives an empty array,
        // and a named bonus has null parameters.
        assertSent("{'type':'login','data':{}}", Event.Builder.login(null));
        assertSent("{'type':'login','data':{}}", Event.Builder.login(""));
        assertSent("{'type':'login','data':{'_id':'p1'}}", Event.Builder.login("p1"));
        assertSent("{'type':'join','data':{}}", Event.Builder.join(null));
        assertSent("{'type':'join','data':{'game_id':'g1'}}", Event.Builder.join("g1"));
        assertSent("{'type':'leaderboard','data':{'scope':'weekly','page':2}}", Event.Builder.leaderboard("weekly", 2));
        assertSent("{'type':'bonus','data':[]}", Event.Builder.bonus(null));
        assertSent("{'type':'bonus','data':[{'name':'points_x2','parameters':null}]}", Event.Builder.bonus("points_x2"));
        Game game = new Game();
        game._id = "g1";
        Player player = new Player();
        player._id = "p1";
        assertSent("{'type':'hand','data':{'game_id':'g1','player_id':'p1'}}", Event.Builder.hand(game, player));
    }

    /**
     * Comparing JSON trees ignores key order and whitespace in the serialised event.
     */
    private static void assertSent(String expected, Event event) throws IOException {
        assertEquals(json(expected), OM.readTree(OM.writeValueAsString(event)));
    }

    @Test
    public void dominoEqualityKeepsTheOrderOfTheHalves() {
        assertEquals(new Domino(1, 2), new Domino(1, 2));
        // The halves are ordered, so 1-2 and 2-1 differ. Comparing with null returns false instead
        // of throwing.
        assertNotEquals(new Domino(1, 2), new Domino(2, 1));
        assertFalse(new Domino(1, 2).equals(null));
    }

    /** Asset paths and i18n keys written as literals in src/main/java: each file is packed, each key in the bundle. */
    @Test
    public void everyAssetPathAndI18nKeyOfTheSourcesResolves() throws IOException {
        Properties bundle = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get("src/main/assets/i18n/bundle.properties"))) {
            bundle.load(r);
        }
        Properties build = new Properties();
        // The test configuration on the classpath names the merged assets directory, the one asset
        // literals are checked against.
        build.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        Path packed = Paths.get(build.getProperty("android_merged_assets"));
        // String literals and comments, so that a comment's text is never taken for code.
        Pattern token = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"|//[^\n]*|/\\*.*?\\*/", Pattern.DOTALL);
        List<String> missing = new ArrayList<>();
        int checked = 0;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String src = new String(Files.readAllBytes(file), "UTF-8");
                Matcher m = token.matcher(src);
                // end holds the end of the previous token, so the code between that token and this
                // literal can be tested for a call it is an argument of.
                for (int end = 0; m.find(); end = m.end()) {
                    if (!m.group().startsWith("\"")) continue;
                    String literal = m.group().substring(1, m.group().length() - 1);
                    // A literal counts as a key only when it directly follows i18n.get( or
                    // i18n.format(. For example, i18n.get("menu." + x) requires some key that
                    // starts with "menu.".
                    if (src.substring(end, m.start()).matches("(?s).*i18n\\.(get|format)\\(\\s*")) {
                        checked++;
                        // A literal followed by "+" starts a key: some key must start with it.
                        boolean prefix = src.substring(m.end()).trim().startsWith("+");
                        if (!bundle.stringPropertyNames().stream().anyMatch(k -> prefix ? k.startsWith(literal) : k.equals(literal))) {
                            missing.add(file.getFileName() + ": key " + literal);
                        }
                    } else if (literal.matches(".+\\.(png|jpg|wav|pt|ttf|json)")) {
                        checked++;
                        if (!Files.exists(packed.resolve(literal))) missing.add(file.getFileName() + ": " + literal);
                    }
                }
            }
        }
        // Comparing against an empty list makes a failure print every missing key and asset at
        // once.
        assertEquals(new ArrayList<String>(), missing);
        // Requiring more than 100 checked literals keeps the test from passing with nothing
        // scanned when a path or pattern stops matching.
        assertTrue("literals found: " + checked, checked > 100);
    }
}
