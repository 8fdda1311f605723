/*
 * An ImageView subclass with only a code constructor, so it cannot be inflated from XML. It adds
 * no behaviour of its own.
 */
package com.melnovio.core.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The dimming overlay that BaseApp lays over an activity's decor view; its type marks it for
 * removal.
 */
public class BlackBgImageView extends ImageView {
    public BlackBgImageView(Context context) {
        super(context);
    }
}
