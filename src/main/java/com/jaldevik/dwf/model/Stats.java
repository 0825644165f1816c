/*
 * Play count and star tallies nested in Player.stats.
 */
package com.jaldevik.dwf.model;

public class Stats {
    public int played;
    public int stars_0;
    public int stars_1;
    public int stars_2;
    public int stars_3;
}
