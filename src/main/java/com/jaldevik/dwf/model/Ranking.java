/*
 * Position and score for one entry of the Player.ranking map.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ranking {
    public long position;
    public long score;
}
