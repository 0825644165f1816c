/*
 * One play in a game: the tile placed, the tile it goes on and an integer position, parsed from
 * PLAY events.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DominoPlay {

    public String game_id;
    public String player_id;
    public Domino domino;
    public Domino on;
    public int position;
}
