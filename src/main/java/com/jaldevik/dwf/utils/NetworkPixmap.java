/*
 * Hands a listener a Pixmap for an avatar path that may be empty, an http URL or an internal
 * asset. Every result is posted to the render thread with postRunnable. A URL is served from a
 * local cache file named by the hex SHA-1 of the URL if that file is under 72 hours old. Otherwise
 * the listener first gets the shared placeholder, then a second call with the decoded image once a
 * background download succeeds. dispose tears down textures built from these pixmaps without
 * freeing the placeholder.
 */
package com.jaldevik.dwf.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Load image async over network
 */
public class NetworkPixmap {

    /**
     * Local-storage folder for downloaded images; each file in it is named by the hex SHA-1 of its
     * URL.
     */
    public static final String LOCAL_CACHE = "avatar_cache";
    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 60 * 72 = 259,200,000.
     */
    public static final long HOURS_72 = 1000l * 60l * 60l * 72l;
    /**
     * Shared by all instances and loaded on the first construction. dispose skips it so it stays
     * usable for later listeners.
     */
    public static Pixmap placeholder;

    public interface LoadedListener {
        void onLoaded(Pixmap pixmap);
    }

    /**
     * All work starts here, and the object keeps no state of its own afterwards.
     */
    public NetworkPixmap(String path, LoadedListener listener) {
        if (placeholder == null) {
            placeholder = new Pixmap(Gdx.files.internal("avatars/placeholder.png"));
        }

        if (path == null || path.isEmpty()) {
            // The listener runs on the render thread on a later frame, never inside this
            // constructor.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    listener.onLoaded(placeholder);
                }
            });
        } else if (path.startsWith("http")) {
            // Load image asynchronously
            String pathSha1 = "";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(path.getBytes());
                pathSha1 = toHexString(md.digest());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Try to load cached file
            final String cachedFile = LOCAL_CACHE + "/" + pathSha1;
            // Uses the file's modification time. A file written at time T is reused until T + 72
            // hours; after that it is downloaded again and overwritten.
            if (Gdx.files.local(cachedFile).exists() && Gdx.files.local(cachedFile).lastModified() + HOURS_72 > System.currentTimeMillis()) {
                // Cached version is not expired
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Reads from local storage, the same place the download writes to.
                        listener.onLoaded(new Pixmap(Gdx.files.local(cachedFile)));
                    }
                });
            } else {
                // No valid version found - show placeholder and download in the background
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(placeholder);
                    }
                });
                // The placeholder call is queued before the thread starts, so the downloaded
                // image, posted later, arrives after it and replaces it.
                executeAsyncHttpLoading(path, pathSha1, listener);
            }
        } else { // Load from local
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Any other path, e.g. "avatars/a.png", is read from internal assets on the
                    // render thread.
                    listener.onLoaded(new Pixmap(Gdx.files.internal(path)));
                }
            });
        }
    }

    /**
     * Starts a new thread for each call. The thread reads the whole response into memory in
     * 1024-byte chunks, decodes it into a Pixmap (CPU memory only, so this needs no render
     * thread), caches the bytes and posts the pixmap. On any caught failure the error is printed,
     * no second call is made and the listener keeps the placeholder.
     */
    private void executeAsyncHttpLoading(final String path, final String pathSha1, final LoadedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    InputStream is = new BufferedInputStream(url.openStream());
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] bytesBuffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(bytesBuffer)) != -1) {
                        os.write(bytesBuffer, 0, bytesRead);
                    }
                    os.close();
                    is.close();
                    final byte[] bytes = os.toByteArray();

                    // A decode failure throws GdxRuntimeException, which is caught below, so the
                    // listener is not called a second time and nothing is cached.
                    final Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
                    // Caches the raw downloaded bytes rather than decoded pixels, so the file
                    // keeps its original image format and decodes again with the same constructor.
                    Gdx.files.local(LOCAL_CACHE + "/" + pathSha1).writeBytes(bytes, false);
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(pixmap);
                        }
                    });

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GdxRuntimeException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Frees the texture that a drawable shows (none: nothing) and the pixmap it was made from,
     * unless that is the shared placeholder. For textures made from the pixmaps handed to a
     * LoadedListener.
     */
    public static void dispose(Drawable drawable) {
        // Drawables of any other type are left untouched.
        if (drawable instanceof TextureRegionDrawable) {
            Texture texture = ((TextureRegionDrawable) drawable).getRegion().getTexture();
            // For a texture built with new Texture(pixmap), this returns that same pixmap, which
            // is how the source pixmap is found.
            Pixmap pixmap = texture.getTextureData().consumePixmap();
            // The placeholder is shared by every listener and must survive. The isDisposed check
            // avoids freeing a pixmap twice.
            if (pixmap != placeholder && !pixmap.isDisposed()) {
                pixmap.dispose();
            }
            texture.dispose();
        }
    }

    /**
     * Produces lower-case hex with two digits per byte. 0xFF & widens the signed byte to 0..255,
     * e.g. byte -1 becomes "ff" and 10 becomes "0a".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();

        for (int i=0; i<bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }
}
