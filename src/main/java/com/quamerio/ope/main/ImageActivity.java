/*
 * Displays a single image loaded with Picasso from the URL carried in the launching intent;
 * newIntent builds that intent.
 */
package com.quamerio.ope.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;

import com.quamerio.ope.R;
import com.squareup.picasso.Picasso;

public class ImageActivity extends BaseActivity {
    ImageView ivPicture;
    private String imageUrl;

    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final String TRANSIT_PIC = "picture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        initToolbar(true, "查看图片", "");
        imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);

        ivPicture = (ImageView) findViewById(R.id.iv_picture);

        // Naming the view TRANSIT_PIC lets a shared-element transition that uses the same name
        // animate into this image.
        ViewCompat.setTransitionName(ivPicture, TRANSIT_PIC);

        Picasso.with(this).load(imageUrl).into(ivPicture);

    }

    /**
     * Stores the URL under EXTRA_IMAGE_URL, the key onCreate reads, so callers should build the
     * intent here.
     */
    public static Intent newIntent(Context context, String imageUrl) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        return intent;
    }

}
