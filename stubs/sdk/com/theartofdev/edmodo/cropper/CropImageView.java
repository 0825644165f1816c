// Stand-in for the image cropper's options.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }

    public enum RequestSizeOptions {
        RESIZE_FIT
    }
}
