// Phone stand-in (Robolectric): part of the renderer and GL thread that this machine lacks.
package com.jaldevik.dwf.phone;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Stand-in "GPU": every GLES20 native is already a no-op under Robolectric (returns 0/null);
 *  only the answers libGDX checks are given here. Replaces Robolectric's ShadowGLES20, which only
 *  shadows the int[] overloads while libGDX's AndroidGL20 uses the IntBuffer ones. */
@Implements(GLES20.class)
public class ShadowGdxGLES20 {
    private static final AtomicInteger names = new AtomicInteger();

    @Resetter public static void reset() { names.set(0); }

    @Implementation protected static int glCreateShader(int type) { return names.incrementAndGet(); }
    @Implementation protected static int glCreateProgram() { return names.incrementAndGet(); }
    @Implementation protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }

    @Implementation protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
    }
    @Implementation protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0;
    }
    @Implementation protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
    }
    @Implementation protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0;
    }
    @Implementation protected static void glGetIntegerv(int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
    }
    @Implementation protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? "" : "OpenGL ES 2.0 (Robolectric stand-in)";
    }
    @Implementation protected static void glGenTextures(int n, int[] a, int off) { gen(n, a, off); }
    @Implementation protected static void glGenBuffers(int n, int[] a, int off) { gen(n, a, off); }
    @Implementation protected static void glGenFramebuffers(int n, int[] a, int off) { gen(n, a, off); }
    @Implementation protected static void glGenRenderbuffers(int n, int[] a, int off) { gen(n, a, off); }

    private static void gen(int n, int[] a, int off) { for (int i = 0; i < n; i++) a[off + i] = names.incrementAndGet(); }
}
