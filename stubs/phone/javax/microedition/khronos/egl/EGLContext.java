// Phone stand-in (Robolectric): part of the renderer and GL thread that this machine lacks.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * Stand-in "device" EGL, replacing android-all's EGLContext on the test class path (test-classes come
 * first). It cannot be a Robolectric shadow: Robolectric never loads javax.* classes in its sandbox, so
 * android-all's EGLContext would be loaded as-is and its static init (new gles_jni.EGLImpl(), whose
 * _nativeClassInit() is a real JNI method) throws UnsatisfiedLinkError.
 * getEGL() answers one config for eglChooseConfig (so AndroidGraphics.checkGL20() passes); every other
 * EGL call is a no-op returning false / 0 / null.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class, EGL11.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglChooseConfig":
                        int[] numConfig = (int[]) args[4];
                        if (numConfig != null && numConfig.length > 0) numConfig[0] = 1;
                        return true;
                    case "eglInitialize": return true;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    case "toString": return "StandInEGL";
                    default:
                        Class<?> r = method.getReturnType();
                        return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}
