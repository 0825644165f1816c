/*
 * Lets the user pick an avatar or wallpaper image; the listener receives the chosen file's path.
 */
package com.jaldevik.dwf.utils;

public interface ImageChooser {

    public interface Listener {
        void onImageChoosed(String filePath);
    }

    void chooseAvatarImage(Listener listener);

    void chooseWallpaperImage(Listener listener);
}
