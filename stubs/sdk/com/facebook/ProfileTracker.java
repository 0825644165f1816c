// Stand-in for the Facebook profile tracker: the stand-in's profile never changes after login, so it never fires.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile newProfile);

    public void stopTracking() {
    }
}
