/*
 * Lets the player pick and crop an image in the cropper library's activity, then passes the
 * cropped file's path to a listener. Each choose call stores the listener and opens the crop
 * screen. The result arrives only if the hosting activity forwards onActivityResult here.
 */
package com.jaldevik.dwf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.utils.ImageChooser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

class AndroidImageChooser implements ImageChooser {

	private AndroidApplication app;
	private Listener listener;

	public AndroidImageChooser(AndroidApplication app) {
		this.app = app;
	}

	@Override
	public void chooseAvatarImage(Listener listener) {
		this.listener = listener;
		// Avatars are cropped square and resized to fit within 128 by 128 pixels.
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.setFixAspectRatio(true)
				.setRequestedSize(128, 128, CropImageView.RequestSizeOptions.RESIZE_FIT)
				.start(app);
	}

	@Override
	public void chooseWallpaperImage(Listener listener) {
		this.listener = listener;
		// Wallpapers are cropped to a 9:16 portrait ratio with no requested size, so they keep the
		// cropped resolution.
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.setAspectRatio(9, 16)
				.start(app);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the cropper's results are handled here. Other codes pass through untouched.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				Uri resultUri = result.getUri();
				System.out.println(result.getUri().getPath());
				System.out.println(result.getUri().toString());
				if (listener != null) {
					// The listener gets a file-system path, not the full URI string.
					listener.onImageChoosed(resultUri.getPath());
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();
			}
		}
	}

}
