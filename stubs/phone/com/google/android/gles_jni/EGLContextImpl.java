// Phone stand-in (Robolectric): part of the renderer and GL thread that this machine lacks.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in replacing android-all's EGLContextImpl on the test class path. The real one creates a
 * gles_jni.GLImpl, whose static init is a real JNI call (UnsatisfiedLinkError on the JVM); it is
 * reached from the static init of the EGL10 interface (EGL10.EGL_NO_CONTEXT = new EGLContextImpl(0)),
 * which AndroidGraphics touches via EGL10.EGL_DEFAULT_DISPLAY. Same members, no GLImpl.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass() && mEGLContext == ((EGLContextImpl) o).mEGLContext);
    }

    @Override
    public int hashCode() {
        return 31 * 17 + (int) (mEGLContext ^ (mEGLContext >>> 32));
    }
}
