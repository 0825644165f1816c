/*
 * Chooses a libGDX file resolver for each file name. Names that look like absolute paths go to the
 * absolute resolver, and all other names go to the internal (bundled assets) resolver. Each choice
 * is logged with the file name.
 */
package com.jaldevik.dwf.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

public class CustomFileHandleResolver implements FileHandleResolver {

    private InternalFileHandleResolver internalFileHandleResolver;
    private AbsoluteFileHandleResolver absoluteFileHandleResolver;

    public CustomFileHandleResolver() {
        internalFileHandleResolver = new InternalFileHandleResolver();
        absoluteFileHandleResolver = new AbsoluteFileHandleResolver();
    }

    @Override
    public FileHandle resolve(String fileName) {
        // A leading slash matches Unix-style paths, and a letter followed by a colon matches
        // Windows drive paths, e.g. "C:\img.png" or "d:/x". A null name skips both tests and is
        // handed to the internal resolver.
        if (fileName != null && (fileName.startsWith("/") || fileName.matches("^[a-zA-Z]:.*"))) {
            Gdx.app.log(CustomFileHandleResolver.class.getName(), "Loading with absolute resolver : " + fileName);
            return absoluteFileHandleResolver.resolve(fileName);
        } else {
            Gdx.app.log(CustomFileHandleResolver.class.getName(), "Loading with internal resolver : " + fileName);
            return internalFileHandleResolver.resolve(fileName);
        }
    }

}
