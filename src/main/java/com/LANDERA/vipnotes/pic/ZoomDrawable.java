package com.LANDERA.vipnotes.pic;

import android.graphics.Bitmap;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

/**
 * The drawable ImageViewTouch shows. getBitmap() (inherited) gives back the bitmap it was made of,
 * which is the picture as currently edited.
 */
public class ZoomDrawable extends FastBitmapDrawable {

    public ZoomDrawable(Bitmap bitmap) {
        super(bitmap);
    }
}
