/*
 * Tiles held by one player in one game, parsed from HAND events.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Hand {

    public String game_id;
    public String player_id;
    public Domino[] dominos;
}
