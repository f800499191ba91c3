/*
 * Stand-in for xUtils3's image manager: binds an image URL to an ImageView with Picasso, fetched from
 * the server that HttpManager names for every host.
 */
package org.xutils;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.xutils.image.ImageOptions;

public class ImageManager {

    public void bind(ImageView view, String url, ImageOptions options) {
        view.setScaleType(options.getImageScaleType());
        try {
            Picasso.with(view.getContext()).load(HttpManager.target(url)).into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
