/*
 * Stand-in for xUtils3's ImageOptions: the builder members the app calls.
 */
package org.xutils.image;

import android.widget.ImageView;

public class ImageOptions {

    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_CROP;

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public static class Builder {

        private final ImageOptions options = new ImageOptions();

        /**
         * This setter and setIgnoreGif store nothing, unlike xUtils3's builder.
         */
        public Builder setPlaceholderScaleType(ImageView.ScaleType scaleType) {
            return this;
        }

        public Builder setIgnoreGif(boolean ignoreGif) {
            return this;
        }

        public Builder setImageScaleType(ImageView.ScaleType scaleType) {
            options.imageScaleType = scaleType;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
