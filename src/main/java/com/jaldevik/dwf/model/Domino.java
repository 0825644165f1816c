/*
 * Domino tile with two pip values, where 99 on both halves marks the placeholder made by the
 * no-argument constructor, which Jackson also uses before filling the fields.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Domino {
    public int top;
    public int bottom;

    public Domino() {
        // Null
        this.top = 99;
        this.bottom = 99;
    }

    public Domino(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * Orientation counts: new Domino(3,5) is not equal to new Domino(5,3).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Domino) {
            Domino d = (Domino) obj;
            return d.top == top && d.bottom == bottom;
        }
        return false;
    }

    @Override
    public String toString() {
        return "{ top:" + top + ",bottom:" + bottom + "}";
    }

    /**
     * JsonIgnore keeps these derived flags out of the JSON written for a tile.
     */
    @JsonIgnore
    public boolean isDouble() {
        return top == bottom;
    }

    /**
     * True only for the 99/99 placeholder; e.g. (99,99) is invalid while (99,3) is not.
     */
    @JsonIgnore
    public boolean isInvalid() {
        return isDouble() && top == 99;
    }
}
