// Stands in for xUtils 2's BitmapDisplayConfig: how BitmapUtils shows and decodes an image.
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;

public class BitmapDisplayConfig {

    /** Drawable resource shown while loading; 0 for none. */
    public int loadingImage;
    public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    public BitmapCommonUtils.BitmapSize maxSize;
}
