// Stands in for xUtils 2's BitmapCommonUtils: the screen size that caps decoded bitmaps.
package com.lidroid.xutils.bitmap;

import android.content.Context;
import android.util.DisplayMetrics;

public class BitmapCommonUtils {

    public static BitmapSize getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new BitmapSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static class BitmapSize {
        public final int width;
        public final int height;

        public BitmapSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Both sides divided by n. */
        public BitmapSize scaleDown(int n) {
            return new BitmapSize(width / n, height / n);
        }
    }
}
