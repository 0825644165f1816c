/*
 * Per-player score record of a game, with a tile hand and integer totals.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Score {
    public String player;
    public Domino[] hand;
    public int sum;
    public int score;
    public int accumulated;
}
