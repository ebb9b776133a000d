/*
 * Home tab content: an advertisement strip, a greeting with the account balance when logged in,
 * and buttons to open the service page, open the order page or dial the service number. On
 * creation it asks PosterService for poster content and starts a version check through
 * AutoUpdateVersion. Image URLs arrive through updateContent, which falls back to URLs cached
 * under IMAGE_CACHE_URL. When the order page returns RESULT_FIRST_USER, it switches the hosting
 * MainSwitchActivity to its order history tab, so it expects to run as that group's child.
 */
package com.vellefen.washcar.owner.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.bitmap.HttpBitmap;
import com.vellefen.android.common.ui.AdScrollImage;
import com.vellefen.android.common.utils.AutoUpdateVersion;
import com.vellefen.android.common.utils.StringUtil;
import com.vellefen.android.common.utils.TokenKeeper;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.Account;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.service.PosterService;

import java.util.ArrayList;
import java.util.List;
import com.vellefen.washcar.owner.android.common.Constants;

public class MainActivity extends BaseActivity {

	/**
	 * 菜单索引
	 */
	private static final int ORDER_PAGE = 0;
	
	/**
	 * 广告栏
	 */
	private @ViewInject(R.id.scrollimg) AdScrollImage mScrollImage;
	/**
	 * Cleared when no image URLs can be found, after which onResume and onStop no longer start or
	 * stop the strip.
	 */
	private boolean isScroll = true;
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private List<String> strings = new ArrayList<String>();
	String[] urlArray = null;

	
	/**
	 * 缓存图片
	 */
	List<HttpBitmap> images = new ArrayList<HttpBitmap>();
	/**
	 * Key under which image URLs are looked up in the map returned by TokenKeeper.readAccessToken.
	 */
	public static final String IMAGE_CACHE_URL = "imgurl";
	
	
	/**
	 * 服务
	 */
	PosterService posterSvc = new PosterService();
	
	/**
	 * 版本信息
	 */
	private AutoUpdateVersion mUpdateVersion;
	
	@ViewInject(R.id.mainPageTip) TextView pageTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);

		posterSvc.getServiceContent(this);
		initDatas();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 广告栏
		if (isScroll)
			mScrollImage.start();

		AppContext app = (AppContext)this.getApplication();
		
		if ( app.isLogined() )
		{
			Account account = app.getAccount();

			String tip =  "";
			
			if (account.getName().isEmpty())
				tip = "尊敬的车主，您好!\n";
			else
				tip = account.getName() + ", 您好!\n";
			
			if ( account.getAccountData() != null)
			{
				// The amount is held in hundredths and divided by 100.0, so 1250 shows as 12.5;
				// with no account data the text reads 0.0.
				Double val = account.getAccountData().getAmount().intValue() / 100.0;
				tip += "你当前账户余额: " + val.toString() + " 元";
			}
			else
			{
				tip += "你当前账户余额: 0.0 元";
			}
			pageTip.setText(tip);
		}
		else
			pageTip.setText("尊敬的车主，您好！\n赶快登录领取私人定制洗车服务吧。");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (isScroll)
			mScrollImage.stop();
	}

	/**
	 * 更新图片的命令
	 * @param urls
	 */
	public void updateContent(String urls) {
		
		boolean isCache = false;
		// A non-empty comma-separated list from the server is used directly. Otherwise the cached
		// list is read, and if that is empty too, the strip is stopped and the method returns.
		if (StringUtil.notEmpty(urls)) {
			//服务端获取成功
			images.clear();
			urlArray = urls.split(",");
		}else {
			
			// 从缓存中读取图片地址
			String content = TokenKeeper.readAccessToken(this, Constants.APPID).get(
					IMAGE_CACHE_URL);
			if ( !StringUtil.notEmpty(content) ) {
				mScrollImage.stop();
				isScroll = false;
				Toast.makeText(this, "获取图片失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			images.clear();
			urlArray = content.split(",");
			isCache = true;
		}

		// 在设置地址前加数据源
		mScrollImage.setBmpList(images, false);
		// The strip gets the shared images list, cleared above, before any load starts; every
		// HttpBitmap below receives that same list and strip.
		mScrollImage.start();
		
		

		// Each entry is prefixed with Constants.BASE_URL; isCache is passed through to say whether
		// the list came from the cache.
		for (int i = 0; i < urlArray.length; i++) {
			HttpBitmap bmp = new HttpBitmap(this, images, mScrollImage);
			bmp.showBitmap(Constants.BASE_URL + urlArray[i], isCache);
		}
		
	}

	private void initDatas() {
		/**
		 * 
		 * 版本信息
		 * 
		 */
		String uri = Constants.UPDATE_VERSION; // 服务器上的xml文件地址
		mUpdateVersion = new AutoUpdateVersion(this);
		mUpdateVersion.mViersionTask.execute(uri);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@OnClick(R.id.orderServiceBtn)
	public void onClickService(View view) {
		
		Intent in = new Intent(this, ServiceActivity.class);
		startActivity(in);
	}
	
	@OnClick(R.id.orderWashBtn)
	public void onClickOrder(View view) {
		
		Intent in = new Intent(this, OrderActivity.class);
		// Opened for result so onActivityResult can react when the order page returns
		// RESULT_FIRST_USER.
		startActivityForResult( in , ORDER_PAGE );
	}
	
	@OnClick(R.id.callServiceBtn)
	public void onClickCall(View view) {
		Tools.callPhone(this, Constants.serviceTel);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == ORDER_PAGE && resultCode == RESULT_FIRST_USER ) {
			// getParent is cast to MainSwitchActivity; a null view is passed because that handler
			// does not use it.
			MainSwitchActivity maintSwtActivity = (MainSwitchActivity)this.getParent();
			maintSwtActivity.onClickHistoryOrder(null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
