// Stand-in for a Firebase Storage path: uploads copy the file into the local store that FirebaseStorage serves.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        return new StorageReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /**
     * Copies at once, returning a finished task; real uploads run in the background.
     */
    public UploadTask putFile(Uri file) {
        File stored = FirebaseStorage.objectFile(path);
        try {
            stored.getParentFile().mkdirs();
            Files.copy(new File(file.getPath()).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FirebaseStorage.uploaded(path);
            return new UploadTask(new UploadTask.TaskSnapshot(new StorageMetadata(path, stored.length())), null);
        } catch (IOException e) {
            return new UploadTask(null, e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        if (!FirebaseStorage.objectFile(path).isFile()) {
            // A missing object fails with StorageException in the real class.
            return new Task<>(null, new FileNotFoundException("No object at " + path));
        }
        return new Task<>(Uri.parse(FirebaseStorage.downloadUrl(path)), null);
    }
}
