package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;
import android.widget.ImageView;

import unnamed.Checks;
import unnamed.ImageHelper;
import unnamed.ImageLoader;
import unnamed.ImageRequest;

/**
 * Loads images into ImageViews through the shared image loader.
 */
public class ImageClass implements ImageHelper {

    public Context context;

    public ImageClass(Context context) {
        this.context = context;
    }

    public void loadImage(String image_path, ImageView into) {
        ImageLoader.get().loadPath(image_path).into(into);
    }

    public void loadImage(int drawable_id, ImageView into) {
        ImageLoader.get().loadResource(drawable_id).into(into);
    }

    /**
     * errorIcon must be nonzero. With 0, the placeholder is set but nothing is loaded into the
     * view, and Checks.fail is called instead.
     */
    public void loadImage(String image_path, int placeHolder, int errorIcon, ImageView into) {
        ImageRequest picasso = ImageLoader.get().loadPath(image_path);
        picasso.placeholder(placeHolder);
        if (errorIcon != 0) {
            picasso.errorResId = errorIcon;
            picasso.into(into);
        } else {
            Checks.fail("Error image resource invalid.");
        }
    }
}
