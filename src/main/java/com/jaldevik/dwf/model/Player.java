/*
 * Player profile parsed from LOGIN, PLAYER and LEADERBOARD events, with stats, friends, rankings
 * by key and bonuses; unknown JSON fields are ignored.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Player {
    public String _id;
    public String username;
    public String avatar;
    public int turn_pass_count;
    public List<Domino> hand;
    public Stats stats;
    public String facebook_id;
    public String google_id;
    public ArrayList<FriendRequest> friends;
    public Map<String, Ranking> ranking;
    public Bonus[] bonuses;
}
