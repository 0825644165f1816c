package com.jaldevik.dwf;

import static org.junit.Assert.assertTrue;

import com.jaldevik.dwf.phone.Phone;
import com.jaldevik.dwf.server.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests of the jobs: the stand-in server on 127.0.0.1 (one a test class), the app's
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

    protected Phone launch() {
        phone = Phone.launch(null);
        return phone;
    }

    /** A fresh install reaches the LOGIN screen: Google sign-in cancelled, no stored id (job 1). */
    protected Phone toLogin() {
        launch();
        assertTrue(phone.until(() -> phone.pending() != null, 5));
        phone.cancel();
        assertTrue(phone.untilShown("error_unknown_uuid", 5));
        phone.tap("OK");
        assertTrue(phone.untilShown("connect_ag", 5));
        return phone;
    }

    /** A fresh install signs up as a guest and reaches the lobby (job 2). */
    protected Phone guest(String name) {
        toLogin();
        return signUp(name);
    }

    /** From the LOGIN screen, a guest account with that name reaches the lobby (job 2). */
    protected Phone signUp(String name) {
        phone.tap("connect_ag");
        assertTrue(phone.untilShown("create", 5));
        phone.tap("[");
        phone.type(name);
        phone.tap("create");
        assertTrue(phone.untilShown("quick_play", 5));
        assertTrue(phone.untilShown(name, 5));
        return phone;
    }
}
