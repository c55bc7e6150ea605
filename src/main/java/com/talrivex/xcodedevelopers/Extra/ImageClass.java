package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads images into ImageViews through the shared image loader.
 */
public class ImageClass {

    public Context context;

    public ImageClass(Context context) {
        this.context = context;
    }

    public void loadImage(String image_path, ImageView into) {
        Picasso.get().load(image_path).into(into);
    }

    public void loadImage(int drawable_id, ImageView into) {
        Picasso.get().load(drawable_id).into(into);
    }

    /**
     * errorIcon must be nonzero. With 0, the placeholder is set but nothing is loaded into the
     * view, and error() throws instead.
     */
    public void loadImage(String image_path, int placeHolder, int errorIcon, ImageView into) {
        RequestCreator picasso = Picasso.get().load(image_path);
        picasso.placeholder(placeHolder);
        picasso.error(errorIcon);
        picasso.into(into);
    }
}
