/*
 * Friend entry parsed from FRIEND and UNFRIEND events and held in Player.friends.
 */
package com.jaldevik.dwf.model;

public class FriendRequest {
    public String _id;
    public String from;
    public String mean;
}
