// Stands in for xUtils 2's BitmapUtils: downloads and decodes on a worker thread, shows on the main looper.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class BitmapUtils {

    private final BitmapDisplayConfig config = new BitmapDisplayConfig();
    private final HttpUtils http = new HttpUtils();

    /** Bitmaps are capped at the screen size until configDefaultBitmapMaxSize says otherwise. */
    public BitmapUtils(Context context) {
        config.maxSize = BitmapCommonUtils.getScreenSize(context);
    }

    public void configDefaultLoadingImage(int resId) {
        config.loadingImage = resId;
    }

    public void configDefaultBitmapConfig(Bitmap.Config bitmapConfig) {
        config.bitmapConfig = bitmapConfig;
    }

    public void configDefaultBitmapMaxSize(BitmapCommonUtils.BitmapSize maxSize) {
        config.maxSize = maxSize;
    }

    /** Shows the loading image at once; if the download or decoding fails, it stays. */
    public void display(final ImageView container, final String uri) {
        final DefaultBitmapLoadCallBack<ImageView> callBack = new DefaultBitmapLoadCallBack<ImageView>();
        final Handler main = new Handler(Looper.getMainLooper());
        if (config.loadingImage != 0) {
            container.setImageResource(config.loadingImage);
        }
        // Every call downloads again, with no memory or disk cache as in xUtils, and an earlier
        // load into the same view is not cancelled, so it may finish last.
        HttpUtils.EXECUTOR.execute(() -> {
            try {
                // Only network URLs load here; a local file or assets path, which xUtils accepts,
                // fails when the URL is parsed and is only logged.
                HttpURLConnection conn = http.open(uri);
                HttpUtils.check(conn);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                HttpUtils.copy(conn.getInputStream(), data, 0, conn.getContentLengthLong(),
                        (total, current) -> main.post(() -> callBack.onLoading(container, uri, config, total, current)));
                Bitmap bitmap = decode(data.toByteArray());
                if (bitmap != null) {
                    main.post(() -> callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI));
                }
            } catch (IOException | HttpException e) {
                Log.w("BitmapUtils", uri, e);
            }
        });
    }

    /** Samples down by powers of two until the image fits within the max size. */
    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / sample > config.maxSize.width || options.outHeight / sample > config.maxSize.height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config.bitmapConfig;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
