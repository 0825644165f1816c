/*
 * Uploads a user's avatar image to Firebase Storage and reports its download URL. uploadFile first
 * makes sure read-external-storage permission is granted through checkPermissionsThen. If the
 * permission must be requested, the upload work is kept in permissionsThen, and it runs only when
 * the hosting activity passes a grant into onRequestPermissionsResult. The work shrinks the image
 * with Compressor, uploads it under avatars/<userId>, then chains a download-URL lookup whose
 * outcome goes to the UploadListener.
 */
package com.jaldevik.dwf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.utils.Cloud;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;

public class AndroidCloud implements Cloud {

    /**
     * onRequestPermissionsResult matches this request code to pick out the storage permission
     * request made by checkPermissionsThen.
     */
    public static final int RC_READ_PERMISSION = 97110;
    private AndroidApplication app;
    private Cloud.UploadListener uploadListener;

    public AndroidCloud(AndroidApplication app)
    {
        this.app = app;
    }

    /**
     * Holds the most recently deferred work. A second uploadFile call made before the permission
     * result arrives replaces the first one.
     */
    Runnable permissionsThen;

    @Override
    public void uploadFile(final String userId, final String path, final UploadListener uploadListener)
    {

        // Stored per instance; each upload reports to its own listener, the parameter.
        this.uploadListener = uploadListener;


        checkPermissionsThen(new Runnable() {
            @Override
            public void run() {
                final FirebaseStorage storage = FirebaseStorage.getInstance();
                final StorageReference storageRef = storage.getReference();

                // Compress image first to save data on upload
                File compressedImage;

                try {
                    // Scales the image to fit within 256 by 256 and writes a PNG into the public
                    // Pictures directory. The upload then reads that smaller copy instead of the
                    // original file.
                    compressedImage = new Compressor(app)
                            .setMaxWidth(256)
                            .setMaxHeight(256)
                            .setQuality(75)
                            .setCompressFormat(Bitmap.CompressFormat.PNG)
                            .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES).getAbsolutePath())
                            .compressToFile(new File(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    // If compression throws, the original file is uploaded unchanged, so the
                    // upload still goes ahead at full size.
                    compressedImage = new File(path);
                }
                Uri file = Uri.fromFile(compressedImage);

                // Upload the file to avatars/<userId>
                final StorageReference picRef = storageRef.child("avatars/" + userId);
                // The reference is fixed per userId, so a later upload for the same user replaces
                // the earlier avatar. The upload starts here, and both the listeners and the
                // continuation below observe its result.
                final UploadTask uploadTask = picRef.putFile(file);
                System.out.println("Uploading file : " + path);
                // Listen for errors and completion of the upload.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        taskSnapshot.getMetadata();
                        System.out.println("Finished uploading file !");
                    }
                });




                // Runs once the upload finishes, whether it succeeded or not. On success it swaps
                // the upload result for the download-URL lookup on the same reference.
                uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            // Rethrowing fails the chained task. onComplete then sees it
                            // unsuccessful and reports the error.
                            throw task.getException();
                        }

                        // Continue with the task to get the download URL
                        return picRef.getDownloadUrl();
                    }
                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        // A failed upload or URL lookup reaches the listener as an error.
                        if (task.isSuccessful()) {
                            Uri downloadUri = task.getResult();

                            if (uploadListener != null)
                            {
                                uploadListener.onFileUploaded(downloadUri.toString());
                            }
                        } else if (uploadListener != null) {
                            // String.valueOf turns a null exception into the text "null" rather
                            // than throwing.
                            uploadListener.onError(String.valueOf(task.getException()));
                        }
                    }
                });
            }
        });

    }

    /**
     * When the permission is already granted, the work runs at once on the caller's thread.
     * Otherwise it waits for onRequestPermissionsResult.
     */
    private void checkPermissionsThen(Runnable runnable)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(app,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    app,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    AndroidCloud.RC_READ_PERMISSION);

            // Safe to store after requestPermissions, because the result only arrives later
            // through the activity callback.
            permissionsThen = runnable;
        }
        else {
            runnable.run();
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Other request codes fall through the switch and are ignored.
            case RC_READ_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    System.out.println("Granted");
                    if (permissionsThen != null)
                    {
                        permissionsThen.run();
                    }
                } else {
                    // On denial the deferred upload never runs and the UploadListener hears
                    // nothing.
                    System.out.println("Permission denied");
                }
                return;
            }
        }
    }

}
