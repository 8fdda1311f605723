package com.melnovio.core.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.melnovio.core.R;
import com.squareup.picasso.Picasso;

public class ImageLoadUtils {
    public ImageLoadUtils() {
    }

    /**
     * The same drawable id is the placeholder and the error image. A null or empty url is replaced
     * by the fixed string "http", so load always gets a non-empty argument.
     */
    public static void loadImage(ImageView iv, String url, int errorLoadDrawableIndex) {
        if(!TextUtils.isEmpty(url)) {
            Picasso.get().load(url).placeholder(errorLoadDrawableIndex).error(errorLoadDrawableIndex).into(iv);
        } else {
            Picasso.get().load("http").placeholder(errorLoadDrawableIndex).error(errorLoadDrawableIndex).into(iv);
        }

    }

    /**
     * Same as loadImage, with R.drawable.ic_smart_location as the fixed drawable.
     */
    public static void loadDefaultImage(ImageView iv, String url) {
        if(!TextUtils.isEmpty(url)) {
            Picasso.get().load(url).placeholder(R.drawable.ic_smart_location).error(R.drawable.ic_smart_location).into(iv);
        } else {
            Picasso.get().load("http").placeholder(R.drawable.ic_smart_location).error(R.drawable.ic_smart_location).into(iv);
        }

    }
}
