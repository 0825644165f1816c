// Stand-in for a stored object's metadata.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String path;
    private final long sizeBytes;

    StorageMetadata(String path, long sizeBytes) {
        this.path = path;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public String toString() {
        return path + " (" + sizeBytes + " bytes)";
    }
}
