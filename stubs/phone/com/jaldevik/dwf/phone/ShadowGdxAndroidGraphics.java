// Phone stand-in (Robolectric): part of the renderer and GL thread that this machine lacks.
package com.jaldevik.dwf.phone;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * AndroidGraphics.destroy() (called from AndroidApplication.onPause() when the activity is finishing)
 * sets a flag and waits, without timeout, for the GL thread's next onDrawFrame to run dispose(). The
 * main thread is the GL thread here, so do that frame's work right away instead of deadlocking.
 * Side effect worth having: declaring this shadow makes Robolectric instrument AndroidGraphics, so its
 * System.nanoTime() reads Robolectric's clock and Gdx.graphics.getDeltaTime() is 0.016 per 16 ms frame.
 */
@Implements(AndroidGraphics.class)
public class ShadowGdxAndroidGraphics {
    @RealObject private AndroidGraphics graphics;

    @Implementation
    protected void destroy() {
        ReflectionHelpers.setField(graphics, "running", false);
        ReflectionHelpers.setField(graphics, "destroy", true);
        graphics.onDrawFrame(null);
    }
}
