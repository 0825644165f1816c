// Stand-in for the image cropper: the phone answers the pick with a file Uri; the result crops it for real (centered) with libGDX.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import java.io.File;
import java.io.IOException;

public class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    /** The options of the last start(): the pick's answer is a new intent that does not carry them. */
    private static ActivityBuilder lastRequest = new ActivityBuilder();

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** Null without data (a cancelled pick). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        try {
            return new ActivityResult(crop(new File(data.getData().getPath()), lastRequest), null);
        } catch (RuntimeException e) {
            return new ActivityResult(null, e);
        }
    }

    private static Uri crop(File picked, ActivityBuilder options) {
        Pixmap source = new Pixmap(new FileHandle(picked));
        int width = source.getWidth();
        int height = source.getHeight();
        // No crop window is offered: the largest centered area of the ratio is taken, e.g. a
        // 400x300 image at 1:1 gives width 300 and height 300, drawn from x 50.
        if (options.fixAspectRatio) {
            width = Math.min(width, height * options.aspectX / options.aspectY);
            height = Math.min(height, width * options.aspectY / options.aspectX);
        }
        int outWidth = width;
        int outHeight = height;
        if (options.requestSizeOptions == CropImageView.RequestSizeOptions.RESIZE_FIT) {
            float scale = Math.min(options.requestedWidth / (float) width, options.requestedHeight / (float) height);
            outWidth = Math.max(1, Math.round(width * scale));
            outHeight = Math.max(1, Math.round(height * scale));
        }
        Pixmap cropped = new Pixmap(outWidth, outHeight, Pixmap.Format.RGBA8888);
        cropped.setBlending(Pixmap.Blending.None);
        cropped.setFilter(Pixmap.Filter.BiLinear);
        cropped.drawPixmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height,
                0, 0, outWidth, outHeight);
        try {
            // Always PNG; the real cropper writes JPEG by default.
            File file = File.createTempFile("cropped", ".png", ActivityThread.currentApplication().getCacheDir());
            PixmapIO.writePNG(new FileHandle(file), cropped);
            return Uri.fromFile(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            source.dispose();
            cropped.dispose();
        }
    }

    public static class ActivityBuilder {
        private CropImageView.Guidelines guidelines;
        private boolean fixAspectRatio;
        private int aspectX = 1;
        private int aspectY = 1;
        private int requestedWidth;
        private int requestedHeight;
        private CropImageView.RequestSizeOptions requestSizeOptions;

        /**
         * Only passed on as an extra; with no crop window shown, guidelines change nothing.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            requestedWidth = width;
            requestedHeight = height;
            requestSizeOptions = options;
            return this;
        }

        /** Asks the phone for an image file; the options travel as extras too. */
        public void start(Activity activity) {
            lastRequest = this;
            // A plain image pick, not the library's crop activity.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra("guidelines", String.valueOf(guidelines))
                    .putExtra("fix_aspect_ratio", fixAspectRatio)
                    .putExtra("aspect_x", aspectX)
                    .putExtra("aspect_y", aspectY)
                    .putExtra("requested_width", requestedWidth)
                    .putExtra("requested_height", requestedHeight)
                    .putExtra("request_size_options", String.valueOf(requestSizeOptions));
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
