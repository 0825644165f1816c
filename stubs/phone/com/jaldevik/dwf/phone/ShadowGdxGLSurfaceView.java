// Phone stand-in (Robolectric): part of the renderer and GL thread that this machine lacks.
package com.jaldevik.dwf.phone;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/** Stand-in GL thread: no GLThread is started; the Renderer (libGDX's AndroidGraphics) is driven on the
 *  main looper instead -- surface created/changed, then onDrawFrame every {@link #frameMillis} ms of
 *  Robolectric's (paused) main-looper clock. Tests advance frames with shadowOf(getMainLooper()).idleFor(...). */
@Implements(GLSurfaceView.class)
public class ShadowGdxGLSurfaceView extends ShadowSurfaceView {
    public static long frameMillis = 16;

    /** GL10 handed to the Renderer: glGetString answers a GLES 2.0 version, everything else is a no-op. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, m, args) -> m.getName().equals("glGetString")
                    ? ((Integer) args[0] == GL10.GL_EXTENSIONS ? "" : "OpenGL ES 2.0 (Robolectric stand-in)")
                    : defaultValue(m.getReturnType()));

    static Object defaultValue(Class<?> r) {
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        return null;
    }

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean paused, surfaceCreated, scheduled, dirty = true;
    private int width = -1, height = -1;
    private int framesDrawn;
    private final Runnable frame = this::frame;

    @Implementation protected void setRenderer(GLSurfaceView.Renderer r) { renderer = r; schedule(0); }
    @Implementation protected void setRenderMode(int mode) { renderMode = mode; if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) schedule(frameMillis); }
    @Implementation protected int getRenderMode() { return renderMode; }
    @Implementation protected void requestRender() { dirty = true; schedule(frameMillis); } // next "vsync"
    /** The main thread plays the GL thread, so queued GL events run at once (this is what lets
     *  AndroidGraphics.pause() finish: it queues onDrawFrame(null) and waits for it). */
    @Implementation protected void queueEvent(Runnable r) { r.run(); }
    @Implementation protected void onPause() { paused = true; }
    @Implementation protected void onResume() { paused = false; schedule(frameMillis); }
    @Implementation protected void surfaceCreated(SurfaceHolder holder) {}
    @Implementation protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
    @Implementation protected void surfaceDestroyed(SurfaceHolder holder) {}

    public GLSurfaceView.Renderer getRenderer() { return renderer; }
    public int getFramesDrawn() { return framesDrawn; }

    private void schedule(long delay) {
        if (scheduled || renderer == null) return;
        scheduled = true;
        handler.postDelayed(frame, delay);
    }

    private void frame() {
        scheduled = false;
        if (paused || renderer == null) return;
        // A real surface exists only once the view is attached and laid out (AndroidGraphics reads the
        // decor view's root window insets in onSurfaceCreated): until then, just wait.
        if (!view.isAttachedToWindow() || view.getRootWindowInsets() == null || view.getWidth() <= 0) {
            schedule(frameMillis);
            return;
        }
        int w = view.getWidth(), h = view.getHeight();
        if (!surfaceCreated) { surfaceCreated = true; renderer.onSurfaceCreated(GL, null); }
        if (w != width || h != height) { width = w; height = h; renderer.onSurfaceChanged(GL, w, h); }
        if (dirty || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            dirty = false;
            framesDrawn++;
            renderer.onDrawFrame(GL);
        }
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) schedule(frameMillis);
    }
}
