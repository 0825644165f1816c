package com.jaldevik.dwf.utils;

/**
 * Interface for Cloud file storage provider
 */
public interface Cloud {

    public interface UploadListener {
        void onFileUploaded(String url);
    }

    /**
     * The listener receives the URL of the uploaded file.
     */
    void uploadFile(String fileType, String filePath, UploadListener listener);
}
