/*
 * A layout holding one full-size ImageView that shows a picture from a file cache under external
 * storage or downloads it over HTTP with xUtils HttpUtils. showBitmap adds this view to a shared
 * list and refreshes the AdScrollImage, then either decodes the cached file named by the URL's MD5
 * or downloads to that name. A failed download hands over to refreshBmp, which retries under a
 * Base64-based name and stops after three attempts in total. Each bitmap is loaded through
 * FileUtils.getBitmapFromLocal with 360 and 277 as the size arguments. Only the three-argument
 * constructor sets the list and scroll view that showBitmap uses.
 */
package com.vellefen.android.common.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.vellefen.android.common.ui.AdScrollImage;
import com.vellefen.android.common.utils.EncryptUtil;
import com.vellefen.android.common.utils.FileUtils;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;

import java.io.File;
import java.util.List;

public class HttpBitmap extends RelativeLayout{
	/**
	 * Counts refreshBmp downloads over the view's lifetime and is never reset, so at most three
	 * retries happen per instance.
	 */
	int cnt = 0;
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			Log.d("test", "调用了我");
			Matrix matrix=new Matrix();
			// Scales the image by 2 in both directions before the loaded bitmap is set.
			matrix.setScale(2, 2);
			bmpView.setImageMatrix(matrix);
			bmpView.setImageBitmap(bitmap);
		}
	};
	private AdScrollImage scrollImage;
	ImageView bmpView;
	ProgressText progress;
		private BitmapUtils bitmapUtils;
		private String path;
		private List<HttpBitmap> list;
	public HttpBitmap(Context context, List<HttpBitmap> list, AdScrollImage advScrollImage) {
		super(context);
		initView();
		this.list = list;
		this.scrollImage = advScrollImage;
	}
	public HttpBitmap(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	 
	void initView() {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Downloads and cached files live in an "img" folder under Constants.THUM_CACHE_PATH.
			// path is set only when external storage is mounted.
			path = Environment.getExternalStorageDirectory()+File.separator+Constants.THUM_CACHE_PATH+"/img/";
		}
		bitmapUtils = new BitmapUtils(getContext());
		bitmapUtils.configDefaultLoadingImage(R.drawable.empty);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// Caps decoded bitmaps at the screen size scaled down by 3.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(getContext()).scaleDown(3));
		bmpView = new ImageView(getContext());
		bmpView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(bmpView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	}

	public void refreshBmp(final String url) {
		if(cnt <= 2)
		{
			cnt++;
			HttpUtils http = new HttpUtils();
			// The retry file is named from the Base64 of the URL bytes, not the MD5 name, so
			// showBitmap(url, true) does not read a file saved here.
			String name = Base64.encodeToString(url.getBytes(), Base64.DEFAULT);
			// Auto-resume and auto-rename are both on, so the saved file can end up under another
			// name. That is why onSuccess reads responseInfo.result rather than path+name.
			http.download(url, path+name, true,true, new RequestCallBack<File>() {

				@Override
				public void onStart() {
					
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					Bitmap bmp = FileUtils.getBitmapFromLocal(responseInfo.result.getPath(), 360,277);
					bmpView.setImageBitmap(bmp);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// Recursion is bounded by cnt, and each failure uses up one of the three
					// attempts.
					refreshBmp(url);
				}
			});
		}

	}
	public void showBitmap(final String url,boolean cache) {
		// Each call adds this view again, so repeated calls put duplicates in the shared list.
		list.add(this);
		scrollImage.notifyDataSetChanged();
		if(cache)
		{
			// The cache file name is the URL's MD5 plus ".jpg", and the download branch saves
			// under the same name.
			String name = EncryptUtil.md5(url)+".jpg";
			Bitmap bmp = FileUtils.getBitmapFromLocal(path+name,360,277);
			bmpView.setImageBitmap(bmp);
		}
		else
		{
			HttpUtils http = new HttpUtils();
			String name = EncryptUtil.md5(url)+".jpg";
			http.download(url, path+name, true,true, new RequestCallBack<File>() {

				@Override
				public void onStart() {
					
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					Bitmap bmp = FileUtils.getBitmapFromLocal(responseInfo.result.getPath(),360,277);
					bmpView.setImageBitmap(bmp);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					refreshBmp(url);
				}
			});
		}
	}
}
