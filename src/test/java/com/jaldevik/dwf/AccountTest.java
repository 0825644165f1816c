package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1-7: the account. */
public class AccountTest extends AppTest {

    @Test
    public void guestAccountReachesTheLobby() {
        guest("Alice");
        assertEquals("Alice", server.received("login").get(1).get("username").asText());
        assertTrue(phone.game.preferences.getString("player_id", "").length() > 0);
    }
}
