// Plain stand-in for the ImageSelector library (com.donkingliang, not served here): it asks the system for a
// photo or an image; the answering screen returns the chosen file paths in the SELECT_RESULT extra.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Ignores useCamera and canPreview and opens the system camera or gallery, unlike the library,
 * which opens its own picker screen.
 */
public class ImageSelector {
    public static final String SELECT_RESULT = "select_result";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean onlyTakePhoto;

        public Builder onlyTakePhoto(boolean onlyTakePhoto) {
            this.onlyTakePhoto = onlyTakePhoto;
            return this;
        }

        public Builder useCamera(boolean useCamera) {
            return this;
        }

        public Builder canPreview(boolean canPreview) {
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = onlyTakePhoto ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_PICK).setType("image/*");
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
