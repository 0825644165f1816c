package com.jaldevik.dwf;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.phone.Phone;
import com.jaldevik.dwf.server.StandInServer;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Base of the app tests: the stand-in server on 127.0.0.1 (one a test class), the app's
 * server_url pointed at it, AndroidLauncher on the phone stand-in, finished after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer server;
    protected Phone phone;

    /** Short waits, so that a round runs in a few seconds. */
    protected static StandInServer.Settings quick() {
        StandInServer.Settings s = new StandInServer.Settings();
        s.fillDelay = 300;
        s.aiDelay = 100;
        s.delayBetweenRounds = 1000;
        return s;
    }

    protected static void startServer(StandInServer.Settings settings) {
        server = new StandInServer(0, settings);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) server.stop(1000, "");
        server = null;
    }

    @Before
    public void pointAtServer() {
        if (server == null) startServer(quick());
        Phone.setServerUrl("ws://127.0.0.1:" + server.getPort());
    }

    @After
    public void finish() {
        if (phone != null) phone.quit();
    }

    /** A player seeded on the server under that name and score; its id. */
    protected static String seed(String name, long score) {
        Player p = new Player();
        p.username = name;
        p.avatar = "avatars/female/2.png";
        return server.addPlayer(p, score);
    }

    /** The app's preferences file of that name. */
    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Stores the player id as an earlier sign-in does, for the next launch. */
    protected static void storeId(String id) {
        prefs(GameConfig.PREFERENCES_NAME).edit().putString("player_id", id).commit();
    }

    /** The data of the last event of that type the server received (missing when none). */
    protected static JsonNode last(String type) {
        List<JsonNode> all = server.received(type);
        return all.isEmpty() ? MissingNode.getInstance() : all.get(all.size() - 1);
    }

    /** How many lines the app logged under that tag with that text. */
    protected static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** The texture that an image shows. */
    protected static Texture texture(Actor image) {
        return ((TextureRegionDrawable) ((Image) image).getDrawable()).getRegion().getTexture();
    }

    protected Phone launch() {
        phone = Phone.launch(null);
        return phone;
    }

    /** A fresh install reaches the LOGIN screen: Google sign-in cancelled, no stored id. */
    protected Phone toLogin() {
        launch();
        assertTrue(phone.until(() -> phone.pending() != null, 30));
        phone.cancel();
        assertTrue(phone.untilShown("error_unknown_uuid", 30));
        phone.tap("OK");
        assertTrue(phone.untilShown("connect_ag", 30));
        return phone;
    }

    /** A fresh install signs up as a guest and reaches the lobby. */
    protected Phone guest(String name) {
        toLogin();
        return signUp(name);
    }

    /** From the LOGIN screen, a guest account with that name reaches the lobby. */
    protected Phone signUp(String name) {
        phone.tap("connect_ag");
        assertTrue(phone.untilShown("create", 30));
        phone.tap("[");
        phone.type(name);
        phone.tap("create");
        assertTrue(phone.untilShown("quick_play", 30));
        assertTrue(phone.untilShown(name, 30));
        return phone;
    }
}
