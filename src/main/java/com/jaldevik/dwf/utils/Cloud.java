package com.jaldevik.dwf.utils;

/**
 * Interface for Cloud file storage provider
 */
public interface Cloud {

    public interface UploadListener {
        void onFileUploaded(String url);
        void onError(String description);
    }

    /**
     * The listener receives the URL of the uploaded file, or why the upload or the URL lookup
     * failed.
     */
    void uploadFile(String userId, String filePath, UploadListener listener);
}
