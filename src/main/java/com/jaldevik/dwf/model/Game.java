/*
 * Game snapshot parsed from JOIN and TURN events and from MY_GAMES arrays, with its plays,
 * players, state and the current turn's player.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Game {
    public String _id;
    public String created_by;
    public long creation_date;
    public DominoPlay[] plays;
    public Player[] players;
    public String state;
    public String type;
    public int turn_pass_count;
    public String player_turn;

    private Score[] scores;

    /**
     * Known values of the state field, compared as plain strings.
     */
    public static class State {
        public static final String WON = "won";
        public static final String JOINING = "joining";
        public static final String ONGOING = "ongoing";
    }
}
