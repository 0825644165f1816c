/*
 * Keeps loaded sounds keyed by their internal file path and plays them unless the "sound.muted"
 * preference is true. A sound must be loaded before play, which skips unknown names without error.
 * dispose frees every loaded sound.
 */
package com.jaldevik.dwf.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;
import com.jaldevik.dwf.GameConfig;

import java.util.HashMap;
import java.util.Map;

public class SoundManager implements Disposable {

    private Preferences preferences;
    private HashMap<String, Sound> sounds;

    public SoundManager() {
        preferences = Gdx.app.getPreferences(GameConfig.PREFERENCES_NAME);
        sounds = new HashMap<String, Sound>();
    }

    public void load(String fn) {
        sounds.put(fn, Gdx.audio.newSound(Gdx.files.internal(fn)));
    }

    public void play(String fn) {
        if (sounds.containsKey(fn)) {
            // Read on each call, so a change to the preference takes effect on the next play. A
            // missing key reads as false, so sound is on by default.
            if (!preferences.getBoolean("sound.muted")) {
                sounds.get(fn).play();
            }
        }
    }

    public Sound get(String fn) {
        return sounds.get(fn);
    }

    @Override
    public void dispose() {
        for (Map.Entry<String, Sound> entry : sounds.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().dispose();
            }
        }
    }
}
